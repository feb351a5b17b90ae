/*
 * Static bridge to the native license functions. init reads the device's ANDROID_ID and hands it
 * to native code, then passes the Context to the license setter. The other methods forward file
 * paths, or return the native validity time and validity flag.
 */
package com.example.agin.facerecsdk;

import android.content.Context;
import android.provider.Settings;

public class FacerecUtil {
    public static native void set_license_jni(Context context);
    public static native void generate_license_jni(String filename);
    public static native void set_license_path_jni(String dir);

    static native void set_android_id_jni(String android_id);
    private static native int get_license_valid_time();
    private static native boolean is_valid_android();

    public static void init(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        set_android_id_jni(android_id);

        set_license_jni(context);
    }

    public static void generateLicense(String filename) {
        generate_license_jni(filename);
    }
    public static void setLicensePath(String dir) {
        set_license_path_jni(dir);
    }

    public static int getLicenseValidTime() {
        return get_license_valid_time();
    }

    public static boolean facerecsdkValid() {
        return is_valid_android();
    }
    public final static String DefaultPath = "/sdcard/license_key.txt";
}
