package ru.dravalia.sms;

/**
 * Resource ids the app code reads through this class.
 */
public final class AppResources {

    public static final class Styleable {
        /**
         * MsgBgLayout reads index 0 as the tail width, 1 as the outgoing flag, 2 as the colour.
         */
        public static final int[] MsgBgLayout = R.styleable.MsgBgLayout;
    }
}
