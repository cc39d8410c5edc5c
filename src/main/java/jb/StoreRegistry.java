package jb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps one Store per name, made on the name's first request. */
public final class StoreRegistry {

    private static final Map<String, Store> STORES = new ConcurrentHashMap<>();

    private StoreRegistry() {
    }

    public static Store get(String name) {
        return STORES.computeIfAbsent(name, key -> new Store());
    }
}
