/*
 * An ImageView that slides up and back down by animating translationY with the nineoldandroids
 * animators. The upward move goes from the position read at construction to minus 45% of the
 * screen height over 400 ms; the return takes 700 ms. Both use a decelerate curve. Each animator
 * is built on its first call and then reused.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

public class GuessButton extends ImageView {

    private ValueAnimator dowmAnim;
    private ValueAnimator upAnim;

    private float startYPosition;
    private float endYPosition;

    public GuessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int[] location = new int[2];
        getLocationInWindow(location);

        startYPosition = location[1];
        // Example: with a screen height of 1920 px the button moves up 864 px, so endYPosition is
        // -864.
        float upDistance = getContext().getResources().getDisplayMetrics().heightPixels*0.45f;
        endYPosition = -upDistance;
    }

    private ValueAnimator createAnimation(float start, float end, long duration,
                                          Animator.AnimatorListener listener) {
        ValueAnimator anim = ObjectAnimator.ofFloat(this, "translationY",
                new float[]{start, end}).setDuration(duration);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addListener(listener);
        return anim;
    }

    public void startAnimation(Animator.AnimatorListener listener) {
        // Built lazily and kept. The listener given on the first call stays attached, and
        // listeners passed on later calls are ignored.
        if (upAnim == null)
            upAnim = createAnimation(startYPosition, endYPosition, 400, listener);
        upAnim.start();
    }

    public void reverseAnimation(Animator.AnimatorListener listener) {
        if (dowmAnim == null)
            dowmAnim = createAnimation(endYPosition, startYPosition, 700, listener);
        dowmAnim.start();
    }

}
