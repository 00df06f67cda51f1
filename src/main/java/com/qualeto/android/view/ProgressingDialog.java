/*
 * Progress dialog with a custom layout and style that a touch outside cannot dismiss, optionally
 * showing a text resource.
 */
package com.qualeto.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.commons.R;

public class ProgressingDialog extends ProgressDialog {

    private int progressingTextRes;

    public ProgressingDialog(Context context) {
        super(context, R.style.ProgressingDialog);
        setCanceledOnTouchOutside(false);
    }

    public ProgressingDialog(Context context, int progressingTextRes) {
        this(context);
        this.progressingTextRes = progressingTextRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progressing_dialog);
        // A resource id of 0 means none was given, so the text view keeps its layout visibility;
        // otherwise it is made visible and shows that text.
        if (progressingTextRes != 0) {
            TextView progressingText = (TextView) findViewById(R.id.progressing_text);
            progressingText.setVisibility(View.VISIBLE);
            progressingText.setText(progressingTextRes);
        }
    }
}
