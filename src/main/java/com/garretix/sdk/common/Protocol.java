package com.garretix.sdk.common;

/** Control connection protocol: a frame's mark is its category's ordinal. */
public class Protocol {
    public enum Category {
        TOUCH, QUALITY, COMMAND, EVENT, RESULT
    }
}
