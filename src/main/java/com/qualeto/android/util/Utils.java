package com.qualeto.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.RemoveArticleItemAnimationEndCallback;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens: starting screens by the names in the uri_*_component strings, login
 * gates, image addresses, texts and times, and small view changes.
 */
public class Utils {
    /**
     * Set by ModuleConfig (static injection); the image and article addresses are read through it
     * from the server_address resource.
     */
    @Inject
    private static Application application;

    private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMG_WIDTH = Pattern.compile("\\bwidth\\s*=\\s*[\"']?(\\d+)[\"']?", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMG_HEIGHT = Pattern.compile("\\bheight\\s*=\\s*[\"']?(\\d+)[\"']?", Pattern.CASE_INSENSITIVE);
    /**
     * The page around an article's text keeps this margin on each side, in CSS pixels.
     */
    private static final int ARTICLE_MARGIN = 10;
    private static final String ANONYMOUS_NAME = "匿名用户";
    private static final String ELLIPSIS = "…";

    public interface Transformer<F, T> {
        T transform(F from);
    }

    // ---- screens -------------------------------------------------------------------------------

    /**
     * An intent for the component that the string uriStrRes names (a class of this package).
     */
    public static Intent createIntent(Context context, int uriStrRes, Bundle extras) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, context.getString(uriStrRes)));
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public static void startActivity(Context context, int uriStrRes, Bundle extras) {
        Intent intent = createIntent(context, uriStrRes, extras);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startActivityForResult(Activity activity, int uriStrRes, Bundle extras, int requestCode) {
        activity.startActivityForResult(createIntent(activity, uriStrRes, extras), requestCode);
    }

    /**
     * The saved state when the screen is recreated, else the extras it was started with.
     */
    public static Bundle getExtras(Bundle savedInstanceState, Activity activity) {
        return savedInstanceState != null ? savedInstanceState : activity.getIntent().getExtras();
    }

    public static Bundle getExtras(Bundle savedInstanceState, Fragment fragment) {
        return savedInstanceState != null ? savedInstanceState : fragment.getArguments();
    }

    /**
     * True when logged in; otherwise opens the sign-up guide and answers false.
     */
    public static boolean verifyLogin(Activity activity, boolean loggedIn) {
        if (!loggedIn) {
            startActivity(activity, R.string.uri_account_creation_component, null);
        }
        return loggedIn;
    }

    /**
     * True when a screen for logged-in users is opened without a login; the sign-up guide opens
     * instead.
     */
    public static boolean shouldBlock(Activity activity, boolean loggedIn) {
        return !verifyLogin(activity, loggedIn);
    }

    /**
     * Opens the sign-up guide, where the user logs in again after the server refused the login.
     */
    public static void reLogin(Context context) {
        if (context != null) {
            startActivity(context, R.string.uri_account_creation_component, null);
        }
    }

    public static boolean isServiceForeground(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return info.foreground;
            }
        }
        return false;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    // ---- images --------------------------------------------------------------------------------

    /**
     * The address of an article's image made smaller by the server; a size of 0 leaves the choice
     * to the server.
     */
    public static String getItemImageUrl(String imageId, ImageOperator operator, String itemId, int width, int height) {
        return imageUrl(imageId, itemId) + "&op=" + operator.name() + "&w=" + width + "&h=" + height;
    }

    /**
     * The addresses of an article's images scaled to the screen width, for the gallery.
     */
    public static ArrayList<String> createGalleryImageUrls(List<String> imageIds, String itemId, int width) {
        ArrayList<String> urls = new ArrayList<String>(imageIds.size());
        for (String imageId : imageIds) {
            urls.add(imageUrl(imageId, itemId) + "&w=" + width);
        }
        return urls;
    }

    private static String imageUrl(String imageId, String itemId) {
        return serverAddress() + "image/" + encode(imageId) + "?itemId=" + encode(itemId);
    }

    public static int getBigThumbnailWidth(int screenWidth) {
        return Math.min(screenWidth, com.qualeto.android.model.helper.ImageLoader.BIGGEST_THUMBNAIL_WIDTH);
    }

    /**
     * Shrinks the images of an article wider than the screen (in CSS pixels, less the margins)
     * to its width, keeping their proportions.
     */
    public static String convertImageSize(String html, DisplayMetrics displayMetrics) {
        if (html == null) {
            return null;
        }
        int maxWidth = (int) (displayMetrics.widthPixels / displayMetrics.density) - 2 * ARTICLE_MARGIN;
        Matcher tags = IMG_TAG.matcher(html);
        StringBuffer converted = new StringBuffer();
        while (tags.find()) {
            String tag = tags.group();
            Matcher width = IMG_WIDTH.matcher(tag);
            if (width.find() && Integer.parseInt(width.group(1)) > maxWidth) {
                int oldWidth = Integer.parseInt(width.group(1));
                tag = tag.substring(0, width.start()) + "width=\"" + maxWidth + "\"" + tag.substring(width.end());
                Matcher height = IMG_HEIGHT.matcher(tag);
                if (height.find()) {
                    long newHeight = (long) Integer.parseInt(height.group(1)) * maxWidth / oldWidth;
                    tag = tag.substring(0, height.start()) + "height=\"" + newHeight + "\"" + tag.substring(height.end());
                }
            }
            tags.appendReplacement(converted, Matcher.quoteReplacement(tag));
        }
        tags.appendTail(converted);
        return converted.toString();
    }

    /**
     * Thumbnails show when images load on the current network (see shouldAutoLoadImage).
     */
    public static ImageDisplayPolicy getLoadThumbnailPolicy(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
        return shouldAutoLoadImage(prefHelper, networkHelper) ? ImageDisplayPolicy.SHOWN : ImageDisplayPolicy.HIDDEN;
    }

    /**
     * Whether images load by themselves under the image load mode setting: always, on Wi-Fi only,
     * or never.
     */
    public static boolean shouldAutoLoadImage(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
        switch (prefHelper.get(ImageLoadMode.class, R.id.image_load_mode, ImageLoadMode.ALL_NETWORK)) {
            case ALL_NETWORK:
                return true;
            case WIFI_ONLY:
                return networkHelper.isWifiConnected();
            default:
                return false;
        }
    }

    /**
     * The largest power of two by which the image of the given bounds can shrink and still cover
     * the asked size.
     */
    public static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * How far the photo at path must turn clockwise to stand upright, from its EXIF orientation.
     */
    public static int getImageExifRotatingDegree(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    // ---- sharing -------------------------------------------------------------------------------

    /**
     * "【title】summary link" in at most maxLength characters: the article's text is cut to fit.
     */
    public static String createShareContent(int maxLength, String content, ArticleInfo articleInfo) {
        String head = "【" + articleInfo.getTitle() + "】";
        String link = " " + serverAddress() + "item/" + encode(articleInfo.getItemId());
        String text = content == null ? "" : Html.fromHtml(content).toString()
                .replace("\uFFFC", "").replaceAll("\\s+", " ").trim();
        int room = maxLength - head.length() - link.length();
        if (text.length() > room) {
            text = room > ELLIPSIS.length() ? text.substring(0, room - ELLIPSIS.length()) + ELLIPSIS : "";
        }
        return head + text + link;
    }

    /**
     * Shares the article through the WeChat app, to a chat (scene 0) or to the moments (scene 1).
     */
    public static void shareToWeixin(Context context, int scene, String appId, ArticleInfo articleInfo, String content,
            String imageId) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName("com.tencent.mm", scene == 0 ? "com.tencent.mm.ui.tools.ShareImgUI"
                : "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, createShareContent(140, content, articleInfo));
        if (isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        } else {
            ContextToast.show(context, context.getString(R.string.no_app_found, "微信"), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Lets the user pick any app to send the article's title and text to.
     */
    public static void startActionSend(Context context, String itemId, String title, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    // ---- texts and times -----------------------------------------------------------------------

    public static Date now() {
        return new Date();
    }

    /**
     * "刚刚", "5分钟前", "3小时前", "昨天 08:30", "06-01 08:30" this year, else "2012-06-01".
     */
    public static String calcDisplayTime(Date time) {
        if (time == null) {
            return "";
        }
        long minutes = (now().getTime() - time.getTime()) / 60000;
        if (minutes < 1) {
            return "刚刚";
        }
        if (minutes < 60) {
            return minutes + "分钟前";
        }
        if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(time);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(time);
        }
        if (then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(time);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(time);
    }

    /**
     * The length of a text as Weibo counts it: a Chinese (non-ASCII) character counts 1, an
     * ASCII character half, rounded up. "ab中" is 2.
     */
    public static int getDisplayLength(String text) {
        if (text == null) {
            return 0;
        }
        int halves = 0;
        for (int i = 0; i < text.length(); i++) {
            halves += text.charAt(i) < 128 ? 1 : 2;
        }
        return (halves + 1) / 2;
    }

    /**
     * The screen name to show; a user without one shows as an anonymous user.
     */
    public static String getDisplayName(String screenName) {
        return screenName == null ? ANONYMOUS_NAME : screenName;
    }

    /**
     * The text after an icon, such as a search box's hint with a magnifier.
     */
    public static CharSequence createIconPrefixSpan(String text, Drawable icon) {
        SpannableStringBuilder builder = new SpannableStringBuilder("  " + text);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        builder.setSpan(new ImageSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static String getMD5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- views ---------------------------------------------------------------------------------

    /**
     * Starts the animation and sets the visibility at once; a view being hidden still shows its
     * animation to the end.
     */
    public static void startAnimation(View view, Animation animation, int visibility) {
        view.startAnimation(animation);
        view.setVisibility(visibility);
    }

    /**
     * Animates an article row out, then tells the callback which row to remove. A row that is not
     * on screen (null) is removed at once.
     */
    public static void startRemoveArticleItemAnimation(View view, Animation animation, int articleItemIndex,
            final RemoveArticleItemAnimationEndCallback callback) {
        callback.articleItemIndex = articleItemIndex;
        if (view == null) {
            callback.onAnimationEnd();
            return;
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.onAnimationEnd();
            }
        });
        view.startAnimation(animation);
    }

    public static void disableOverScroll(View view) {
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Shows a count, or hides the view when there is none.
     */
    public static void setViewNum(TextView view, int num) {
        view.setText(String.valueOf(num));
        setVisibilityByCount(view, num);
    }

    public static void setViewText(TextView view, String text, int visibility) {
        view.setText(text);
        setVisibility(view, visibility);
    }

    public static void setVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static void setVisibilityByCount(View view, int count) {
        setVisibility(view, count > 0 ? View.VISIBLE : View.GONE);
    }

    // ---- values --------------------------------------------------------------------------------

    /**
     * The progress of a task from 0 to 1, as a whole percentage.
     */
    public static int getPercentage(float progress) {
        return (int) (progress * 100);
    }

    public static boolean isComplete(float progress) {
        return progress >= 1;
    }

    public static boolean isBitOn(int flags, int bit) {
        return (flags & bit) == bit;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <F, T> List<T> transformList(List<F> list, Transformer<F, T> transformer) {
        List<T> transformed = new ArrayList<T>(list.size());
        for (F from : list) {
            transformed.add(transformer.transform(from));
        }
        return transformed;
    }

    private static String serverAddress() {
        return application.getString(R.string.server_address);
    }

    /**
     * A null value (a folder without an image, an image without its article) is left empty.
     */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, Constants.UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
