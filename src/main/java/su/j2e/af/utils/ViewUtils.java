/*
 * View helpers for cached linkified text, visibility changes on one or many views, showing and
 * hiding the soft keyboard, and toggling menu items.
 */
package su.j2e.af.utils;

import android.content.Context;
import android.support.v4.text.util.LinkifyCompat;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ViewUtils {
    /**
     * LruCache counts each entry as 1 unless sizeOf is overridden, so this holds up to 102400
     * spannables, keyed by the CharSequence's equals and hashCode.
     */
    private static final LruCache<CharSequence, Spannable> SPANNABLE_CACHE = new LruCache<>(1024 * 100);

    public static Spannable getCachedSpannable(CharSequence string) {
        Spannable spannable = SPANNABLE_CACHE.get(string);
        // On a miss the text is linkified once with all link types and cached. Later calls get the
        // same Spannable instance, so a change made to it shows for every caller.
        if(spannable == null){
            spannable = new SpannableString(string);
            LinkifyCompat.addLinks(spannable, Linkify.ALL);
            SPANNABLE_CACHE.put(string, spannable);
        }
        return spannable;
    }

    public static void setVisibilityAll(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * apply visibility if view != null
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void toggleVisibility(View view) {
        // VISIBLE becomes GONE, while both INVISIBLE and GONE become VISIBLE. view must be
        // non-null here, as it is read before setVisible checks for null.
        setVisible(view, !(view.getVisibility() == View.VISIBLE));
    }

    public static void showKeyboard(EditText text) {
        // Focus comes first so the input method targets this field.
        text.requestFocus();
        InputMethodManager imm = (InputMethodManager) text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(text, 0);
    }

    public static void hideKeyboard(EditText text) {
        InputMethodManager imm = ((InputMethodManager) text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
    }

    public static void setItemEnabled(MenuItem item, boolean visible){
        if(item != null){
            // One flag sets both the visibility and the enabled state.
            item.setVisible(visible).setEnabled(visible);
        }
    }
}
