/*
 * Shows a modal "guessing" overlay tied to a GuessButton animation. showGuessing runs the button's
 * animator; once it ends, the dialog appears and its images scale and spin. stopGuessing ends the
 * overlay either at once or only after MIN_GUESSING_TIME milliseconds have passed since the start.
 * Dismissal plays a scale-out on the container and reverses the button animation as that scale-out
 * starts. Only when the reversed animator ends does the dialog close, optionally refresh the list
 * and possibly post a tip. startGuessingTime, forceStop, handler and delayedDismiss are shared
 * between these calls, and listeners and animations are built lazily once and reused across later
 * rounds.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.qualeto.android.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ActionRecord;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.SkinUtil;

public class GuessDialog extends Dialog {

    /**
     * Lower bound, in milliseconds, on how long the overlay stays up unless the stop is forced;
     * stopGuessing waits out whatever remains of it.
     */
    private static final int MIN_GUESSING_TIME = 2000;

    private GuessButton guessButton;
    private ImageView guessingView;
    private ImageView circle;
    private RelativeLayout dialogContainer;
    private ImageView close;

    /**
     * True from the moment the button animator starts until the container's scale-out ends, so it
     * also covers the dismissal animation; read through isGuessing.
     */
    private boolean guessing;
    /**
     * Wall-clock start of the current round, or 0 when no round is running; stopGuessing ignores
     * calls while it is 0.
     */
    private long startGuessingTime;
    /**
     * Holds the value from the last stopGuessing call and is read only when the reversed button
     * animation ends, to decide whether the list is refreshed.
     */
    private boolean forceStop;

    /**
     * Created together with handler on the first early stop and then reused, so removeCallbacks
     * with it cancels any dismiss still pending.
     */
    private Runnable delayedDismiss;
    private Handler handler;
    private Animation scaleOutAnimation;
    private Animator.AnimatorListener startAnimatorListener;

    private XListView listView;
    private PreferencesHelper prefHelper;
    private ThemeContext themeContext;

    public GuessDialog(Context context, GuessButton guessButton, XListView listView, PreferencesHelper prefHelper) {
        super(context, R.style.GuessDialogStyle);
        // The context must implement ThemeContext or this cast throws; it is kept to read the
        // current theme each time the dialog starts.
        themeContext = (ThemeContext) context;
        // Not cancelable, so the back key leaves the overlay up and the close button or a
        // stopGuessing call is the way out.
        setCancelable(false);
        this.guessButton = guessButton;
        this.listView = listView;
        this.prefHelper = prefHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.guessing_dialog);

        guessingView = (ImageView) findViewById(R.id.guessing);
        circle = (ImageView) findViewById(R.id.circle);
        dialogContainer = (RelativeLayout) findViewById(R.id.dialog_container);

        close = (ImageView) findViewById(R.id.close_btn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button forces the stop, which skips both the minimum time and the list
                // refresh.
                stopGuessing(true);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        ThemeMode themeMode = themeContext.themeMode();
        ViewGroup decorView = SkinUtil.getDecorView(getWindow());
        // Reskins only when the decor view's tag does not already match the theme, then tags it so
        // later starts with the same theme skip the work.
        if (SkinUtil.shouldUpdateSkin(decorView, themeMode)) {
            updateSkins(themeMode);
            SkinUtil.setTagOnView(decorView, themeMode);
        }
    }

    /**
     * 1. 启动动画
     * 2. 动画结束后显示Dialog
     */
    public void showGuessing() {
        // The start is recorded before the animation runs, so a stopGuessing during the button
        // animation already measures from here.
        startGuessingTime = System.currentTimeMillis();
        // The listener is built once and reused; the scale and rotate animations it loads lazily
        // persist across rounds.
        if (startAnimatorListener == null) {
            startAnimatorListener = new Animator.AnimatorListener() {

                private Animation scaleAnimation;
                private Animation rotateAnimation;

                @Override
                public void onAnimationStart(Animator animation) {
                    guessing = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The dialog is shown only after the button animation ends; the container is
                    // made visible here because a previous dismissal left it INVISIBLE.
                    show();
                    dialogContainer.clearAnimation();
                    dialogContainer.setVisibility(View.VISIBLE);
                    if (scaleAnimation == null) {
                        scaleAnimation = AnimationUtils.loadAnimation(GuessDialog.this.getContext(), R.anim.scale);
                    }
                    if (rotateAnimation == null) {
                        rotateAnimation =
                                AnimationUtils.loadAnimation(GuessDialog.this.getContext(), R.anim.guess_rotate);
                    }
                    guessingView.startAnimation(scaleAnimation);
                    circle.startAnimation(rotateAnimation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            };
        }
        guessButton.startAnimation(startAnimatorListener);
    }

    public void stopGuessing(boolean forceStop) {
        if (startGuessingTime == 0) {
            // 还没开始 guessing
            return;
        }
        this.forceStop = forceStop;
        // Cancels a dismiss posted by an earlier early stop, so repeated calls leave at most one
        // pending.
        if (handler != null) {
            handler.removeCallbacks(delayedDismiss);
        }
        long delta = System.currentTimeMillis() - startGuessingTime;
        // Example: a stop 500 ms after the start posts a dismiss 1500 ms later, while a stop at
        // 2500 ms or any forced stop dismisses at once.
        if (forceStop || delta >= MIN_GUESSING_TIME) {
            dismissGuessDialog();
        } else {
            if (delayedDismiss == null) {
                // The no-argument Handler binds to the calling thread's looper, so the first early
                // stop must come from a thread that has one, such as the UI thread.
                handler = new Handler();
                delayedDismiss = new Runnable() {
                    @Override
                    public void run() {
                        dismissGuessDialog();
                    }
                };
            }
            handler.postDelayed(delayedDismiss, MIN_GUESSING_TIME - delta);
        }
    }

    private void dismissGuessDialog() {
        // The scale-out animation and its listeners are built on first use and reused by each
        // later dismissal.
        if (scaleOutAnimation == null) {
            scaleOutAnimation = AnimationUtils.loadAnimation(GuessDialog.this.getContext(), R.anim.scale_out);
            scaleOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                private Animator.AnimatorListener endAnimatorListener;

                @Override
                public void onAnimationStart(Animation animation) {
                    if (endAnimatorListener == null) {
                        endAnimatorListener = new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                dismiss();
                                // Reset so a stopGuessing call before the next showGuessing
                                // returns early, and a dismiss that a later stop posted meanwhile
                                // is dropped.
                                startGuessingTime = 0;
                                if (handler != null) {
                                    handler.removeCallbacks(delayedDismiss);
                                }
                                // A forced stop leaves the list as it is; otherwise the list is
                                // refreshed and moved back to its first position.
                                if (!forceStop) {
                                    listView.notifyDataSetChanged();
                                    listView.setSelection(0);
                                }
                                ActionRecord actionRecord =
                                        ActionRecord.getInstance(prefHelper, getContext());
                                // ActionRecord decides whether the dislike-article tip appears;
                                // the runnable that places it runs 100 ms after the dialog is
                                // dismissed.
                                if (actionRecord.shouldTrigger(R.id.show_dislike_article_prompt, true)) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Picks the third row, or the last one when fewer
                                            // exist, from the wrapped adapter's count: 5 items
                                            // give index 2, 2 items give 1, and 1 or 0 items give
                                            // 0 or -1, so no tip is shown.
                                            int index =
                                                    Math.min(2, ((HeaderViewListAdapter) listView.getAdapter())
                                                            .getWrappedAdapter().getCount() - 1);
                                            if (index > 0) {
                                                View view = listView.getChildAt(index).findViewById(R.id.menu);
                                                int[] location = new int[2];
                                                // The tip sits above the row's menu view: a menu
                                                // whose screen top is 900 with a 120-pixel prompt
                                                // height gives 780.
                                                view.getLocationOnScreen(location);
                                                TipDialog dialog =
                                                        new TipDialog(getContext(),
                                                                R.style.PopupDialog_TipDialogBottomRight);
                                                dialog.show(location[1]
                                                        - getContext().getResources().getDimensionPixelSize(
                                                                R.dimen.dislike_article_prompts_height));
                                            }
                                        }
                                    }, 100);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                        };
                    }
                    // The button reversal starts as the container begins to shrink, so both
                    // animations run together.
                    guessButton.reverseAnimation(endAnimatorListener);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden once the scale-out ends; guessing turns false here, which comes
                    // before the dialog is dismissed if the reversed button animation runs longer.
                    dialogContainer.setVisibility(View.INVISIBLE);
                    guessing = false;
                }
            });
        }
        dialogContainer.startAnimation(scaleOutAnimation);
    }

    public boolean isGuessing() {
        return guessing;
    }

    /**
     * Swaps between day and night drawables for the container background, close icon and circle;
     * called only from onStart when the theme tag differs.
     */
    private void updateSkins(ThemeMode themeMode) {
        SkinUtil.updateViewBackgroundColor(dialogContainer, R.drawable.guess_bg, R.drawable.guess_bg_night, themeMode);
        SkinUtil.updateImageResource(close, R.drawable.ic_guess_stop, R.drawable.ic_guess_stop_night, themeMode);
        SkinUtil.updateImageResource(circle, R.drawable.guess_circle, R.drawable.guess_circle_night, themeMode);
    }
}
