/*
 * Switches views between day and night looks, either by picking one of two resource ids or by
 * laying a dark overlay over a whole activity. Views remember the mode last applied through a tag
 * under R.id.skin_tag. shouldUpdateSkin reads that tag and setTagOnView writes it, so repeated
 * calls for the same mode do nothing. The per-view helpers carry no state and simply branch on
 * ThemeMode.isDayMode().
 */
package com.qualeto.android.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;

public class SkinUtil {



    /**
     * An untagged view is taken to already be in day mode. Untagged + DAY gives false, untagged +
     * NIGHT gives true, tagged NIGHT + NIGHT gives false, and tagged NIGHT + DAY gives true.
     */
    public static boolean shouldUpdateSkin(View view, ThemeMode themeMode) {
        Object tag = view.getTag(R.id.skin_tag);
        return !(themeMode==ThemeMode.DAY && tag == null) && themeMode!= tag;
    }

    /**
     * Must be called after a mode is applied, or shouldUpdateSkin keeps reporting the view as
     * needing an update.
     */
    public static void setTagOnView(View view, ThemeMode themeMode) {
        view.setTag(R.id.skin_tag,themeMode);
    }
    
    /**
     * Adds a full-screen dark view on top of the window's content for night mode and removes it
     * for day mode. The tag check keeps repeated night calls from stacking several overlays.
     */
    public static void coverTranslucentEffect(Activity activity, ThemeMode themeMode){
        ViewGroup decorView = getDecorView(activity.getWindow());
        
        if(shouldUpdateSkin(decorView, themeMode)){
            
            if(themeMode == ThemeMode.NIGHT){
                View view = new View(activity);
                ViewGroup.LayoutParams params =new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(params);
                view.setId(R.id.translucent_view);
                // Alpha 153 of 255 is about 60% opaque black, dimming everything underneath while
                // still showing it.
                view.setBackgroundColor(Color.argb(153,0,0,0));
                decorView.addView(view);
            }else{
                // Finds the overlay by the id given to it when it was added in night mode.
                View view = decorView.findViewById(R.id.translucent_view);
                decorView.removeView(view);
                
            }
            
            // The tag is written only after the overlay change, so the next call compares against
            // the state actually shown.
            setTagOnView(decorView, themeMode);
        }
       
    }
    
    /**
     * The cast relies on the window's decor view being a ViewGroup, which coverTranslucentEffect
     * needs in order to add and remove children.
     */
    public static ViewGroup getDecorView(Window window){
        return (ViewGroup)window.getDecorView();
    }


    public static void updateViewBackgroundResource(View v, int resId) {
        int paddingLeft = v.getPaddingLeft();
        int paddingTop = v.getPaddingTop();
        int paddingRight = v.getPaddingRight();
        int paddingBottom = v.getPaddingBottom();
        // setting the background resource may reset the padding, so restore it
        v.setBackgroundResource(resId);
        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Both branches go through the single-resource overload, so padding is kept whichever mode is
     * chosen.
     */
    public static void updateViewBackgroundResource(View view,
                                                    int dayModeResId,
                                                    int nightModeResId,
                                                    ThemeMode themeMode) {
        if (themeMode.isDayMode()) {
            updateViewBackgroundResource(view, dayModeResId);
        }
        else {
            updateViewBackgroundResource(view, nightModeResId);
        }

    }

    public static void updateImageResource(ImageView imageView,
                                           int dayModeResId,
                                           int nightModeResId,
                                           ThemeMode themeMode) {
        if (themeMode.isDayMode()) {
            imageView.setImageResource(dayModeResId);
        }
        else {
            imageView.setImageResource(nightModeResId);
        }

    }

    /**
     * The colour resource id is resolved to an actual colour value through the view's own
     * resources before it is applied.
     */
    public static void updateTextColor(TextView textView, int colorResId) {
        textView.setTextColor(textView.getResources().getColor(colorResId));
    }

    public static void updateTextColor(TextView textView,
                                       int dayModeTextColorAndLinkColorResId,
                                       int nightModeTextColorAndLinkColorResId,
                                       ThemeMode themeMode) {
        if (themeMode.isDayMode()) {
            updateTextColor(textView, dayModeTextColorAndLinkColorResId);
        }
        else {
            updateTextColor(textView, nightModeTextColorAndLinkColorResId);
        }
    }

    public static void updateHintTextColor(TextView textView, int colorResId) {
        textView.setHintTextColor(textView.getResources().getColor(colorResId));
    }

    public static void updateHintTextColor(TextView textView,
                                           int dayModeTextColorAndLinkColorResId,
                                           int nightModeTextColorAndLinkColorResId,
                                           ThemeMode themeMode) {
        if (themeMode.isDayMode()) {
            updateHintTextColor(textView, dayModeTextColorAndLinkColorResId);
        }
        else {
            updateHintTextColor(textView, nightModeTextColorAndLinkColorResId);
        }
    }

    /**
     * Unlike updateViewBackgroundResource, this calls setBackgroundResource directly and does not
     * save or restore padding.
     */
    public static void updateViewBackgroundColor(View view,
                                                 int dayModeBgColorResId,
                                                 int nightModeBgColorResId,
                                                 ThemeMode themeMode) {
        if (themeMode.isDayMode()) {
            view.setBackgroundResource(dayModeBgColorResId);
        }
        else {
            view.setBackgroundResource(nightModeBgColorResId);
        }

    }

    /**
     * Each side takes a drawable resource id, and 0 leaves that side without a drawable.
     */
    public static void updateCompoundDrawablesWithIntrinsicBounds(TextView textView,
                                                                  int dayModeLeft,
                                                                  int nightModeLeft,
                                                                  int dayModeTop,
                                                                  int nightModeTop,
                                                                  int dayModeRight,
                                                                  int nightModeRight,
                                                                  int dayModeBottom,
                                                                  int nightModeBottom,
                                                                  ThemeMode themeMode) {
        if (themeMode.isDayMode()) {
            textView.setCompoundDrawablesWithIntrinsicBounds(dayModeLeft,
                    dayModeTop,
                    dayModeRight,
                    dayModeBottom);
        }
        else {
            textView.setCompoundDrawablesWithIntrinsicBounds(nightModeLeft,
                    nightModeTop,
                    nightModeRight,
                    nightModeBottom);
        }
    }
}
