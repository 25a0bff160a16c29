/*
 * Custom permission name strings as constants, grouped in a nested permission class like Android's
 * generated Manifest.
 */
package com.renrovex.fatboy;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.renrovex.fatboy.permission.MIPUSH_RECEIVE";
        public static final String RETRY_DOWNLOAD = "com.renrovex.fatboy.permission.RETRY_DOWNLOAD";
    }
}
