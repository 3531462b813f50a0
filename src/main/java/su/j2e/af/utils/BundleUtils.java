/*
 * Builds Bundles either in one call for a single key or through a fluent Builder whose put methods
 * return the builder for chaining.
 */
package su.j2e.af.utils;

import android.os.Bundle;

public class BundleUtils {

    public static Bundle bundleOf(String key, String value) {
        return builder().putString(key, value).build();
    }

    public static Bundle bundleOf(String key, boolean value) {
        // Gives the same result as the builder path, built directly.
        Bundle bundle = new Bundle();
        bundle.putBoolean(key, value);
        return bundle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Bundle bundle) {
        // The builder writes into the given bundle itself, and build returns that same instance,
        // so the caller's bundle is changed in place.
        return new Builder(bundle);
    }

    public static class Builder {
        private final Bundle bundle;

        /**
         * The constructors are package-private, so outside code goes through builder().
         */
        Builder() {
            this(new Bundle());
        }

        Builder(Bundle bundle) {
            this.bundle = bundle;
        }

        public Bundle build() {
            return bundle;
        }

        public Builder putString(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            bundle.putBoolean(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            bundle.putInt(key, value);
            return this;
        }

        public Builder putLong(String key, long value) {
            bundle.putLong(key, value);
            return this;
        }
    }
}
