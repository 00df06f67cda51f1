/*
 * Account settings screen that shows the logged-in user's avatar, screen name, email and
 * description, and lets the user replace the avatar from the gallery or the camera. A chosen image
 * is decoded with downsampling, rotated by its EXIF angle, scaled and center-cropped to a
 * 120-pixel square, then uploaded as PNG by an inner task. Results from the profile, screen-name
 * and weibo-binding screens refresh the matching views and set RESULT_OK so the caller can refresh
 * too. The camera target file is kept in instance state, because the camera result may arrive
 * after the activity was recreated.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ListPopupDialogAdapter;
import com.qualeto.android.controller.adapter.PopupDialogAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupDialog;
import com.qualeto.model.domain.mobile.MobileUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

import roboguice.event.EventManager;

public abstract class BaseAccountSettingActivity extends FlingGestureRoboActivity {

		private ImageView avatarView;

		private LinearLayout screenNameLayout;

		private TextView screenNameView;

		private TextView descriptionView;

		/**
		 * Set just before the camera is launched and read back when its result arrives. It is
		 * saved across recreation.
		 */
		private File captureImageFile;

		private ListPopupDialog<String> chooseAvatarDialog;


		@Inject
		private ImageLoader imageLoader;
		
		@Inject 
		protected UserService userService;
		
		@Inject 
		private EventManager eventManager;

		@Inject
		private HttpHelper httpHelper;

		@Inject
		protected ContextToast contextToast;
		
		
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				// Restores the pending camera file if the activity was recreated while the camera
				// was open.
				if (savedInstanceState != null)
						captureImageFile = (File) savedInstanceState.getSerializable("captureImageFile");
				setContentView(R.layout.activity_account_setting);
				initTopBar();
				initViews();
				chooseAvatarDialog = new ListPopupDialog<String>(this, eventManager) {
						@Override
						protected PopupDialogAdapter<String> createAdapter() {
								PopupDialogAdapter<String> adapter = new ListPopupDialogAdapter(getContext(), R.array.choose_image_from);
								// If no activity handles ACTION_IMAGE_CAPTURE, the camera entry
								// (the second) is removed before the list is shown.
								if(!Utils.isIntentAvailable(getContext(),
												new Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
										adapter.remove(adapter.getItem(1));
								return adapter;
						}
						@Override
						protected void onPopupItemClicked(View view, int position) {
								// Position 0 is the gallery. Position 1 is the camera, which
								// exists only when an app can capture images.
								switch (position) {
										case 0: {
												Intent intent = new Intent();
												intent.setType("image/*");
												intent.setAction(Intent.ACTION_GET_CONTENT);
												BaseAccountSettingActivity.this.startActivityForResult(Intent.createChooser(intent,
																BaseAccountSettingActivity.this.getString(R.string.select_picture)), R.id.request_code_image_pick_activity);
												break;
										}
										case 1: {
												// Timestamped name in the media output directory, so
												// repeated captures do not overwrite each other.
												captureImageFile = new File(FileHelper.getOutputMediaDirectory(), 
																System.currentTimeMillis() + ".jpg");
												Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
												// With EXTRA_OUTPUT the camera writes to this file,
												// so the returned data intent is not needed.
												captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureImageFile));
												BaseAccountSettingActivity.this.startActivityForResult(captureIntent, R.id.request_code_image_capture_activity);
												break;
										}
								}
						}

				};
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
				super.onSaveInstanceState(outState);
				outState.putSerializable("captureImageFile", captureImageFile);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				// Non-OK results are ignored, and the base handler runs in every case.
				if (resultCode == RESULT_OK) {
						if (requestCode == R.id.request_code_profile_setting_activity) {
								descriptionView.setText(StringUtils.defaultString(
												userService.getLoginUserInfo().getUser().getDescription(), getString(R.string.default_description)));
								setResult(RESULT_OK);
						}
						else if (requestCode == R.id.request_code_image_capture_activity) {
								// Asks the media scanner to index the new photo so it appears in
								// the gallery.
								Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								Uri contentUri = Uri.fromFile(captureImageFile);
								intent.setData(contentUri);
								sendBroadcast(intent);
								cropAndUploadImage(captureImageFile.getPath());
						}
						else if (requestCode == R.id.request_code_image_pick_activity) {
								if (data == null) {
									contextToast.show(R.string.toast_pick_avatar_fail, 0);
									return;
								}
								Uri uri = data.getData();
								String[] columns = { MediaStore.Images.Media.DATA };
								// Resolves the picked content URI to a file path through the DATA
								// column. It returns silently when no row comes back.
								Cursor cursor = managedQuery(uri, columns, null,
										null, null);
								if (cursor == null || !cursor.moveToFirst())
									return;
								String imageFilePath = cursor.getString(cursor
										.getColumnIndex(columns[0]));
								if (imageFilePath == null)
								{
									contextToast.show(R.string.toast_pick_avatar_fail, 0);
									return;
								}
								cropAndUploadImage(imageFilePath);
						}
						else if(requestCode == R.id.request_code_weibo_bindding_activity || requestCode == R.id.request_code_screen_name_setting_activity){
								UserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
								// The screen name is no longer editable here. A single-row style
								// is used when there is no email, because the email row is then
								// hidden.
								updateScreenNameLayout(false, loginUserInfo.getEmail() != null ? false : true, loginUserInfo.getUser().getScreenName());
								setResult(RESULT_OK);
						}
						
				}
				super.onActivityResult(requestCode, resultCode, data);
		}

		/**
		 * Side length in pixels of the square avatar that is uploaded.
		 */
		private static final int AVATAR_SIZE = 120;

		private void cropAndUploadImage(String imagePath) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The first decode reads only the dimensions, which sampleSize uses to pick a
				// power-of-two reduction before the real decode.
				opt.inJustDecodeBounds = true;
				Bitmap bmp = BitmapFactory.decodeFile(imagePath, opt);
				opt.inSampleSize = Utils.sampleSize(opt, AVATAR_SIZE, AVATAR_SIZE);
				opt.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(imagePath, opt);
				bmp = Utils.rotateBitmap(bmp,
					Utils.getImageExifRotatingDegree(imagePath));

				int shrinkWidth = AVATAR_SIZE;
				int shrinkHeight = AVATAR_SIZE;
				// Scales the shorter side to 120 and keeps the aspect ratio. For example, 240x320
				// becomes 120x(120*320/240)=120x160.
				if (bmp.getWidth() < bmp.getHeight())
					shrinkHeight = shrinkWidth * bmp.getHeight() / bmp.getWidth();
				else
					shrinkWidth = shrinkHeight * bmp.getWidth() / bmp.getHeight();
				bmp = Bitmap.createScaledBitmap(bmp, shrinkWidth, shrinkHeight, false);
				int x = 0;
				int y = 0;
				int w = AVATAR_SIZE;
				int h = AVATAR_SIZE;
				// Centers the crop on the longer side. For 120x160, y=(160-120)/2=20, so rows 20
				// to 139 are kept.
				if (shrinkWidth < shrinkHeight)
					y = (shrinkHeight - h) / 2;
				else
					x = (shrinkWidth - w) / 2;
				bmp = Bitmap.createBitmap(bmp, x, y, w, h);
				new UploadAvatarTask(this, bmp).execute();
		}

		private void initViews() {
				avatarView = (ImageView) findViewById(R.id.avatar);
				
				screenNameLayout = (LinearLayout) findViewById(R.id.screen_name_layout);
				screenNameView = (TextView) findViewById(R.id.screen_name);
				descriptionView = (TextView) findViewById(R.id.description);
				UserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
				MobileUser user = loginUserInfo.getUser();
				imageLoader.displayRoundAvatarByName(user.getImageName(), avatarView,true);
				// screen_name 以 _ 开头时可修改
				boolean isWeiboUser = user.getScreenName().startsWith("_");
				// Editability follows the underscore rule above. The row gets single-item styling
				// when the user has no email.
				updateScreenNameLayout(isWeiboUser, loginUserInfo.getEmail() == null, user.getScreenName());
				if (loginUserInfo.getEmail() == null)
					findViewById(R.id.email_layout).setVisibility(View.GONE);
				else
					((TextView) findViewById(R.id.email)).setText(loginUserInfo.getEmail());
				descriptionView.setText(StringUtils.defaultString(user.getDescription(), getString(R.string.default_description)));
		}

		/**
		 * Editable rows open the screen-name setting on click and use the editable text colour.
		 * The background picks the single or top rounded shape in day or night variant.
		 */
		private void updateScreenNameLayout(boolean editable,boolean singleStyle,String screenName){
				screenNameView.setText(screenName);
				if (editable) {
						screenNameLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
										Utils.startActivityForResult(BaseAccountSettingActivity.this,
														R.string.uri_screenname_setting_component, null, R.id.request_code_screen_name_setting_activity);
								}
						});
						int textColor = getResources().getColor(themeMode.isDayMode() ? R.color.account_setting_editable_item_text : R.color.account_setting_editable_item_text_night);
						((TextView)findViewById(R.id.change_screen_name)).setTextColor(textColor);
						screenNameView.setTextColor(textColor);
						if (singleStyle) {
							SkinUtil.updateViewBackgroundResource(screenNameLayout
										, themeMode.isDayMode() ? R.drawable.round_corner_item_single_bg : R.drawable.round_corner_item_single_bg_night);
						} else {
								SkinUtil.updateViewBackgroundResource(screenNameLayout
											, themeMode.isDayMode() ? R.drawable.round_corner_item_up_bg : R.drawable.round_corner_item_up_bg_night);
						}
				}else{
					// Clearing the listener makes the row inert when it is not editable.
					screenNameLayout.setOnClickListener(null);
					int textColor = getResources().getColor(themeMode.isDayMode() ? R.color.account_setting_uneditable_item_text : R.color.account_setting_uneditable_item_text_night);
					((TextView)findViewById(R.id.change_screen_name)).setTextColor(textColor);
					screenNameView.setTextColor(textColor);
					if(singleStyle){
							SkinUtil.updateViewBackgroundResource(screenNameLayout
										, themeMode.isDayMode() ? R.drawable.round_corner_item_single_bg_normal : R.drawable.round_corner_item_single_bg_normal_night);
					}else{
							SkinUtil.updateViewBackgroundResource(screenNameLayout
										, themeMode.isDayMode() ? R.drawable.round_corner_item_up_bg_normal : R.drawable.round_corner_item_up_bg_normal_night);
					}
				}
		}
		public void changeAvatar(View view) {
				chooseAvatarDialog.show();
		}

		public void changeUserProfile(View view) {
				Utils.startActivityForResult(this, R.string.uri_profile_setting_component, null, R.id.request_code_profile_setting_activity);
		}

		protected abstract void initTopBar();

		/**
		 * Uploads the cropped avatar in the background, then shows it and marks the settings as
		 * changed.
		 */
		private class UploadAvatarTask extends ProgressAsyncTask<Boolean> {
				private Bitmap bmp;
				protected UploadAvatarTask(Context context, Bitmap bmp) {
						super(context);
						this.bmp = bmp;
				}
				@Override
				public Boolean call() throws Exception {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						try {
								// A compress call that returns false is turned into an
								// IOException. PNG is lossless, so the quality value 0 has no
								// effect on it.
								if (!bmp.compress(Bitmap.CompressFormat.PNG, 0, bos))
										throw new IOException("Compress avatar image fail.");
								final byte[] bmpData = bos.toByteArray();
								// Sends the PNG bytes as avatar.png with type image/png to
								// setting/pic and returns the Boolean that multipartPost yields
								// for the success key.
								return httpHelper.multipartPost(
												"setting/pic", bmpData, "avatar.png", "image/png",
												Boolean.class, "success");
						} finally {
								// The byte stream is closed whether the upload succeeds or throws.
								bos.close();
						}
				}

				@Override
				protected void onSuccess(Boolean result) throws Exception {
						// Any result other than TRUE, including null, throws, so the avatar view
						// and the result code stay unchanged.
						if (!Boolean.TRUE.equals(result))
								throw new IOException("Update load avatar fail.");
						imageLoader.displayRoundImage(bmp, avatarView);
						
						
						BaseAccountSettingActivity.this.setResult(RESULT_OK);
				}

				@Override
				protected void processOwnException(Exception e) throws RuntimeException {
						// Any upload failure is shown to the user as a toast.
						contextToast.show(R.string.toast_upload_avatar_fail, 0);
				}
		}

}
