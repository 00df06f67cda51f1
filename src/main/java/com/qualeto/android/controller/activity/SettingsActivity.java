/*
 * Builds the settings screen, fills each row from saved preferences, and answers taps through
 * public clickOn* methods that take a View, the signature Android needs for onClick handlers named
 * in a layout. Three choice rows share one pattern: a RadioSelectionDialog is built on the first
 * click and kept in a field. It opens at the saved value's ordinal, and on selection it saves the
 * enum and rewrites the row's description from a string array indexed by that ordinal. Ticking
 * night mode saves the theme, recolours every row through updateSkins and drops the cached
 * dialogs. Two inner tasks share the cache-size label: UpdateCacheSizeTask measures the storage
 * directory in the background, while ClearCacheTaskWithProgress cancels that measurement, clears
 * the cache and sets the label to 0KB.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.controller.task.CheckAppUpdateTask;
import com.qualeto.android.controller.task.ClearCacheTask;
import com.qualeto.android.model.domain.FontSize;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.domain.ShakeLoadMode;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.TopBar;

import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

public class SettingsActivity extends FlingGestureRoboActivity {

    /**
     * Class-wide logger used by the nested ClearCacheTaskWithProgress; UpdateCacheSizeTask
     * declares an instance field of the same name, which hides this one inside that class.
     */
    static final Logger logger = new Logger(SettingsActivity.class);

    /**
     * The three dialog fields start null, are filled on the first click of their row, and are set
     * back to null by invalidateDialogs after a theme switch.
     */
    private RadioSelectionDialog<ImageLoadMode> imageLoadModeDialog;
    private RadioSelectionDialog<ShakeLoadMode> shakeSettingDialog;

    private RadioSelectionDialog<FontSize> fontSizeSettingDialog;

    @Inject
    private ContextToast contextToast;

    @Inject
    private TopBar topBar;

    @Inject
    private UserService userService;

    @Inject
    private EventManager eventManager;

    @Inject
    private NetworkHelper networkHelper;

    @Inject
    private ArticlePageFactory articlePageFactory;

    @InjectView(R.id.container)
    private RelativeLayout container;

    @InjectView(R.id.weibo_bindding)
    private TextView weiboBindding;
    @InjectView(R.id.notification_setting)
    private TextView notificationSetting;
    @InjectView(R.id.image_load_mode)
    private TextView imageLoadMode;
    @InjectView(R.id.load_mode_desc)
    private TextView loadModeDesc;
    @InjectView(R.id.layout_image_load_mode)
    private LinearLayout layoutImageLoadMode;
    @InjectView(R.id.shake_mode)
    private TextView shakeMode;
    @InjectView(R.id.shake_mode_desc)
    private TextView shakeModeDesc;
    @InjectView(R.id.layout_shake_mode)
    private LinearLayout layoutShakeMode;

    /**
     * The arrays here and at the shake and font-size resources are indexed by enum ordinal in
     * onCreate, onSelected and the adapters, so each must list its entries in the enum's
     * declaration order and have at least as many entries as the enum has constants.
     */
    @InjectResource(R.array.image_load_modes)
    private String[] imageLoadModes;
    @InjectResource(R.array.shake_load_modes)
    private String[] shakeSettingModes;

    @InjectView(R.id.offline_download)
    private TextView offLineDownload;
    @InjectView(R.id.night_mode)
    private TextView nightMode;
    @InjectView(R.id.night_mode_check_box)
    private CheckBox nightModeCheckBox;
    @InjectView(R.id.layout_night_mode)
    private LinearLayout layoutNightMode;
    @InjectView(R.id.article_font_size)
    private TextView articleFontSizeView;
    @InjectView(R.id.article_font_size_desc)
    private TextView articleFontSizeDesc;
    @InjectResource(R.array.article_font_size)
    private String[] articleFontSize;
    @InjectView(R.id.layout_article_font_size)
    private LinearLayout layoutArticleFontSize;
    @InjectView(R.id.cache_size)
    private TextView cacheSize;
    @InjectView(R.id.cache_size_desc)
    TextView cacheSizeDesc;
    @InjectView(R.id.layout_cache_size)
    private LinearLayout layoutCacheSize;
    @InjectView(R.id.official_weibo)
    private TextView officialWeibo;
    @InjectView(R.id.about_us)
    private TextView aboutUs;

    @InjectView(R.id.feedback)
    private TextView feedback;

    @InjectView(R.id.update_check)
    private TextView updateCheck;

    @InjectView(R.id.app_recommendation)
    private TextView appRecommendation;

    /**
     * ClearCacheTaskWithProgress uses this to reach the main activity and its read-article map.
     */
    @Inject
    ActivityService activityService;

    /**
     * Created in onCreate, so it is already set when a clear-cache click makes
     * ClearCacheTaskWithProgress cancel it.
     */
    UpdateCacheSizeTask updateCacheSizeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        topBar.setTitle(R.string.settings);

        // The binding row is shown only for a logged-in user; GONE also removes the row's space
        // from the layout.
        weiboBindding.setVisibility(userService.isLoggedIn() ? View.VISIBLE : View.GONE);

        // Each description is picked by the saved enum's ordinal, with ALL_NETWORK, CLOSE_SHAKE
        // and NORMAL passed as the defaults; for example, a saved ImageLoadMode with ordinal 2
        // shows imageLoadModes[2].
        loadModeDesc.setText(imageLoadModes[prefHelper.get(ImageLoadMode.class,
                R.id.image_load_mode, ImageLoadMode.ALL_NETWORK).ordinal()]);
        shakeModeDesc.setText(shakeSettingModes[prefHelper.get(ShakeLoadMode.class,
                R.id.shake_setting_mode, ShakeLoadMode.CLOSE_SHAKE).ordinal()]);

        articleFontSizeDesc.setText(articleFontSize[prefHelper.get(FontSize.class,
                R.id.article_font_size, FontSize.NORMAL).ordinal()]);

        // The checkbox state is restored before the listener is attached, so this call cannot
        // trigger onCheckedChanged and re-save or reskin during setup.
        nightModeCheckBox.setChecked(!themeMode.isDayMode());

        nightModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // updateSkins and the SkinUtil calls read the themeMode field, so it must be
                // assigned before them.
                themeMode = isChecked ? ThemeMode.NIGHT : ThemeMode.DAY;
                prefHelper.save(themeMode, R.id.current_theme);
                updateSkins();
                invalidateDialogs();
                articlePageFactory.reset();
            }

        });

        // The flag false starts a measurement only when none is already running; the application
        // context is passed rather than the activity.
        updateCacheSizeTask = new UpdateCacheSizeTask(getApplicationContext());
        updateCacheSizeTask.execute(false);
    }

    /**
     * Each dialog that has been built is dismissed and forgotten. The next click on its row then
     * finds null and builds a new dialog, rather than reopening one built before the theme switch.
     */
    private void invalidateDialogs() {
        if (imageLoadModeDialog != null) {
            imageLoadModeDialog.dismiss();
            imageLoadModeDialog = null;
        }
        if (shakeSettingDialog != null) {
            shakeSettingDialog.dismiss();
            shakeSettingDialog = null;
        }
        if (fontSizeSettingDialog != null) {
            fontSizeSettingDialog.dismiss();
            fontSizeSettingDialog = null;
        }
    }

    @Override
    protected int getNightTheme() {
        // The night style resource for this screen, handed to the base activity through this
        // override.
        return R.style.SettingsActivityNight;
    }

    /**
     * Reapplies day or night text colours, icons and backgrounds to every row. Each SkinUtil call
     * takes a day resource and a night resource and picks one by themeMode. Row backgrounds use
     * the single, up, middle or down rounded-corner variant by the row's place in its group. The
     * two account rows are single. imageLoadMode through cacheSize form one group, and
     * officialWeibo through appRecommendation form another. Moving a row in the layout therefore
     * means changing its variant here.
     */
    private void updateSkins() {
        SkinUtil.coverTranslucentEffect(this, themeMode);
        topBar.updateSkins(themeMode);
        SkinUtil.updateViewBackgroundColor(container, R.color.list_bg_color,
                R.color.list_bg_color_night, themeMode);

        SkinUtil.updateTextColor(weiboBindding, R.color.setting_title, R.color.setting_title_night,
                themeMode);
        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(weiboBindding,
                R.drawable.ic_weibo_binding_settings, R.drawable.ic_weibo_binding_settings_night,
                0, 0, 0, 0, 0, 0, themeMode);
        SkinUtil.updateViewBackgroundResource(weiboBindding, R.drawable.round_corner_item_single_bg,
                R.drawable.round_corner_item_single_bg_night, themeMode);

        SkinUtil.updateTextColor(notificationSetting, R.color.setting_title,
                R.color.setting_title_night, themeMode);
        SkinUtil.updateViewBackgroundResource(notificationSetting,
                R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night,
                themeMode);

        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(notificationSetting,
                R.drawable.ic_notification_settings, R.drawable.ic_notification_settings_night, 0,
                0, 0, 0, 0, 0, themeMode);

        SkinUtil.updateTextColor(imageLoadMode, R.color.setting_title, R.color.setting_title_night,
                themeMode);
        SkinUtil.updateTextColor(loadModeDesc, R.color.setting_attribute,
                R.color.setting_attribute_night, themeMode);
        SkinUtil.updateViewBackgroundResource(loadModeDesc, R.drawable.setting_attribute_text_bg,
                R.drawable.setting_attribute_text_bg_night, themeMode);

        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(imageLoadMode,
                R.drawable.ic_image_load_mode, R.drawable.ic_image_load_mode_night, 0, 0, 0, 0, 0,
                0, themeMode);
        SkinUtil.updateViewBackgroundResource(layoutImageLoadMode,
                R.drawable.round_corner_item_up_bg, R.drawable.round_corner_item_up_bg_night,
                themeMode);

        SkinUtil.updateTextColor(offLineDownload, R.color.setting_title,
                R.color.setting_title_night, themeMode);
        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(offLineDownload,
                R.drawable.ic_offline_download, R.drawable.ic_offline_download_night, 0, 0, 0, 0, 0,
                0, themeMode);
        SkinUtil.updateViewBackgroundResource(offLineDownload,
                R.drawable.round_corner_item_middle_bg, R.drawable.round_corner_item_middle_bg_night,
                themeMode);

        SkinUtil.updateTextColor(nightMode, R.color.setting_title, R.color.setting_title_night,
                themeMode);
        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(nightMode, R.drawable.ic_night_mode,
                R.drawable.ic_night_mode_night, 0, 0, 0, 0, 0, 0, themeMode);
        SkinUtil.updateViewBackgroundResource(layoutNightMode,
                R.drawable.round_corner_item_middle_bg, R.drawable.round_corner_item_middle_bg_night,
                themeMode);
        // The checkbox drawable is chosen here with isDayMode directly instead of through
        // SkinUtil.
        nightModeCheckBox.setButtonDrawable(themeMode.isDayMode() ? R.drawable.setting_check_box
                : R.drawable.setting_check_box_night);

        SkinUtil.updateTextColor(articleFontSizeView, R.color.setting_title,
                R.color.setting_title_night, themeMode);
        SkinUtil.updateTextColor(articleFontSizeDesc, R.color.setting_attribute,
                R.color.setting_attribute_night, themeMode);
        SkinUtil.updateViewBackgroundResource(articleFontSizeDesc,
                R.drawable.setting_attribute_text_bg, R.drawable.setting_attribute_text_bg_night,
                themeMode);

        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(articleFontSizeView,
                R.drawable.ic_article_font_size, R.drawable.ic_article_font_size_night, 0, 0, 0, 0,
                0, 0, themeMode);
        SkinUtil.updateViewBackgroundResource(layoutArticleFontSize,
                R.drawable.round_corner_item_middle_bg, R.drawable.round_corner_item_middle_bg_night,
                themeMode);

        SkinUtil.updateTextColor(shakeMode, R.color.setting_title, R.color.setting_title_night,
                themeMode);
        SkinUtil.updateTextColor(shakeModeDesc, R.color.setting_attribute,
                R.color.setting_attribute_night, themeMode);
        SkinUtil.updateViewBackgroundResource(shakeModeDesc, R.drawable.setting_attribute_text_bg,
                R.drawable.setting_attribute_text_bg_night, themeMode);

        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(shakeMode,
                R.drawable.ic_shake_setting_mode, R.drawable.ic_shake_setting_mode_night, 0, 0, 0,
                0, 0, 0, themeMode);
        SkinUtil.updateViewBackgroundResource(layoutShakeMode,
                R.drawable.round_corner_item_middle_bg, R.drawable.round_corner_item_middle_bg_night,
                themeMode);

        SkinUtil.updateTextColor(cacheSize, R.color.setting_title, R.color.setting_title_night,
                themeMode);
        SkinUtil.updateTextColor(cacheSizeDesc, R.color.setting_attribute,
                R.color.setting_attribute_night, themeMode);
        SkinUtil.updateViewBackgroundResource(cacheSizeDesc, R.drawable.setting_attribute_text_bg,
                R.drawable.setting_attribute_text_bg_night, themeMode);

        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(cacheSize,
                R.drawable.ic_clear_cache, R.drawable.ic_clear_cache_night, 0, 0, 0, 0, 0, 0,
                themeMode);
        SkinUtil.updateViewBackgroundResource(layoutCacheSize,
                R.drawable.round_corner_item_down_bg, R.drawable.round_corner_item_down_bg_night,
                themeMode);

        SkinUtil.updateTextColor(officialWeibo, R.color.setting_title, R.color.setting_title_night,
                themeMode);
        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(officialWeibo,
                R.drawable.ic_official_weibo, R.drawable.ic_official_weibo_night, 0, 0, 0, 0, 0, 0,
                themeMode);
        SkinUtil.updateViewBackgroundResource(officialWeibo, R.drawable.round_corner_item_up_bg,
                R.drawable.round_corner_item_up_bg_night, themeMode);

        SkinUtil.updateTextColor(aboutUs, R.color.setting_title, R.color.setting_title_night,
                themeMode);
        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(aboutUs, R.drawable.ic_about_us,
                R.drawable.ic_about_us_night, 0, 0, 0, 0, 0, 0, themeMode);
        SkinUtil.updateViewBackgroundResource(aboutUs, R.drawable.round_corner_item_middle_bg,
                R.drawable.round_corner_item_middle_bg_night, themeMode);

        SkinUtil.updateTextColor(feedback, R.color.setting_title, R.color.setting_title_night,
                themeMode);
        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(feedback, R.drawable.ic_feedback,
                R.drawable.ic_feedback_night, 0, 0, 0, 0, 0, 0, themeMode);
        SkinUtil.updateViewBackgroundResource(feedback, R.drawable.round_corner_item_middle_bg,
                R.drawable.round_corner_item_middle_bg_night, themeMode);

        SkinUtil.updateTextColor(updateCheck, R.color.setting_title, R.color.setting_title_night,
                themeMode);
        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(updateCheck,
                R.drawable.ic_update_check, R.drawable.ic_update_check_night, 0, 0, 0, 0, 0, 0,
                themeMode);
        SkinUtil.updateViewBackgroundResource(updateCheck, R.drawable.round_corner_item_middle_bg,
                R.drawable.round_corner_item_middle_bg_night, themeMode);

        SkinUtil.updateTextColor(appRecommendation, R.color.setting_title,
                R.color.setting_title_night, themeMode);
        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(appRecommendation,
                R.drawable.ic_app_recommendation, R.drawable.ic_app_recommendation_night, 0, 0, 0,
                0, 0, 0, themeMode);
        SkinUtil.updateViewBackgroundResource(appRecommendation,
                R.drawable.round_corner_item_down_bg, R.drawable.round_corner_item_down_bg_night,
                themeMode);

    }

    /**
     * Later clicks reuse the dialog built on the first click. show gets the saved mode's ordinal,
     * the same index the description uses, looked up fresh on every click.
     */
    public void clickOnShowImageLoadModeDialog(View view) {
        if (imageLoadModeDialog == null) {
            imageLoadModeDialog = new RadioSelectionDialog<ImageLoadMode>(this,
                    getString(R.string.image_load_mode), new RadioSelectionDialog.EnumConverter<ImageLoadMode>(
                            ImageLoadMode.class), eventManager) {

                @Override
                protected void onSelected(ImageLoadMode imageLoadMode) {
                    // The choice is saved first, then the label follows the ordinal-index rule;
                    // for example, the constant with ordinal 0 shows imageLoadModes[0].
                    prefHelper.save(imageLoadMode, R.id.image_load_mode);
                    loadModeDesc.setText(imageLoadModes[imageLoadMode.ordinal()]);
                }

                @Override
                protected RadioSelectionDialogAdapter<ImageLoadMode> getAdapter() {
                    return new RadioSelectionDialogAdapter<ImageLoadMode>(getContext(),
                            imageLoadModes);
                }
            };
        }

        imageLoadModeDialog.show(prefHelper.get(ImageLoadMode.class, R.id.image_load_mode,
                ImageLoadMode.ALL_NETWORK).ordinal());
    }

    /**
     * There are three outcomes. With no network, a toast is shown and nothing opens. With a
     * network but no Wi-Fi, and the download service not in the foreground, a confirmation comes
     * before the screen opens. Otherwise it opens directly, for example on mobile data while the
     * service is already running.
     */
    public void clickOnOfflineDownload(View view) {
        if (!networkHelper.isConnected()) {
            contextToast.show(R.string.network_error, 0);
            return;
        }
        // The service is matched by its fully qualified class name as a string, so renaming or
        // moving that class without updating this string stops the check recognising it.
        boolean isOfflineDownloadRunning = Utils.isServiceForeground(getApplicationContext(),
                "com.qualeto.android.service.OfflineDownloadService");
        if (!networkHelper.isWifiConnected() && !isOfflineDownloadRunning) {
            new MessageDialog.ConfirmDialogBuilder(this, R.string.offline_download_on_not_wifi_tip) {

                @Override
                protected void onConfirm() {
                    startActivity(new Intent(SettingsActivity.this, OfflineDownloadActivity.class));
                }
            }.show();
        } else {
            startActivity(new Intent(this, OfflineDownloadActivity.class));
        }
    }

    /**
     * Same lazy-build pattern as the image-mode dialog, saving under R.id.shake_setting_mode, the
     * key onCreate reads, with CLOSE_SHAKE as the default.
     */
    public void clickOnShowShakeSettingDialog(View view) {
        if (shakeSettingDialog == null) {
            shakeSettingDialog = new RadioSelectionDialog<ShakeLoadMode>(this,
                    getString(R.string.shake_guess), new RadioSelectionDialog.EnumConverter<ShakeLoadMode>(
                            ShakeLoadMode.class), eventManager) {

                @Override
                protected void onSelected(ShakeLoadMode shakeSettingMode) {
                    prefHelper.save(shakeSettingMode, R.id.shake_setting_mode);
                    shakeModeDesc.setText(shakeSettingModes[shakeSettingMode.ordinal()]);
                }

                @Override
                protected RadioSelectionDialogAdapter<ShakeLoadMode> getAdapter() {
                    return new RadioSelectionDialogAdapter<ShakeLoadMode>(
                            shakeSettingDialog.getContext(), shakeSettingModes);
                }
            };
        }

        shakeSettingDialog.show(prefHelper.get(ShakeLoadMode.class, R.id.shake_setting_mode,
                ShakeLoadMode.CLOSE_SHAKE).ordinal());
    }

    /**
     * Same pattern again, except that the adapter overrides getView so each option is drawn at the
     * size it stands for.
     */
    public void clickOnShowFontSizeSettingDialog(View view) {
        if (fontSizeSettingDialog == null) {
            fontSizeSettingDialog = new RadioSelectionDialog<FontSize>(this,
                    getString(R.string.article_font_size), new RadioSelectionDialog.EnumConverter<FontSize>(
                            FontSize.class), eventManager) {

                @Override
                protected void onSelected(FontSize fontSize) {
                    prefHelper.save(fontSize, R.id.article_font_size);
                    articleFontSizeDesc.setText(articleFontSize[fontSize.ordinal()]);
                }

                @Override
                protected RadioSelectionDialogAdapter<FontSize> getAdapter() {
                    return new RadioSelectionDialogAdapter<FontSize>(
                            fontSizeSettingDialog.getContext(), articleFontSize) {

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // The cast relies on the base adapter returning a RadioButton. Row
                            // position maps to FontSize.values()[position], so row 0 is drawn at
                            // the first constant's fontSize(), and the articleFontSize labels must
                            // follow the same order.
                            RadioButton rb = (RadioButton) super.getView(position, convertView,
                                    parent);
                            rb.setTextSize(FontSize.values()[position].fontSize());
                            return rb;
                        }
                    };
                }
            };
        }
        fontSizeSettingDialog.show(prefHelper.get(FontSize.class, R.id.article_font_size,
                FontSize.NORMAL).ordinal());
    }

    /**
     * Clearing starts only after the user confirms; cancelling the dialog leaves the cache and the
     * label untouched.
     */
    public void clickOnClearCache(View view) {
        new MessageDialog.ConfirmDialogBuilder(this, R.string.clear_cache_msg) {

            @Override
            protected void onConfirm() {
                new ClearCacheTaskWithProgress(SettingsActivity.this).execute();
            }
        }.show();
    }

    public void clickOnOfficialWeibo(View view) {
        // Opens the official account page inside WebViewActivity, with its title taken from a
        // string resource.
        WebViewActivity.startFrom(this, "http://weibo.cn/example_official",
                getString(R.string.sina_weibo));
    }

    public void clickOnAboutUs(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void clickOnSendFeedback(View view) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void clickOnWeiboBinddingSettings(View view) {
        startActivity(new Intent(this, WeiboBindingActivity.class));
    }

    public void clickOnNotificationSettings(View view) {
        startActivity(new Intent(this, NotificationSettingActivity.class));
    }

    public void clickOnAppRecommendation(View view) {
        startActivity(new Intent(this, RecommendedAppsActivity.class));
    }

    public void clickOnUpdateCheck(View view) {
        new CheckAppUpdateTask(this).execute();
    }

    /**
     * Measures the storage directory off the UI thread and writes the result to cacheSizeDesc. The
     * processing flag is true from onPreExecute until onFinally, so execute(false) during a run
     * does nothing.
     */
    class UpdateCacheSizeTask extends RoboAsyncTask<Long> {

        private final Logger logger = new Logger(UpdateCacheSizeTask.class);
        private boolean processing;

        protected UpdateCacheSizeTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            processing = true;
        }

        @Override
        public Long call() throws Exception {
            // sizeOfDirectory totals the sizes of all files under the directory, recursively.
            return FileUtils.sizeOfDirectory(FileHelper.getStorageDirectory(context));
        }

        @Override
        protected void onSuccess(Long size) throws Exception {
            // Anything below 1KB is shown as empty
            if (size < 1024) {
                // For example, 512 bytes shows 0KB, while 1024 bytes shows 1 KB and 5,000,000
                // bytes shows 4 MB, because byteCountToDisplaySize divides by 1,048,576 and rounds
                // down. The two branches also format differently: 0KB has no space.
                cacheSizeDesc.setText("0KB");
            } else {
                cacheSizeDesc.setText(FileUtils.byteCountToDisplaySize(size));
            }
        }

        @Override
        protected void onInterrupted(Exception e) {
            // A cancelled or interrupted run only logs, leaving the label with its previous text.
            logger.w("UpdateCacheSizeTask was canceled.");
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after success, failure or interruption, so a later execute(false) can always
            // start again.
            processing = false;
        }

        // When forced, a running update is cancelled and a new one is started
        public void execute(boolean forced) {
            // A forced call cancels the current run and clears the flag at once, without waiting
            // for onFinally, so the check below always starts a new run.
            if (forced) {
                cancel(true);
                processing = false;
            }
            if (!processing) {
                execute();
            }
        }

    }

    /**
     * Wraps ClearCacheTask with a progress dialog. It stops the size measurement first, and after
     * clearing it empties the main activity's read-article IDs.
     */
    class ClearCacheTaskWithProgress extends ClearCacheTask {

        /**
         * Field initializers run after super(context) returns, so the inherited context is already
         * set when this dialog is built.
         */
        private ProgressingDialog progressDialog = new ProgressingDialog(context,
                R.string.progressing_text_clear_cache);

        ClearCacheTaskWithProgress(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            try {
                // Cancelling the measurement keeps a size taken before clearing from replacing the
                // 0KB that onSuccess writes. An UnsupportedOperationException from cancel is
                // swallowed so the dialog and the clearing still go ahead.
                updateCacheSizeTask.cancel(true);
            } catch (UnsupportedOperationException e) {
            }
            progressDialog.show();
        }

        @Override
        public Void call() throws Exception {
            // The inherited clearing runs first; if it throws, the read IDs are left alone and
            // onSuccess does not run.
            super.call();
            // The cast expects getMainActivity to return a MainActivity or null. When it is null,
            // only a warning is logged and the task still succeeds.
            MainActivity mainActivity = (MainActivity) activityService.getMainActivity();
            if (mainActivity != null) {
                Map<String, LinkedHashSet<String>> readIds = mainActivity.getArticleReadIds();
                if (readIds != null) {
                    // The map is emptied in place, so the main activity sees the change through
                    // the same map object without getting a new one.
                    readIds.clear();
                }
            } else {
                SettingsActivity.logger.w("MainActivity does not cached in activityService");
            }
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            // Matches the text UpdateCacheSizeTask shows for sizes under 1KB.
            cacheSizeDesc.setText("0KB");
        }

        /**
         * When an OnDestroyEvent reaches this handler, it dismisses the progress dialog and
         * cancels the task, so nothing stays attached to the destroyed activity.
         */
        protected void onActivityDestroy(@Observes OnDestroyEvent ignored) {
            SettingsActivity.logger.d("Killing background thread " + this);
            progressDialog.dismiss();
            cancel(true);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Dismisses the dialog whichever way the task ends. After a destroy event the dialog
            // is dismissed both here and in onActivityDestroy.
            progressDialog.dismiss();
        }

    }
}
