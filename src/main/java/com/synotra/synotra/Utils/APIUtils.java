/*
 * Helpers for values sent to the API: a key stamped with the current date, a first message token
 * taken from StringGenerator, and a device identifier with fallbacks.
 */
package com.synotra.synotra.Utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class APIUtils {

    private static final String MAGIC = "Rx29@(";
    private static final String UNKNOWN = "unknown";

    public static String getMagicKey() {
        // The date uses the device's default time zone, so the key changes at local midnight;
        // Locale.US keeps the digits ASCII whatever the device language.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(Calendar.getInstance().getTime());
        return MAGIC + date;
    }


    static String getFirstMsgToken() {
        StringGenerator stringGenerator = new StringGenerator();
        return stringGenerator.nextString();
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceIMEI(Context context) {
        String deviceId;

        // Reading the hardware serial needs READ_PHONE_STATE; from Android O onward it is read
        // through Build.getSerial instead of the SERIAL field.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                deviceId = Build.getSerial();
            } else {
                deviceId = Build.SERIAL;
            }
        } else {
            deviceId = "Android";
        }

        // The ANDROID_ID fallback applies only to null, empty or "unknown" values; the "Android"
        // placeholder set without the permission matches none of these and is returned as is.
        if (deviceId == null || deviceId.length() == 0 || UNKNOWN.equals(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }
}
