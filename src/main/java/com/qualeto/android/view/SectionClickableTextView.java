/*
 * TextView that builds its text from appended segments, each wrapped in a span that either colors
 * it or makes it clickable to start an Activity with an Intent. Clickable spans are also kept in a
 * list so onTouchEvent can see which one fired. A span's click sets its handled flag, and the next
 * touch event clears that flag and is consumed without reaching the normal TextView handling.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SectionClickableTextView extends TextView {

    public static class SectionClickableSpan extends ClickableSpan {

        private Context context;
        private int colorResId;
        /**
         * Set on click and cleared by the view's onTouchEvent.
         */
        private boolean handled;
        private Intent intent;

        public SectionClickableSpan(Context context, int colorResId, Intent intent) {
            this.context = context;
            this.colorResId = colorResId;
            this.intent = intent;
        }

        @Override
        public void onClick(View widget) {
            setHandled(true);
            context.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the span in the given color resource with no underline, replacing the default
            // link look.
            ds.setColor(context.getResources().getColor(colorResId));
            ds.setUnderlineText(false);
        }

        public boolean isHandled() {
            return handled;
        }

        public void setHandled(boolean handled) {
            this.handled = handled;
        }
    }

    public static class ColorSpan extends CharacterStyle {

        private Context context;
        private int colorResId;

        public ColorSpan(Context context, int colorResId) {
            this.context = context;
            this.colorResId = colorResId;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(context.getResources().getColor(colorResId));
        }
    }

    private List<SectionClickableSpan> spans;

    public SectionClickableTextView(Context context) {
        this(context, null);
    }

    public SectionClickableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SectionClickableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        // LinkMovementMethod is what delivers taps on ClickableSpans to their onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
        spans = new ArrayList<SectionClickableSpan>();
    }

    public void append(CharSequence text, SectionClickableSpan span) {
        // Only clickable spans are tracked; colored segments take no clicks and are not kept.
        spans.add(span);
        SpannableString string = new SpannableString(text);
        // The span covers the whole appended segment, and its exclusive bounds keep it from
        // growing over text added later.
        string.setSpan(span, 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(string);
    }

    public void append(CharSequence text, ColorSpan span) {
        SpannableString string = new SpannableString(text);
        string.setSpan(span, 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(string);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Checks spans in append order and resets only the first handled one found, returning true
        // so this event goes no further.
        for (SectionClickableSpan span : spans) {
            if (span.isHandled()) {
                span.setHandled(false);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

}
