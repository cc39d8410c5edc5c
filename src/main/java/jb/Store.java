package jb;

/** A named store, handed out by StoreRegistry. */
public final class Store {
}
