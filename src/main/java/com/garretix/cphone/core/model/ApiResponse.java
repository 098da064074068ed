package com.garretix.cphone.core.model;

/** Outcome of a server call: code 0 is success; -1 means the server could not be reached or read. */
public class ApiResponse {
    private final int code;
    private final String message;

    public ApiResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
