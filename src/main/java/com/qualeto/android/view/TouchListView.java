package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.qualeto.android.commons.R;

/**
 * A list whose rows can be dragged to another place: a press on a row's grabber (the view named by
 * the grabber attribute, or the whole row) lifts a copy of the row, which follows the finger.
 * Each time the finger reaches another row the DragListener hears drag(from, to), from being the
 * row's place before; on release the DropListener hears drop(start, end) once, and every row shows
 * again (an adapter may hide the held row's place while it is dragged).
 */
public class TouchListView extends ListView {

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    private DragListener dragListener;
    private DropListener dropListener;

    private final int grabberId;
    private final Paint dragBackgroundPaint = new Paint();

    private boolean dragging;
    private Bitmap dragBitmap;
    private int dragStartPosition;
    private int dragPosition;
    private int dragPointOffset;
    private int dragY;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
        grabberId = a.getResourceId(R.styleable.TouchListView_grabber, View.NO_ID);
        dragBackgroundPaint.setColor(a.getColor(R.styleable.TouchListView_dragndrop_background, 0x00000000));
        a.recycle();
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && (dragListener != null || dropListener != null)
                && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View grabber = grabberId == View.NO_ID ? row : row.findViewById(grabberId);
        if (grabber == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return false;
        }
        Rect grabberRect = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
        if (grabber != row) {
            ((ViewGroup) row).offsetDescendantRectToMyCoords(grabber, grabberRect);
        }
        grabberRect.offset(row.getLeft(), row.getTop());
        if (!grabberRect.contains(x, y)) {
            return false;
        }
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragPointOffset = y - row.getTop();
        dragStartPosition = position;
        dragPosition = position;
        dragY = y;
        dragging = true;
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragY = (int) ev.getY();
                int position = pointToPosition(getWidth() / 2, dragY);
                if (position != INVALID_POSITION && position != dragPosition) {
                    if (dragListener != null) {
                        dragListener.drag(dragPosition, position);
                    }
                    dragPosition = position;
                }
                scrollNearEdges();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                dragBitmap.recycle();
                dragBitmap = null;
                // The row the adapter hid under the lifted copy shows again.
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setVisibility(VISIBLE);
                }
                invalidate();
                if (dropListener != null) {
                    dropListener.drop(dragStartPosition, dragPosition);
                }
                break;
        }
        return true;
    }

    /** While the row is held in the top or bottom sixth of the list, the list scrolls that way. */
    private void scrollNearEdges() {
        int edge = getHeight() / 6;
        int step = getHeight() / 12;
        if (dragY < edge) {
            smoothScrollBy(-step, 50);
        } else if (dragY > getHeight() - edge) {
            smoothScrollBy(step, 50);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging) {
            int top = dragY - dragPointOffset;
            canvas.drawRect(0, top, dragBitmap.getWidth(), top + dragBitmap.getHeight(), dragBackgroundPaint);
            canvas.drawBitmap(dragBitmap, 0, top, null);
        }
    }
}
