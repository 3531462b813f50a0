/*
 * Builds ad requests and, for test requests, registers a fixed test device id plus one derived
 * from this device, then checks that the SDK sees the device as a test device.
 */
package ru.dravalia.af.ads;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.AdRequest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class AdRequestFactory {

    public static AdRequest buildRequest(Context context, boolean testRequest) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (testRequest) {
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

            // this device is registered as a test device by the MD5 hash of its ANDROID_ID
            String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Uppercased because md5Hex produces lowercase hex digits.
            String testDevice = md5Hex(androidId).toUpperCase();
            builder.addTestDevice(testDevice);
        }

        AdRequest request = builder.build();
        // If neither registered id matches this device, a RuntimeException is thrown rather than
        // returning a non-test request.
        if (testRequest && !request.isTestDevice(context)) {
            throw new RuntimeException("Request test ad, but created ad is not test");
        }
        return request;
    }

    private static String md5Hex(String arg) {
        MessageDigest md5;

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // A platform without MD5 surfaces as UnsupportedOperationException wrapping the
            // original exception.
            throw new UnsupportedOperationException("Can't calculate md5", e);
        }
        md5.update(arg.getBytes());

        byte[] messageDigest = md5.digest();
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            // Masking with 0xFF maps a negative byte into 0..255, and the loop pads to two digits:
            // byte -1 gives ff and byte 10 gives 0a, so a 16-byte digest gives 32 characters.
            StringBuilder sb = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
            while (sb.length() < 2) {
                sb.insert(0, "0");
            }
            hexString.append(sb);
        }
        return hexString.toString();
    }
}
