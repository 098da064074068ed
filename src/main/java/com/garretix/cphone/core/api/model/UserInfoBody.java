package com.garretix.cphone.core.api.model;

/** Replies of the device registration. */
public class UserInfoBody {
    public static class LoginResult {
        public String key;
        public String session;
    }
}
