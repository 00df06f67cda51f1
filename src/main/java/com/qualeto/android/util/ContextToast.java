package com.qualeto.android.util;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;

/**
 * Shows toasts for the context it is injected into. The static forms take the context from the
 * caller.
 */
public class ContextToast {
    private final Context context;

    @Inject
    public ContextToast(Context context) {
        this.context = context;
    }

    public void show(int resId, int duration) {
        show(context, resId, duration);
    }

    public void show(CharSequence text, int duration) {
        show(context, text, duration);
    }

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
