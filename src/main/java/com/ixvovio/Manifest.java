/*
 * Holds the storage permission group name as a string constant.
 */
package com.ixvovio;

public final class Manifest {
    public static final class permission_group {
        public static final String STORAGE = "android.permission-group.STORAGE";
    }
}
