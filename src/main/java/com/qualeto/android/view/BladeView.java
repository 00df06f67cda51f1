/*
 * Draws the 27 labels of a letter index bar and maps touches on it to letters. The constructor
 * reads styled attributes into one shared paint and builds a square popup overlay. onDraw splits
 * the height into equal bands, one per letter. onTouchEvent maps the finger's Y to a band; only a
 * change of band updates chosen, the overlay text, the listener and the drawing. Lifting or
 * cancelling the touch clears the choice and dismisses the overlay, as does detaching the view.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qualeto.android.commons.R;

/**
 * A letter index bar: "#" and A to Z from top to bottom. Touching or sliding over it reports the
 * letter under the finger to the listener and shows that letter large in an overlay.
 */
public class BladeView extends View {

    /**
     * Called once each time the finger enters a different letter's band, not on every move event.
     */
    public interface OnItemClickListener {
        void onItemClick(String s);
    }

    private static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private OnItemClickListener onItemClickListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index into LETTERS of the letter under the finger, drawn bold; -1 while nothing is touched.
     */
    private int chosen = -1;

    private final PopupWindow overlay;
    private final TextView overlayText;

    public BladeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BladeView);
        paint.setColor(a.getColor(R.styleable.BladeView_bladeTextColor, getResources().getColor(R.color.blade_text)));
        paint.setTextSize(a.getDimension(R.styleable.BladeView_bladeTextSize,
                getResources().getDimension(R.dimen.blade_view_font_size)));
        paint.setTextAlign(Paint.Align.CENTER);
        Drawable overlayBackground = a.getDrawable(R.styleable.BladeView_overlayBackground);
        int overlaySize = a.getDimensionPixelSize(R.styleable.BladeView_overlaySize,
                getResources().getDimensionPixelSize(R.dimen.blade_overlay_size));
        int overlayTextColor = a.getColor(R.styleable.BladeView_overlayTextColor, 0xffffffff);
        // All attribute values are read before the recycle, because the TypedArray may not be used
        // after it.
        a.recycle();

        overlayText = new TextView(context);
        overlayText.setGravity(Gravity.CENTER);
        overlayText.setTextColor(overlayTextColor);
        // The letter fills half the overlay, in pixels: a 100 px overlay shows 50 px text.
        overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, overlaySize / 2f);
        overlayText.setBackgroundDrawable(overlayBackground != null ? overlayBackground
                : getResources().getDrawable(R.drawable.blade_view_overlay_bg));
        overlay = new PopupWindow(overlayText, overlaySize, overlaySize);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float letterHeight = (float) getHeight() / LETTERS.length;
        // Centres each letter vertically in its band; ascent is negative, so this adds the text's
        // height back.
        float baseline = (letterHeight - paint.ascent() - paint.descent()) / 2;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setFakeBoldText(i == chosen);
            canvas.drawText(LETTERS[i], getWidth() / 2f, letterHeight * i + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // With a height of 540 and y = 100, 100 / 540 * 27 = 5, which is "E". The clamp
                // keeps a finger dragged above or below the bar on "#" or "Z".
                int index = (int) (event.getY() / getHeight() * LETTERS.length);
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                if (index != chosen) {
                    chosen = index;
                    showOverlay(LETTERS[index]);
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(LETTERS[index]);
                    }
                    invalidate();
                }
                // Returning true keeps the move and up events coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                chosen = -1;
                overlay.dismiss();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void showOverlay(String letter) {
        overlayText.setText(letter);
        // Showing the popup needs the window token, which the view has only while attached.
        if (!overlay.isShowing() && getWindowToken() != null) {
            overlay.showAtLocation(this, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        overlay.dismiss();
        super.onDetachedFromWindow();
    }
}
