// Stand-in for the loader of the native client library (built from stubs/native/kvclient.c).
package com.galvitor.fs;

public class ShimLoader {
    public static void load() {
        System.loadLibrary("MapRClient");
    }
}
