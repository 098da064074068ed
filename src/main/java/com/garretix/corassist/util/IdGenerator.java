/*
 * Hands out increasing int ids from a static counter, starting at 1.
 */
package com.garretix.corassist.util;

public class IdGenerator {
    private static int counter = 0;

    public static int nextId() {
        return ++counter;
    }

}
