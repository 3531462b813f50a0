/*
 * Carries the picked item's text and the builder's tag from ListDialog to the host's listeners.
 */
package su.j2e.af.platform.dialog.list;

/**
 * Item picked in a ListDialog.
 */
public class ListItemEvent {
    public final String tag;
    public final String item;

    public ListItemEvent(String tag, String item) {
        this.tag = tag;
        this.item = item;
    }
}
