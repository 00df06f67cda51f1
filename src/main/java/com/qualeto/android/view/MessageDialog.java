/*
 * Themed message dialog with either a horizontal OK/cancel row or a vertical button layout, plus
 * builders that create and show configured instances. The constructor stores the message and the
 * optional button text resources, and onCreate lays them out. Every button click reports its view
 * id to the subclass's onClick(int) and then dismisses the dialog. ConfirmDialogBuilder wires its
 * confirm button to onConfirm. VerticalButtonLayoutDialog passes no OK/cancel texts, so the
 * horizontal row is hidden and up to three stub buttons are filled in instead.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.Constants;

public abstract class MessageDialog extends Dialog implements View.OnClickListener {

    protected static final int OK_BUTTON_ID = R.id.ok;
    protected static final int CANCEL_BUTTON_ID = R.id.cancel;
    private String message;
    private Integer okBtnTextResId;
    private Integer cancelBtnTextResId;
    private Button okBtn;
    private Button cancelBtn;

    public MessageDialog(Context context, String message, Integer okBtnTextResId, Integer cancelBtnTextResId,
            boolean canceledOnTouchOutside) {
        // Only ThemeMode.DAY gets the day style and any other mode uses the night style; the
        // context must implement ThemeContext.
        super(context, ((ThemeContext) context).themeMode() == ThemeMode.DAY ? R.style.MessageDialog
                : R.style.MessageDialogNight);
        this.message = message;
        this.okBtnTextResId = okBtnTextResId;
        this.cancelBtnTextResId = cancelBtnTextResId;
        setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_dialog);
        TextView messageView = (TextView) findViewById(R.id.message);
        messageView.setText(message);
        // Single-line messages are centered
        if (!message.contains("\n")) {
            messageView.setGravity(Gravity.CENTER);
        }

        View verticalLine = findViewById(R.id.vertical_line);
        findViewById(R.id.horizontal_line);
        // With no OK or cancel text the horizontal button row is removed and the vertical layout
        // stays; with at least one, the vertical layout is removed instead.
        if (okBtnTextResId == null && cancelBtnTextResId == null) {
            findViewById(R.id.ok_or_cancel_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.vertical_buttons_layout).setVisibility(View.GONE);
            // The divider between the two buttons is kept only when both buttons are shown.
            if (okBtnTextResId == null || cancelBtnTextResId == null) {
                verticalLine.setVisibility(View.GONE);
            }

            okBtn = (Button) findViewById(OK_BUTTON_ID);
            if (okBtnTextResId != null) {
                // Each visible button routes to onClick(View) below; a button without text is
                // removed rather than left blank.
                okBtn.setOnClickListener(this);
                okBtn.setText(okBtnTextResId);
            } else {
                okBtn.setVisibility(View.GONE);
            }

            cancelBtn = (Button) findViewById(CANCEL_BUTTON_ID);
            if (cancelBtnTextResId != null) {
                cancelBtn.setOnClickListener(this);
                cancelBtn.setText(cancelBtnTextResId);
            } else {
                cancelBtn.setVisibility(View.GONE);
            }
        }

        WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
        // Width is a fraction of the display width: with a ratio r on a 1080-pixel-wide screen it
        // becomes (int)(1080 * r) pixels.
        layoutparams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * Constants.DIALOG_WIDTH_RATIO);
    }

    @Override
    public void onClick(View v) {
        // The subclass handler runs first, and then the dialog always closes, whichever button was
        // pressed.
        onClick(v.getId());
        dismiss();
    }

    protected abstract void onClick(int okOrCancel);

    /**
     * Each show call builds and shows a new dialog, so a builder can be reused.
     */
    public static abstract class Builder {

        protected Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public void show() {
            build().show();
        }

        protected abstract MessageDialog build();
    }

    public static abstract class ConfirmDialogBuilder extends Builder {

        private String message;

        public ConfirmDialogBuilder(Context context, int messageResId) {
            super(context);
            this.message = context.getString(messageResId);
        }

        public ConfirmDialogBuilder(Context context, String message) {
            super(context);
            this.message = message;
        }

        @Override
        protected MessageDialog build() {
            // Confirm and cancel texts are fixed and a touch outside cancels; only the OK id
            // reaches onConfirm, so cancel just closes the dialog.
            return new MessageDialog(context, message, R.string.confirm, R.string.cancel, true) {

                @Override
                protected void onClick(int okOrCancel) {
                    if (okOrCancel == OK_BUTTON_ID) {
                        onConfirm();
                    }
                };
            };
        }

        protected abstract void onConfirm();
    }

    public static abstract class VerticalButtonLayoutDialog extends Builder {

        protected static final int BUTTON_STUB_1_ID = R.id.button_stub_1;
        protected static final int BUTTON_STUB_2_ID = R.id.button_stub_2;
        protected static final int BUTTON_STUB_3_ID = R.id.button_stub_3;

        private String message;
        private Integer button1TextResId;
        private Integer button2TextResId;
        private Integer cancelBtnTextResId;

        public VerticalButtonLayoutDialog(Context context, int messageResId, Integer button1TextResId,
                Integer button2TextResId, Integer cancelBtnTextResId) {
            super(context);
            this.message = context.getString(messageResId);
            this.button1TextResId = button1TextResId;
            this.button2TextResId = button2TextResId;
            this.cancelBtnTextResId = cancelBtnTextResId;
        }

        @Override
        protected MessageDialog build() {
            // Null OK and cancel texts make the base onCreate hide the horizontal row, keeping the
            // vertical layout whose stubs are inflated below.
            MessageDialog dialog = new MessageDialog(context, message, null, null, false) {

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    // A stub is inflated only when its text is given, so absent buttons never
                    // appear.
                    if (button1TextResId != null) {
                        initStubButton(BUTTON_STUB_1_ID, button1TextResId);
                    }
                    if (button2TextResId != null) {
                        initStubButton(BUTTON_STUB_2_ID, button2TextResId);
                    }
                    if (cancelBtnTextResId != null) {
                        initStubButton(BUTTON_STUB_3_ID, cancelBtnTextResId);
                    }
                }

                private void initStubButton(int btnResId, int textResId) {
                    ViewStub stub = (ViewStub) findViewById(btnResId);
                    View view = stub.inflate();
                    TextView btn = (TextView) view.findViewById(R.id.button);
                    btn.setText(textResId);
                    // The listener is set on the inflated view rather than on its inner text, so
                    // the id passed on is that view's id.
                    view.setOnClickListener(this);
                }

                @Override
                protected void onClick(int id) {
                    // Ids are compared with the stub ids; any other id, including the third
                    // stub's, triggers nothing besides the dismiss in onClick(View).
                    if (id == BUTTON_STUB_1_ID) {
                        onClickButton1();
                    } else if (id == BUTTON_STUB_2_ID) {
                        onClickButton2();
                    }
                };
            };
            // Not cancelable, so the back key does nothing and only a button closes the dialog;
            // the constructor already turned off closing on an outside touch.
            dialog.setCancelable(false);
            return dialog;
        }

        protected abstract void onClickButton1();

        /**
         * Optional hook; by default the second button only closes the dialog.
         */
        protected void onClickButton2() {
        };
    }
}
