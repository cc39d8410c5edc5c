/*
 * Pairs a given Source with the Store that StoreRegistry returns for the name "common", looked up
 * once at construction.
 */
package app.prefs;

import jb.Store;
import jb.StoreRegistry;

import yc.Source;

public final class SharedStore {
    public final Source source;

    public final Store commonStore;

    public SharedStore(Source source) {

        Store commonStore = StoreRegistry.get("common");

        this.source = source;
        this.commonStore = commonStore;
    }

}
