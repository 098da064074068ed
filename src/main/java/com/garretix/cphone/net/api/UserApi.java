package com.garretix.cphone.net.api;

/** Replies of the user requests. */
public class UserApi {
    /** The new account of a registration. */
    public static class AssistApi {
        public String uid;
    }
}
