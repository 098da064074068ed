package com.meiqia.core.c;

/** Part of the Meiqia stand-in: init result, a(code, message) on failure, a(clientId) on success. */
public interface l {
    void a(int code, String message);

    void a(String clientId);
}
