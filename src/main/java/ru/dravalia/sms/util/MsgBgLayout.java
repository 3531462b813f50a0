/*
 * A LinearLayout that paints a chat-bubble background behind its children: a rounded rectangle
 * plus a pie-slice tail in one top corner. The tail's side is chosen once, at construction, from
 * the outgoing flag and the layout direction, and every size derives from a single tail-width
 * dimension.
 */
package ru.dravalia.sms.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ru.dravalia.sms.AppResources;

public class MsgBgLayout extends LinearLayout {

    private final Paint paint = new Paint();

    private final int tailWidth;
    private final int cornerRadius;
    private final int arcSize;

    private RectF bounds = new RectF();

    private boolean mirrored;

    public MsgBgLayout(final Context context, final AttributeSet attr) {
        super(context, attr);

        final TypedArray a = context.getTheme().obtainStyledAttributes(attr, AppResources.Styleable.MsgBgLayout, 0, 0);
        try {
            // Attribute indices 0, 1 and 2 follow the order of AppResources.Styleable.MsgBgLayout.
            // Example: a 20 px tail gives a corner radius of 10 and an arc box half-size of 40.
            tailWidth = a.getDimensionPixelSize(0, 0);
            cornerRadius = tailWidth / 2;
            arcSize = tailWidth * 2;
            paint.setColor(a.getColor(2, 0));

            boolean outgoing = a.getBoolean(1, true);
            // Layout direction is only readable from API 17, so older devices are treated as
            // left-to-right.
            boolean ltr = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
            // true: tail is drawn on the left side
            mirrored = ltr == outgoing;

        } finally {
            a.recycle();
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        if (mirrored) {
            bounds.set(tailWidth, 0, getMeasuredWidth(), getMeasuredHeight());
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            // The arc box is centred on the top-left corner with radius arcSize, so the wedge from
            // 0 to 45 degrees sits beside the body's left edge.
            bounds.set(-arcSize, -arcSize, arcSize, arcSize);
            canvas.drawArc(bounds, 0, 45, true, paint);
        } else {
            bounds.set(0, 0, getMeasuredWidth() - tailWidth, getMeasuredHeight());
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            // Here the box is centred on the top-right corner instead, matching the body shortened
            // by tailWidth on the right.
            bounds.set(getMeasuredWidth() - arcSize, -arcSize, getMeasuredWidth() + arcSize, arcSize);
            canvas.drawArc(bounds, 135, 180, true, paint);
        }
        // The background is drawn before super draws the children, so the content stays on top.
        super.dispatchDraw(canvas);
    }
}
