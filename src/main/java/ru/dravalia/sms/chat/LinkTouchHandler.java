/*
 * Touch listener, attached to its TextView by the constructor, that finds the ClickableSpan under
 * the finger and passes it, or null, to onSpanTouch. The subclass's return value decides whether
 * the touch is consumed. setText must run first, because touches are ignored while spannable is
 * null. clickSpan, highlight and clearHighlight are the helpers subclasses use, with highlights
 * drawn as accent-coloured background spans.
 */
package ru.dravalia.sms.chat;

import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.TextView;

import ru.dravalia.sms.app.App;

import su.j2e.af.utils.ViewUtils;

public abstract class LinkTouchHandler implements View.OnTouchListener {

  private final int highlightColor;
  protected final TextView textView;
  /**
   * Taken from the TextView after setting the text as a SPANNABLE buffer, so span edits show
   * directly.
   */
  protected Spannable spannable;

  protected boolean enabled = true;

  public LinkTouchHandler(TextView textView) {
    this.textView = textView;
    this.textView.setOnTouchListener(this);
    highlightColor = App.getFormatter().getAccentColor(textView.getContext());
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setText(CharSequence text) {
    textView.setText(ViewUtils.getCachedSpannable(text), TextView.BufferType.SPANNABLE);
    spannable = (Spannable) textView.getText();
  }

  @Override
  public boolean onTouch(View widget, MotionEvent motionEvent) {
    // Returning false leaves the touch to the TextView's own handling.
    if (!enabled || spannable == null) return false;

    boolean active = false;

    int line;
    int offset;

    int x = (int) motionEvent.getX();
    int y = (int) motionEvent.getY();

    // Converts view coordinates to layout coordinates: x 50 with left padding 16 and scrollX 0
    // gives 34.
    x -= textView.getTotalPaddingLeft();
    y -= textView.getTotalPaddingTop();

    x += textView.getScrollX();
    y += textView.getScrollY();

    line = textView.getLayout().getLineForVertical(y);
    offset = textView.getLayout().getOffsetForHorizontal(line, x);

    // A touch exactly on the start or end of a link does not count as on the link
    ClickableSpan[] link = spannable.getSpans(offset, offset, ClickableSpan.class);
    // When spans overlap, only the first one returned is considered.
    if (link.length != 0 && offset != spannable.getSpanStart(link[0])
        && offset != spannable.getSpanEnd(link[0])) {
      active = onSpanTouch(link[0], motionEvent);
    } else {
      active = onSpanTouch(null, motionEvent);
    }

    return active;
  }

  protected abstract boolean onSpanTouch(ClickableSpan span, MotionEvent event);

  protected void clickSpan(ClickableSpan span) {
    textView.playSoundEffect(SoundEffectConstants.CLICK);
    span.onClick(textView);
  }

  protected void clearHighlight() {
    // Removes every background span in the text, including any not added by highlight.
    for (BackgroundColorSpan span : spannable.getSpans(0, spannable.length(),
        BackgroundColorSpan.class)) {
      spannable.removeSpan(span);
    }
  }

  protected void highlight(ClickableSpan span) {
    spannable.setSpan(new BackgroundColorSpan(highlightColor), spannable.getSpanStart(span),
        spannable.getSpanEnd(span), 0);
  }
}
