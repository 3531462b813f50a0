package ru.dravalia.sms.data.route;

/**
 * Single-column projections of conv_table.
 */
class ConvKeys {

    /**
     * Passed as a query projection; the array is shared, so callers must not write into it.
     */
    static final String[] CONV_KEY = {"conv_key"};
}
