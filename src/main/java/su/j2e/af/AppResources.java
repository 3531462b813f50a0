package su.j2e.af;

/**
 * Resource ids the library code reads through this class.
 */
public final class AppResources {

    public static final class Strings {
        /**
         * The library reads the id here, so a rename of the string resource must be matched here.
         */
        public static final int af_thank_you_for_purchase = R.string.af_thank_you_for_purchase;
    }
}
