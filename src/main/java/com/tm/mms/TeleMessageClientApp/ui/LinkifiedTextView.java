/*
 * Intercepts touches on link spans in a text view. Tel and mailto links go to the owning
 * MessageListActionsActivity, and other URLs fall back to default TextView handling. Holding a
 * press past 500 ms while moving reports a long click to the message interface. Three fields carry
 * state across the events of one press: the DOWN timestamp, the measured press duration and
 * whether the long click was already sent.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkifiedTextView extends TextView {

    /**
     * Time of the latest ACTION_DOWN; later MOVE events measure the press duration from it.
     */
    long _clickTime = 0;
    long _pressDuration = 0;
    boolean _longClickSent = false;

    public MessageListActionsActivity activity;

    ImessageInterface _messageInterface;

    public LinkifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(MessageListActionsActivity activity) {
        this.activity = activity;
    }

    public void setMessageInterface(ImessageInterface messageInterface) {
        this._messageInterface = messageInterface;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence text = getText();
        if (text instanceof Spanned) {
            // Works on a copy of the text, so the span lookups and the selection below apply to
            // the copy.
            Spannable buffer = new SpannableString(text);
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch into layout coordinates: e.g. x=50 with 10 px left padding
                // and no scroll becomes x=40, which is then mapped to a line and a character
                // offset.
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Finds the spans covering the touched offset; if none is a ClickableSpan, UP and
                // DOWN fall through to the default handling.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                URLSpan[] click = buffer.getSpans(off, off, URLSpan.class);

                if (action == MotionEvent.ACTION_DOWN) {
                    _clickTime = System.currentTimeMillis();
                    _longClickSent = false;
                }

                if (link.length != 0) {
                    // DOWN over a link ends in the return true below, which keeps the rest of the
                    // gesture coming to this view.
                    if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));

                        // The duration is reset only for presses that start on a link, and it
                        // grows again only on MOVE events.
                        _pressDuration = 0;
                    }

                    if (click.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {

                            long finishClick = System.currentTimeMillis();
                            long startClick = _clickTime;
                            String url = click[0].getURL();


                            //Work on custom url
                            if (!url.startsWith("tel") && !url.startsWith("mailto")) {

                                return super.onTouchEvent(event);

                            } else {
                                // Since _pressDuration changes only on MOVE, a press that never
                                // moves counts as short; e.g. DOWN, then UP 800 ms later without
                                // moving, still opens the link. It returns false without calling
                                // the default handler.
                                if (_pressDuration < 500) {
                                    if (activity != null) {
                                        activity.handleLinkClick(url);
                                    }
                                }

                                return false;
                            }

                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        // Clickable spans that are not URLSpans get the default TextView handling
                        // on UP.
                        return super.onTouchEvent(event);
                    }
                    return true;
                }
            }

            // Reached for MOVE whether or not a link is under the finger. E.g. DOWN at t=1000 and
            // MOVE at t=1600 give 600 ms, over the limit, so onMessageLongClick fires once and
            // later MOVE events of that press are consumed without firing again.
            if (action == MotionEvent.ACTION_MOVE) {
                long finishClick = System.currentTimeMillis();
                _pressDuration = finishClick - _clickTime;
                if (_pressDuration > 500) {
                    if (_messageInterface != null) {
                        if (!_longClickSent) {
                            _longClickSent = true;
                            _messageInterface.onMessageLongClick();
                        }
                        return true;
                    }
                }
            }
        }

        return super.onTouchEvent(event);
    }
}
