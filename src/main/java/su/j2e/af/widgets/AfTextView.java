/*
 * Custom text view that wraps whatever text it is given between a fixed prefix and suffix read
 * from layout attributes, swapping the two when the app and configuration are right-to-left. It
 * also places optional vector drawables at the start and end, and forwards context-menu item ids
 * to an optional consumer after normal handling.
 */
package su.j2e.af.widgets;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import su.j2e.af.R;
import su.j2e.af.app.Threads;
import su.j2e.af.function.ContextMenuConsumer;

public class AfTextView extends AppCompatTextView {

    /**
     * Already swapped for layout direction, so startText is always prepended and endText always
     * appended; either may be null when the attribute is absent.
     */
    private final String startText, endText;

    /**
     * Optional callback; while null, context-menu items get only the default handling.
     */
    private ContextMenuConsumer contextMenuConsumer;

    public AfTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AfTextView, 0, 0);
        try {
            final String start = typedArray.getString(R.styleable.AfTextView_textStart);
            final String end = typedArray.getString(R.styleable.AfTextView_textEnd);
            boolean supportRtl = typedArray.getBoolean(R.styleable.AfTextView_supportRtl, true);

            // we do not support RTL for APIs before 17. The view's own direction is not resolved
            // yet, so the direction comes from the configuration, as it does for an RTL-aware app.
            final boolean isRTL = supportRtl && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? false
                    : ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_RTL) != 0
                    && getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL));
            // In RTL, textEnd is prepended and textStart appended, so with textStart "(" and
            // textEnd ")" the text "a" is stored as ")a(".
            startText = isRTL ? end : start;
            endText = isRTL ? start : end;

            // The super constructor has already set the XML text before the affixes were assigned,
            // so re-setting it here wraps it with the prefix and suffix.
            setText(getText());

            // -1 marks a missing attribute; a null drawable leaves that side without an icon.
            final int resIdStart = typedArray.getResourceId(R.styleable.AfTextView_vectorDrawableStart, -1);
            final VectorDrawableCompat drawableStart = resIdStart == -1 ? null : VectorDrawableCompat.create(getResources(), resIdStart, getContext().getTheme());
            final int resIdEnd = typedArray.getResourceId(R.styleable.AfTextView_vectorDrawableEnd, -1);
            final VectorDrawableCompat drawableEnd = resIdEnd == -1 ? null : VectorDrawableCompat.create(getResources(), resIdEnd, getContext().getTheme());
            // Relative placement puts drawables at start and end according to layout direction.
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this, drawableStart, null, drawableEnd, null);

        } finally {
            // In finally, so the typed array is recycled even if drawable loading throws.
            typedArray.recycle();
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // The super constructor can call this before startText and endText are assigned, so they
        // may still be null here.
        super.setText(TextUtils.concat(
                Threads.firstNonNull(startText, ""),
                text,
                Threads.firstNonNull(endText, "")), type);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Default handling runs first; the consumer gets the same id and cannot change the
        // returned result.
        boolean result = super.onTextContextMenuItem(id);
        if (contextMenuConsumer != null) {
            contextMenuConsumer.accept(id);
        }
        return result;
    }

    public void setOnTextContextMenuConsumer(ContextMenuConsumer contextMenuConsumer) {
        this.contextMenuConsumer = contextMenuConsumer;
    }
}
