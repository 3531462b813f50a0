package ru.dravalia.sms.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each key a long id that stays the same for the life of the map, for adapters with stable
 * ids. The null key is allowed.
 */
public class StableIdMap {

    private final Map<String, Long> ids;

    public StableIdMap() {
        this(16);
    }

    public StableIdMap(int capacity) {
        ids = new HashMap<>(capacity);
    }

    /**
     * A key seen for the first time gets the next free id, starting at 0.
     */
    public long getId(String key) {
        // The null key is stored like any other, since HashMap allows it.
        Long id = ids.get(key);
        if (id == null) {
            // Ids are never removed, so the size is always the next unused id: "a" gets 0, "b"
            // gets 1, "a" again gets 0.
            id = (long) ids.size();
            ids.put(key, id);
        }
        return id;
    }
}
