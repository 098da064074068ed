/*
 * Maps status 0, 1 and 2 to success, failure and timeout login states; any other value yields
 * S_UNINIT.
 */
package com.garretix.corassist.util;

import com.garretix.corassist.model.ApiModels.LoginStatus;

public class StatusMapper {
    public static LoginStatus toSessionState(int status) {
        LoginStatus state = LoginStatus.S_UNINIT;

        switch (status){
            case 0:
                state = LoginStatus.S_SUCC;
                break;
            case 1:
                state = LoginStatus.S_FAIL;
                break;
            case 2:
                state = LoginStatus.S_TIMEOUT;
                break;
        }
        return state;
    }
}
