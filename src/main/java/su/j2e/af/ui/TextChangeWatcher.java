/*
 * Reports each edit of a text field as one event holding the full text before and after, plus the
 * removed and inserted pieces. The TextWatcher callbacks fill shared fields in their fixed order:
 * before, then on, then after. afterTextChanged combines these fields and notifies the listener
 * only if the text really changed.
 */
package su.j2e.af.ui;

import android.text.Editable;

import su.j2e.af.function.Consumer;

public class TextChangeWatcher extends TextWatcherAdapter {
    private final ChangeListener listener;
    private String previousText;
    private String removedText;
    private String insertedText;

    public TextChangeWatcher(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int removeCount, int addCount) {
        previousText = charSequence.toString();
        // For "cat" edited to "cut", start is 1 and removeCount is 1, so removed is "a".
        // onTextChanged then reads "u" from the new text at the same start.
        removedText = charSequence.subSequence(start, start + removeCount).toString();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        insertedText = charSequence.subSequence(start, start + count).toString();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String afterText = editable.toString();
        // An edit that leaves the text the same, such as replacing "a" with "a", sends no event.
        if (!previousText.equals(afterText)) {
            listener.onPostChange(new ChangeEvent(previousText, afterText, removedText, insertedText));
        }
    }

    public static TextChangeWatcher forConsumer(final Consumer<String> consumer) {
        return new TextChangeWatcher(new ChangeListener() {
            @Override
            public void onPostChange(ChangeEvent event) {
                // The consumer receives only the text as it stands after the change.
                consumer.accept(event.after);
            }
        });
    }


    public static class ChangeEvent {
        public final String before;
        public final String after;
        public final String removed;
        public final String inserted;

        public ChangeEvent(String before, String after, String removed, String inserted) {
            this.before = before;
            this.after = after;
            this.removed = removed;
            this.inserted = inserted;
        }
    }

    public interface ChangeListener {
        void onPostChange(ChangeEvent event);
    }
}
