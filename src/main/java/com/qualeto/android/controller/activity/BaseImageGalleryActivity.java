/*
 * Pages through an article's image URLs full-screen. It is started through startFrom with the
 * URLs, a start index and the article info, and keeps all three across recreation. Each page shown
 * updates an index label, and a toast warns when that image has no cached file and the network is
 * down. Every touch goes through a gesture detector, where a single tap above the visible bottom
 * menu slides the menu in or out. The menu saves the current cached image or opens a share dialog
 * built by the subclass. A child activity's result code is passed on as this activity's result.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ImageGalleryAdapter;
import com.qualeto.android.controller.task.SaveImageTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseImageGalleryActivity extends TrackedThemeRoboActivity {
	/**
	 * Keys shared by startFrom, onCreate and onSaveInstanceState.
	 */
	private static final String EXRRA_IMAGE_URLS = "imgUrls";
	private static final String EXRRA_INITIAL_INDEX = "initialIndex";
	private static final String EXRRA_ARTICLE_INFO = "articleInfo";

	private ImageGalleryAdapter adapter;

	private ArrayList<String> imgUrls;
	/**
	 * Saved unchanged, not replaced by the current page, so a recreated gallery opens at the page
	 * it was started with.
	 */
	private int initialIndex;
	protected ArticleInfo articleInfo;

	private ViewPager viewPager;

	private TextView titleView;
	private TextView indexView;

	private RelativeLayout bottomMenu;
	private Animation slideOutToBottom;
	private Animation slideFromBottom;
	private GestureDetector detector;

	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private DisplayMetrics displayMetrics;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	protected FileHelper fileHelper;
	@Inject
	protected ContextToast contextToast;

	/**
	 * Created on the first download and reused for later ones.
	 */
	private SaveImageTask saveImageTask;
	private ShareDialog shareDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_gallery);
		Bundle extras = Utils.getExtras(savedInstanceState, this);
		imgUrls = extras.getStringArrayList(EXRRA_IMAGE_URLS);
		initialIndex = extras.getInt(EXRRA_INITIAL_INDEX);
		articleInfo = (ArticleInfo) extras.getParcelable(EXRRA_ARTICLE_INFO);

		slideOutToBottom = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_to_bottom);
		slideFromBottom = AnimationUtils.loadAnimation(this,
				R.anim.slide_from_bottom);

		titleView = (TextView) findViewById(R.id.title);
		// articleInfo must be present in the extras; its title is shown here and passed along when
		// an image is saved.
		titleView.setText(articleInfo.getTitle());
		indexView = (TextView) findViewById(R.id.index);
		bottomMenu = (RelativeLayout) findViewById(R.id.buttom_menu);

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		adapter = new ImageGalleryAdapter(this, imageLoader, imgUrls);
		viewPager.setAdapter(adapter);
		// Leaves an 8-pixel gap between pages.
		viewPager.setPageMargin(8);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updateDisplayIndex(position);
				checkNetworkAvailable(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// A nonzero index is handled by the listener once the pager switches pages. Index 0 is
		// already current, so the label update and network check are called directly.
		if (initialIndex != 0) {
			viewPager.setCurrentItem(initialIndex);
		} else {
			updateDisplayIndex(initialIndex);
			checkNetworkAvailable(initialIndex);
		}

		detector = new GestureDetector(new ViewPagerGestureDetector());
	}
	
	@Override
	protected int getNightTheme() {
	    return R.style.ImageGalleryActivityNight;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList(EXRRA_IMAGE_URLS, imgUrls);
		outState.putInt(EXRRA_INITIAL_INDEX, initialIndex);
		outState.putParcelable(EXRRA_ARTICLE_INFO, articleInfo);
		super.onSaveInstanceState(outState);
	}

	private void updateDisplayIndex(int i) {
		// Shows a one-based position against the total. Example: page 0 of 5 images fills the
		// format with 1 and 5.
		indexView.setText(String.format(
				getResources().getString(R.string.gallery_img_index), i + 1,
				adapter.getCount()));
	}

	/**
	 * The URL at the given page is mapped to its image cache file to test whether it is already
	 * stored.
	 */
	private void checkNetworkAvailable(int position) {
		// if the file exists, then it's loaded. Otherwise, check whether
		// network is available.
		if (!FileHelper.getImageCacheFile(getApplicationContext(),
				adapter.getItem(position)).exists()
				&& !networkHelper.isConnected()) {
			contextToast.show(R.string.network_error, Toast.LENGTH_LONG);
		}
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event first, but its return value is ignored, so the pager and
		// buttons still receive the same events.
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public void clickOnBack(View v) {
		finish();
	}

	public void clickOnDownload(View v) {
		// Saving needs external storage and an image already cached; otherwise a toast explains
		// and nothing is saved.
		if (!fileHelper.isExtStorageAvailable()) {
			contextToast.show(R.string.toast_no_sd_card, Toast.LENGTH_SHORT);
			return;
		}
		int index = viewPager.getCurrentItem();
		File cacheImage = FileHelper.getImageCacheFile(
				getApplicationContext(), adapter.getItem(index));
		if (!cacheImage.exists()) {
			contextToast.show(R.string.toast_wait_image_loaded,
					Toast.LENGTH_SHORT);
		} else {
			if (saveImageTask == null) {
				saveImageTask = new SaveImageTask(this);
			}
			// Saves the cached file together with the article title.
			saveImageTask.execute(cacheImage, articleInfo.getTitle());
		}
	}

	public void clickOnShare(View v) {
		// The dialog is built once, using the WEIXIN_APP_ID value from the app's manifest
		// meta-data. A failed package lookup is rethrown as a RuntimeException.
		if (shareDialog == null) {
			try {
				ApplicationInfo appInfo = getPackageManager()
						.getApplicationInfo(getPackageName(),
								PackageManager.GET_META_DATA);
				String weixinAppId = appInfo.metaData
						.getString("WEIXIN_APP_ID");
				shareDialog = createShareDialog(weixinAppId);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		shareDialog.show();
	}

	protected abstract ShareDialog createShareDialog(String weixinAppId);

	private class ViewPagerGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean consumed = false;
			// A tap is ignored when the menu is shown and the tap falls within the menu's height
			// from the bottom of the screen. Example: with a 1280-pixel screen and a 120-pixel
			// menu, taps below 1160 reach the buttons. Any other tap toggles the menu.
			if (!(bottomMenu.isShown() && e.getRawY() > displayMetrics
					.heightPixels - bottomMenu.getHeight())) {
				Utils.startAnimation(bottomMenu, bottomMenu.isShown() ? slideOutToBottom
						: slideFromBottom, bottomMenu.isShown() ? View.INVISIBLE : View.VISIBLE);
				consumed = true;
			}
			// Reports the tap as consumed only when the menu was toggled.
			return consumed;
		}
	}

	public static void startFrom(Activity fromActivity, ArticleInfo articleInfo,
			Collection<String> imgUrls, int initialIndex) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXRRA_ARTICLE_INFO, articleInfo);
		// Copied into an ArrayList, which the Bundle requires, so callers may pass any collection.
		ArrayList<String> imgUrlList = new ArrayList<String>(imgUrls);
		bundle.putStringArrayList(EXRRA_IMAGE_URLS, imgUrlList);
		bundle.putInt(EXRRA_INITIAL_INDEX, initialIndex);
		Utils.startActivityForResult(fromActivity, R.string.uri_image_gallery_component,
				bundle, R.id.request_code_image_gallery_activity);
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards only the child's result code; its data intent is not passed on.
		setResult(resultCode);
	}
}
