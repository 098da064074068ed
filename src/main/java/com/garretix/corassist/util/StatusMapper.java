package com.garretix.corassist.util;

import com.garretix.corassist.proto.Protocol.LoginRequest;

public class StatusMapper {
    /**
     * 0 maps to success, 1 to failure and 2 to timeout. Any other status maps to S_UNINIT.
     */
    public static LoginRequest toSessionState(int status) {
        LoginRequest state = LoginRequest.S_UNINIT;

        switch (status){
            case 0:
                state = LoginRequest.S_SUCC;
                break;
            case 1:
                state = LoginRequest.S_FAIL;
                break;
            case 2:
                state = LoginRequest.S_TIMEOUT;
                break;
        }
        return state;
    }
}
