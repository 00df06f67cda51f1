/*
 * Shows a tip bubble whose content, arrow position, arrow gravity and margins come from the
 * TipDialog attributes of the dialog's theme. The arrow image is built in code and placed above or
 * below the content depending on tipOnTop. The close button sits at the opposite edge. Callers
 * position the bubble vertically with show(View) or show(int).
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;

public class TipDialog extends Dialog {
	
	private ImageView triangle; 

	public TipDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater
				.from(getContext());

		LinearLayout container = (LinearLayout) inflater.inflate(R.layout.tip_dialog, null);
		// Attributes are read from the theme given to the constructor, not from a layout.
		TypedArray attr = getContext().getTheme().obtainStyledAttributes(R.styleable.TipDialog);
		boolean tipOnTop = attr.getBoolean(R.styleable.TipDialog_tipOnTop, false);

		TextView contentText = (TextView) container.findViewById(R.id.tip_content);
		contentText.setText(attr.getResourceId(R.styleable.TipDialog_content, 0));
		
		triangle = new ImageView(getContext());
		triangle.setImageResource(tipOnTop ? R.drawable.tip_dialog_triangle_top : R.drawable.tip_dialog_triangle_down);
		
		ImageView closeBtn = (ImageView) container.findViewById(R.id.close_btn);
		// The close button image and gravity are flipped relative to the arrow, so with tipOnTop
		// the button sits at the bottom.
		closeBtn.setImageResource(tipOnTop ? R.drawable.tip_close_bottom_btn : R.drawable.tip_close_top_btn);
		LinearLayout.LayoutParams closeLayoutParams = (LinearLayout.LayoutParams) closeBtn.getLayoutParams();
		closeLayoutParams.gravity = tipOnTop ? Gravity.BOTTOM : Gravity.TOP;
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dismiss();
			}
		});
		closeBtn.setLayoutParams(closeLayoutParams);

		// With tipOnTop the arrow becomes the first child; otherwise it is inserted at index 1,
		// after the first child of the inflated layout.
		container.addView(triangle , tipOnTop ? 0 : 1);
		
		// The layout params are read after addView because the view has none until it is added;
		// LinearLayout then supplies LinearLayout.LayoutParams, so the cast holds.
		LinearLayout.LayoutParams triangleParams = (LinearLayout.LayoutParams) triangle.getLayoutParams();
        triangleParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        triangleParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The arrow gravity defaults to CENTER when the theme does not set android:gravity.
        triangleParams.gravity = attr.getInt(R.styleable.TipDialog_android_gravity, Gravity.CENTER);
        triangleParams.rightMargin = attr.getDimensionPixelSize(R.styleable.TipDialog_tipMarginRight, 0);
        triangleParams.leftMargin = attr.getDimensionPixelSize(R.styleable.TipDialog_tipMarginLeft, 0);
        triangle.setLayoutParams(triangleParams);

        setContentView(container);
        
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window
                .getAttributes();
        // The window takes the arrow's gravity, so the whole bubble is aligned on the same side as
        // its arrow.
        windowParams.gravity = triangleParams.gravity;
        windowParams.width = attr.getInt(R.styleable.TipDialog_android_layout_width, LinearLayout.LayoutParams.MATCH_PARENT);
        // Recycled only after the last attribute read.
        attr.recycle();
	}
	
	public void show(View view) {
		int[] location = new int[2];  
		view.getLocationOnScreen(location);  
		// Only the view's on-screen y is used; the horizontal placement comes from the window
		// gravity set in onCreate.
		show(location[1]);
	}

	public void show(int y) {
		Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // The offset is written before show() so the window is laid out at this y when it appears.
        windowParams.y = y;
        show();
	}
	
}
