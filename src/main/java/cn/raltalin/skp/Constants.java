/*
 * Shared constant values: an image size limit and key names for stored flags.
 */
package cn.raltalin.skp;

public class Constants {

    public static final int IMAGE_MAX_SIZE = 1000;
    public static final String STATUS_STORE_KEY = "LocationServiceStatusStoreKey";
    public static final String PUSH_NEED_BIND_ALIAS = "PUSH_NEED_BIND_ALIAS";
}
