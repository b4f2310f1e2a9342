/*
 * Holds one permission name as a string constant nested under permission.
 */
package com.zalsato;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.zalsato.permission.JPUSH_MESSAGE";
    }
}
