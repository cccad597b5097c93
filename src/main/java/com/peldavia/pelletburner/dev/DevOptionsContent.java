/*
 * Keeps a static registry of developer options as an ordered list plus a lookup by ID. The two
 * populate methods clear only ITEMS, so IDs added earlier stay resolvable through ITEM_MAP.
 */
package com.peldavia.pelletburner.dev;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the list of developer options.
 */
public class DevOptionsContent {

    /**
     * The listed options.
     */
    public static final List<DevOption> ITEMS = new ArrayList<>();

    /**
     * Options by ID.
     */
    public static final Map<Integer, DevOption> ITEM_MAP = new HashMap<Integer, DevOption>();

    /**
     * Registers seven options with IDs 1 to 7, in display order.
     */
    public static void populateLargeList() {
        ITEMS.clear();

        addItem(createItem(1, "Info"));
        addItem(createItem(2, "Firmware"));
        addItem(createItem(3, "Controller"));
        addItem(createItem(4, "Logs"));
        addItem(createItem(5, "Packages"));
        addItem(createItem(6, "Live Menu"));
        addItem(createItem(7, "External Firmware"));
    }

    /**
     * Leaves only Live Menu. It keeps ID 6, the same ID it has in the large list.
     */
    public static void populateSmallList() {
        ITEMS.clear();

        addItem(createItem(6, "Live Menu"));
    }

    private static void addItem(DevOption item) {
        ITEMS.add(item);
        // HashMap.put replaces any existing entry with the same ID, so repopulating refreshes that
        // entry instead of duplicating it.
        ITEM_MAP.put(item.id, item);
    }

    /**
     * The position argument becomes the option's ID.
     */
    private static DevOption createItem(int pos, String name) {
        return new DevOption(pos, name);
    }

    /**
     * A single developer option.
     */
    public static class DevOption {
        public final int id;
        public final String content;

        public DevOption(int id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            // Returns the display name, which lets default list adapters render the option by its
            // label.
            return content;
        }
    }
}
