/*
 * Builds three fixed items when the class loads and keeps them both in registration order and in a
 * map keyed by ID, so an ordered listing and an ID lookup return the same objects.
 */
package com.norledor.forscancore.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemRegistry {
    /**
     * A list of items.
     */
    public static List<Item> ITEMS = new ArrayList<>();

    /**
     * A map of items, by ID.
     */
    public static Map<String, Item> ITEMS_BY_ID = new HashMap<>();

    static {
        register(new Item("1", "Item 1"));
        register(new Item("2", "Item 2"));
        register(new Item("3", "Item 3"));
    }

    /**
     * Adds to both collections; a repeated ID would replace the map entry but still append another
     * list entry.
     */
    private static void register(Item item) {
        ITEMS.add(item);
        ITEMS_BY_ID.put(item.id, item);
    }

    /**
     * A item containing ID and label.
     */
    public static class Item {
        public String id;
        public String label;

        public Item(String id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
