package com.garretix.cphone.core.api;

/** Replies of the account requests. */
public class AccountApi {
    public static class PasswordLoginResult {
        public String uid;
    }
}
