package yc;

/** Where a SharedStore's own values come from; it is kept as given. */
public class Source {
}
