/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which no
 * package registry serves. Written from the app's callers (MainActivity and its base class): a
 * content view over a left menu and a right (secondary) menu. A horizontal drag, a fling or the
 * show methods open and close the menus; a tap on the visible strip of the content closes an open
 * menu. Only the members the app uses are here.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

    /** Only the left menu can open. */
    public static final int LEFT = 0;
    /** Only the right (secondary) menu can open. */
    public static final int RIGHT = 1;
    /** Both menus can open. */
    public static final int LEFT_RIGHT = 2;

    /** A drag starts only near the edges of the content, or on its visible strip while a menu is open. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** A drag starts anywhere. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    /** Positions given to OnOpenListener: the left menu, the content, the right menu. */
    private static final int POSITION_MENU = 0;
    private static final int POSITION_CONTENT = 1;
    private static final int POSITION_SECONDARY_MENU = 2;

    private static final int MARGIN_WIDTH_DIP = 48;

    public interface OnOpenListener {
        /**
         * @param position 0 when the left menu opened, 2 when the right menu opened
         */
        void onOpen(int position);
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout menuFrame;
    private final FrameLayout secondaryMenuFrame;
    private final FrameLayout contentFrame;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int touchModeBehind = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int shadowWidth;
    private float fadeDegree;
    private final int marginWidth;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final Paint shadowPaint = new Paint();

    /** Read off the UI thread by MainActivity's poller. */
    private volatile int position = POSITION_CONTENT;
    private float offset;

    private OnOpenListener onOpenListener;
    private OnCloseListener onCloseListener;

    private float downX;
    private float downY;
    private float dragStartOffset;
    private boolean draggable;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        secondaryMenuFrame = new FrameLayout(context);
        contentFrame = new FrameLayout(context);
        addView(menuFrame);
        addView(secondaryMenuFrame);
        addView(contentFrame);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        marginWidth = (int) (MARGIN_WIDTH_DIP * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
        applyOffset(0);
    }

    /**
     * Puts this view into the activity's content area. Views the activity already shows there
     * become the content, unless a content was set.
     */
    public void attachToActivity(Activity activity) {
        // A second call returns quietly here; the library's attachToActivity throws
        // IllegalStateException when the menu already has a parent.
        if (getParent() != null) {
            return;
        }
        ViewGroup activityContent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (activityContent.getChildCount() > 0) {
            View view = activityContent.getChildAt(0);
            activityContent.removeViewAt(0);
            if (contentFrame.getChildCount() == 0) {
                setContent(view);
            }
        }
        activityContent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        contentFrame.removeAllViews();
        contentFrame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
    }

    public void setSecondaryMenu(int layoutResId) {
        secondaryMenuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, secondaryMenuFrame, true);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setTouchModeBehind(int touchMode) {
        this.touchModeBehind = touchMode;
    }

    /** Width of the shadow drawn along the content's edge while a menu shows. */
    public void setShadowWidth(int shadowWidth) {
        this.shadowWidth = shadowWidth;
        invalidate();
    }

    /** Width of the content strip that stays visible beside an open menu. */
    public void setBehindOffset(int behindOffset) {
        this.behindOffset = behindOffset;
        requestLayout();
    }

    /** How much a menu fades while it is only partly open: 0 none, 1 fully transparent when closed. */
    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
        applyOffset(offset);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        this.onOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.onCloseListener = listener;
    }

    /** True while either menu shows. */
    public boolean isMenuShowing() {
        return position != POSITION_CONTENT;
    }

    public boolean isSecondaryMenuShowing() {
        return position == POSITION_SECONDARY_MENU;
    }

    /**
     * The menu opens in one step, because setPosition moves the content straight to its end
     * offset; the library's showMenu() animates the slide instead, as does its showContent().
     */
    public void showMenu() {
        if (leftAllowed()) {
            setPosition(POSITION_MENU);
        }
    }

    public void showSecondaryMenu() {
        if (rightAllowed()) {
            setPosition(POSITION_SECONDARY_MENU);
        }
    }

    public void showContent() {
        setPosition(POSITION_CONTENT);
    }

    private boolean leftAllowed() {
        return mode == LEFT || mode == LEFT_RIGHT;
    }

    private boolean rightAllowed() {
        return mode == RIGHT || mode == LEFT_RIGHT;
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private float offsetOf(int position) {
        return position == POSITION_MENU ? menuWidth() : position == POSITION_SECONDARY_MENU ? -menuWidth() : 0;
    }

    private void setPosition(int newPosition) {
        int oldPosition = position;
        position = newPosition;
        applyOffset(offsetOf(newPosition));
        if (newPosition == oldPosition) {
            return;
        }
        if (newPosition == POSITION_CONTENT) {
            if (onCloseListener != null) {
                onCloseListener.onClose();
            }
        } else if (onOpenListener != null) {
            onOpenListener.onOpen(newPosition);
        }
    }

    private void applyOffset(float newOffset) {
        offset = newOffset;
        contentFrame.setTranslationX(newOffset);
        menuFrame.setVisibility(newOffset > 0 ? VISIBLE : INVISIBLE);
        secondaryMenuFrame.setVisibility(newOffset < 0 ? VISIBLE : INVISIBLE);
        int menuWidth = menuWidth();
        float openFraction = menuWidth == 0 ? 1 : Math.min(1, Math.abs(newOffset) / menuWidth);
        float alpha = 1 - fadeDegree * (1 - openFraction);
        menuFrame.setAlpha(alpha);
        secondaryMenuFrame.setAlpha(alpha);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int menuWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - behindOffset), MeasureSpec.EXACTLY);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        menuFrame.measure(menuWidthSpec, heightSpec);
        secondaryMenuFrame.measure(menuWidthSpec, heightSpec);
        contentFrame.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int menuWidth = Math.max(0, width - behindOffset);
        menuFrame.layout(0, 0, menuWidth, height);
        secondaryMenuFrame.layout(width - menuWidth, 0, width, height);
        contentFrame.layout(0, 0, width, height);
        if (!dragging) {
            applyOffset(offsetOf(position));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadowWidth <= 0 || offset == 0) {
            return;
        }
        // The shadow lies on the menu, along the content's edge.
        float edge = offset > 0 ? offset : getWidth() + offset;
        float outer = offset > 0 ? edge - shadowWidth : edge + shadowWidth;
        shadowPaint.setShader(new LinearGradient(outer, 0, edge, 0, 0x00000000, 0x66000000, Shader.TileMode.CLAMP));
        canvas.drawRect(Math.min(outer, edge), 0, Math.max(outer, edge), getHeight(), shadowPaint);
    }

    private boolean isOnContent(float x) {
        return x >= offset && x <= getWidth() + offset;
    }

    private boolean canStartDrag(float x) {
        if (position != POSITION_CONTENT) {
            return isOnContent(x) || touchModeBehind == TOUCHMODE_FULLSCREEN;
        }
        if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        return (leftAllowed() && x <= marginWidth) || (rightAllowed() && x >= getWidth() - marginWidth);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                // While a menu shows, the content strip only closes it: its views get no touch.
                return position != POSITION_CONTENT && isOnContent(downX);
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging && draggable && isHorizontalDrag(ev)) {
                    dragging = true;
                    dragStartOffset = offset;
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return draggable || (position != POSITION_CONTENT && isOnContent(downX));
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging && draggable && isHorizontalDrag(ev)) {
                    dragging = true;
                    dragStartOffset = offset;
                }
                if (dragging) {
                    applyOffset(clampOffset(dragStartOffset + ev.getX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
                trackVelocity(ev);
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    setPosition(settlePosition(velocityTracker.getXVelocity()));
                } else if (position != POSITION_CONTENT && isOnContent(ev.getX())) {
                    showContent();
                }
                endGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    applyOffset(offsetOf(position));
                }
                endGesture();
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        draggable = canStartDrag(downX);
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
        trackVelocity(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void endGesture() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
    }

    private float clampOffset(float newOffset) {
        int menuWidth = menuWidth();
        float max = leftAllowed() || dragStartOffset > 0 ? menuWidth : 0;
        float min = rightAllowed() || dragStartOffset < 0 ? -menuWidth : 0;
        return Math.max(min, Math.min(max, newOffset));
    }

    private int settlePosition(float velocityX) {
        if (Math.abs(velocityX) > minFlingVelocity) {
            if (velocityX > 0) {
                return offset < 0 ? POSITION_CONTENT : offset > 0 ? POSITION_MENU : position;
            }
            return offset > 0 ? POSITION_CONTENT : offset < 0 ? POSITION_SECONDARY_MENU : position;
        }
        float half = menuWidth() / 2f;
        return offset > half ? POSITION_MENU : offset < -half ? POSITION_SECONDARY_MENU : POSITION_CONTENT;
    }
}
