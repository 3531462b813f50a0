// Stand-in for Google's ads SDK (play-services-ads), which no registry here serves. Only the
// members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * An ad request and the test devices it names.
 */
public final class AdRequest {

    private final Set<String> testDevices;

    private AdRequest(Builder builder) {
        testDevices = new HashSet<>(builder.testDevices);
    }

    /**
     * Whether this device's id hash (the upper-case MD5 hex of ANDROID_ID) is one of
     * the request's test devices.
     */
    public boolean isTestDevice(Context context) {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new UnsupportedOperationException(e);
        }
        String hash = String.format("%032X", new BigInteger(1, md5.digest(androidId.getBytes())));
        return testDevices.contains(hash);
    }

    public static final class Builder {

        private final Set<String> testDevices = new HashSet<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
