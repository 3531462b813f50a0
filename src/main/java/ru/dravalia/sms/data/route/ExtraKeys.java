package ru.dravalia.sms.data.route;

/**
 * Single-column projections of msg_table.
 */
class ExtraKeys {

    /**
     * Shared projection arrays; callers must not write into them.
     */
    static final String[] ID = {"id"};

    static final String[] SYS_ID = {"sys_id"};
}
