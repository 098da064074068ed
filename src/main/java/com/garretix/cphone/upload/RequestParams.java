/*
 * Builds a new HashMap on each call holding the session's uid, user name, virtual id and client id
 * plus the app version. ContentReporter and LogUploader copy these fields into every request they
 * send.
 */
package com.garretix.cphone.upload;

import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.base.ThisApplication;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {
    public static Map<String, String> commonParams() {
        AppSession appSession = AppSession.getInstance();
        // A fresh map is made per call, so callers can add entries without affecting other
        // requests. Iteration order follows HashMap and is not fixed.
        Map<String, String> params = new HashMap<>();
        params.put("uid", appSession.getUid());
        params.put("userName", appSession.getUserInfo().getUserName());
        params.put("virtualId", appSession.getVirtualId());
        params.put("clientId", appSession.getClientId());
        params.put("version", ThisApplication.getInstance().getVersion());
        return params;
    }
}
