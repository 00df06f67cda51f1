/*
 * Loads remote images into ImageViews through AQuery. A theme-dependent default bitmap shows while
 * loading and stays if the load fails. Avatars are given by name and turned into a URL with a size
 * letter, while other images take a full URL. Round and rounded-corner variants are drawn by
 * masking the downloaded bitmap with a shape through a shared Paint in SRC_IN mode, and the
 * results are kept per URL. Default bitmaps are decoded once per resource id, and the constructor
 * sets AQuery's class-wide network and cache limits.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class ImageLoader {

    public static final int BIGGEST_THUMBNAIL_WIDTH = 640;

    private static final String AVATAR_URL_PREFIX = "http://static.example/profile_images/";

    private AQuery aq;
    /**
     * Both shape caches are keyed by URL, created in the first successful callback, and have no
     * entries removed in this class.
     */
    private Map<String, Bitmap> roundImagesCache;
    private Map<String, Bitmap> roundCornerImagesCache;

    /**
     * Decoded default bitmaps keyed by drawable resource id.
     */
    private SparseArray<Bitmap> defaultImagesCache;

    /**
     * One Paint is reused for every shape drawing; getPaint resets its transfer mode on each call.
     */
    private Paint paint;
    private PorterDuffXfermode mode;

    @Inject
    public ImageLoader(AQuery aq) {
        this.aq = aq;

        // These are static AQuery settings, so they apply to all AQuery loading in the process,
        // not only to this object.
        AjaxCallback.setNetworkLimit(3);
        BitmapAjaxCallback.setIconCacheLimit(50);
        BitmapAjaxCallback.setCacheLimit(320);
        BitmapAjaxCallback.setPixelLimit(640 * 640);
        BitmapAjaxCallback.setMaxPixelLimit(131072000);
        defaultImagesCache = new SparseArray<Bitmap>();
        // SRC_IN keeps source pixels only where the destination is already drawn, which turns the
        // shape drawn first into a mask.
        mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    public void displayAvatar(String imageName, ImageView iv, boolean bigAvatar) {
        int defaultIconResId;
        // The day or night default icon is chosen from the theme of the view's context.
        if (isDayMode(iv)) {
            defaultIconResId = R.drawable.default_user_avatar;
        } else {
            defaultIconResId = R.drawable.default_user_avatar_night;
        }
        // A null name shows the default icon at once, with no request made.
        if (imageName == null) {
            iv.setImageResource(defaultIconResId);
        } else {
            String url = getAvatarUrl(imageName, bigAvatar);
            load(url, iv, null, defaultIconResId);
        }
    }

    public void displayAvatar(String imageName, ImageView iv) {
        displayAvatar(imageName, iv, false);
    }

    /**
     * A null name gives a null URL, which displayRoundAvatarByUrl turns into the default icon.
     */
    public void displayRoundAvatarByName(String imageName, ImageView iv, boolean bigAvatar) {
        String url = getAvatarUrl(imageName, bigAvatar);
        displayRoundAvatarByUrl(url, iv);
    }

    public void displayRoundAvatarByUrl(String imageUrl, ImageView iv) {
        int defaultIconResId;
        if (isDayMode(iv)) {
            defaultIconResId = R.drawable.default_round_avatar;
        } else {
            defaultIconResId = R.drawable.default_round_avatar_night;
        }
        if (imageUrl == null) {
            iv.setImageResource(defaultIconResId);
        } else {
            createRoundImage(imageUrl, iv, defaultIconResId);
        }
    }

    public void displayRoundAvatarByName(String imageName, ImageView iv) {
        displayRoundAvatarByName(imageName, iv, false);
    }

    /**
     * The URL is the prefix, then "b" for big or "m" otherwise, then the name; for example, name
     * x.jpg with bigAvatar false ends in "mx.jpg".
     */
    private String getAvatarUrl(String imageName, boolean bigAvatar) {
        String url;
        if (imageName == null) {
            url = null;
        } else {
            StringBuilder sb = new StringBuilder(100);
            sb.append(AVATAR_URL_PREFIX);
            sb.append(bigAvatar ? "b" : "m");
            sb.append(imageName);
            url = sb.toString();
        }
        return url;
    }

    public void displayItemImage(String imageUrl, ImageView iv) {
        int defaultIconResId;
        if (isDayMode(iv)) {
            defaultIconResId = R.drawable.default_item_picture;
        } else {
            defaultIconResId = R.drawable.default_item_picture_night;
        }
        // No progress bar is used for item images.
        displayImage(imageUrl, iv, null, defaultIconResId);
    }

    /**
     * With defaultIconResId 0, getDefaultImage returns null, so load uses no placeholder bitmap.
     */
    public void displayImage(String imageUrl, ImageView iv, ProgressBar pbar, int defaultIconResId) {
        if (imageUrl == null) {
            iv.setImageResource(defaultIconResId);
        } else {
            load(imageUrl, iv, pbar, defaultIconResId);
        }
    }

    public void displayRoundCornerAvatar(String imageName, ImageView iv) {
        int defaultFlagId;
        if (isDayMode(iv)) {
            defaultFlagId = R.drawable.default_round_corner_avatar;
        } else {
            defaultFlagId = R.drawable.default_round_corner_avatar_night;
        }
        if (imageName == null) {
            iv.setImageResource(defaultFlagId);
        } else {
            // Round-corner avatars always use the normal-size URL.
            String url = getAvatarUrl(imageName, false);
            createRoundCornerImage(url, iv, defaultFlagId);
        }
    }

    public void displayRoundCornerImage(String imageUrl, ImageView iv) {
        int defaultFlagId;
        if (isDayMode(iv)) {
            defaultFlagId = R.drawable.default_round_corner_img;
        } else {
            defaultFlagId = R.drawable.default_round_corner_img_night;
        }
        if (imageUrl == null) {
            iv.setImageResource(defaultFlagId);
        } else {
            createRoundCornerImage(imageUrl, iv, defaultFlagId);
        }
    }

    public Bitmap displayRoundImage(Bitmap src, ImageView iv) {
        // The shorter side sets the diameter and the source is drawn from its top-left corner, so
        // a non-square image keeps only its top-left square; for example, 200x100 gives a 100 px
        // circle over the left 100x100.
        int diameter = Math.min(src.getWidth(), src.getHeight());
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The circle is drawn with no transfer mode so that it becomes the mask for the SRC_IN
        // draw below.
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, getPaint(null));
        canvas.drawBitmap(src, 0, 0, getPaint(mode));

        iv.setImageBitmap(output);
        return output;
    }

    public Bitmap displayRoundCornerImage(Bitmap src, ImageView iv) {
        // Fixed corner radius of 3 pixels, whatever the image size.
        int radius = 3;
        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        RectF rect = new RectF(0, 0, src.getWidth(), src.getHeight());
        canvas.drawRoundRect(rect, radius, radius, getPaint(null));
        canvas.drawBitmap(src, 0, 0, getPaint(mode));

        iv.setImageBitmap(output);
        return output;
    }

    private Paint getPaint(Xfermode xfermode) {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(0xff424242);
        }
        // Set on every call, null included, so a plain shape draw never inherits SRC_IN from the
        // previous mask draw.
        paint.setXfermode(xfermode);

        return paint;
    }

    private void createRoundImage(String url, final ImageView iv, int defaultResId) {
        // The preset shows the default while downloading. The override draws only when a bitmap
        // arrived, reusing the cached round result or building and caching a new one.
        BitmapAjaxCallback cb = new BitmapPresetAjaxCallback(getDefaultImage(defaultResId)) {
            @Override
            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                if (bm != null) {
                    if (roundImagesCache == null) {
                        roundImagesCache = new HashMap<String, Bitmap>();
                    }
                    // The callback's iv parameter is used here, and a hit skips redrawing the mask
                    // for a URL seen before.
                    Bitmap tmp = roundImagesCache.get(url);
                    if (tmp != null) {
                        iv.setImageBitmap(tmp);
                    } else {
                        tmp = displayRoundImage(bm, iv);
                        roundImagesCache.put(url, tmp);
                    }
                }
            };
        };
        // Memory and file caching are on, with no target width and no fallback resource.
        aq.id(iv).image(url, true, true, 0, 0, cb);
    }

    private void createRoundCornerImage(String url, final ImageView iv, int defaultResId) {
        BitmapAjaxCallback cb = new BitmapPresetAjaxCallback(getDefaultImage(defaultResId)) {
            @Override
            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                if (bm != null) {
                    if (roundCornerImagesCache == null) {
                        roundCornerImagesCache = new HashMap<String, Bitmap>();
                    }
                    Bitmap tmp = roundCornerImagesCache.get(url);
                    if (tmp != null) {
                        iv.setImageBitmap(tmp);
                    } else {
                        tmp = displayRoundCornerImage(bm, iv);
                        roundCornerImagesCache.put(url, tmp);
                    }
                }
            };
        };
        aq.id(iv).image(url, true, true, 0, 0, cb);
    }

    private void load(String imageUrl, ImageView iv, ProgressBar pbar, int defaultIconResId) {
        // aq.id selects the view that the following progress and image calls act on, so it must
        // come first.
        aq.id(iv);
        if (pbar != null) {
            aq.progress(pbar);
        }
        BitmapAjaxCallback cb = new BitmapPresetAjaxCallback(getDefaultImage(defaultIconResId));
        aq.image(imageUrl, true, true, 0, 0, cb);
    }

    private Bitmap getDefaultImage(int defaultResId) {
        Bitmap defaultImg;
        // Resource id 0 means no default, so null is returned and nothing is cached.
        if (defaultResId == 0) {
            defaultImg = null;
        } else {
            defaultImg = defaultImagesCache.get(defaultResId);
            if (defaultImg == null) {
                // The bitmap is decoded with the resources of AQuery's context.
                Resources res = aq.getContext().getResources();
                defaultImg = BitmapFactory.decodeResource(res, defaultResId);
                defaultImagesCache.put(defaultResId, defaultImg);
            }
        }
        return defaultImg;
    }

    /**
     * @param iv
     * @return true - 日间模式, false - 夜间模式
     */
    private boolean isDayMode(ImageView iv) {
        return ((ThemeContext) iv.getContext()).themeMode().isDayMode();
    }

    /**
     * Presets the given default bitmap and leaves it in place when the download yields no bitmap.
     */
    private static class BitmapPresetAjaxCallback extends BitmapAjaxCallback {
        BitmapPresetAjaxCallback(Bitmap defaultImg) {
            preset(defaultImg);
        }

        @Override
        protected boolean cacheAvailable(Context context) {
            return false;
        }

        @Override
        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
            // reuse preset image when loading fails
            if (bm != null) {
                super.callback(url, iv, bm, status);
            }
        }
    }
}
