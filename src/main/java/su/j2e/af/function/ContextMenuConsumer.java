package su.j2e.af.function;

/**
 * Callback taking an int: an adapter position or a menu item id.
 */
public interface ContextMenuConsumer {
    void accept(int value);
}
