/*
 * Lists a user's collection folders: the login user's own, another user's, or a picker for
 * choosing a folder to collect into when the select-folder extra is set. onCreate reads the screen
 * name and select flag, and initViews sets the title, binds the adapter and starts
 * LoadCollectionFoldersTask with updateView true. The task reads a cached folder file when offline
 * and the folders are the login user's, otherwise it fetches from the server and rewrites that
 * file for the login user. Results from the folder edit screen patch the adapter directly, then
 * rerun the task with updateView false so only the cached file is refreshed.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.CollectionFoldersAdapter;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobileCollectionFolderInfo;
import com.qualeto.model.domain.mobile.MobilePrivacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public abstract class BaseCollectionFoldersActivity extends FlingGestureRoboActivity {

	/**
	 * Intent extra key under which the edit screen returns a folder's name; onActivityResult reads
	 * it for both created and updated folders.
	 */
	public static final String EXTRA_NEW_FOLDER_NAME = "newFolderName";
	/**
	 * Key for the boolean that turns this screen into a folder picker; it is also written to the
	 * saved state so picker mode survives recreation.
	 */
	public static final String EXTRA_SELECT_FOLDER = "selectFolder";

	@Inject
	private UserService userService;

	@Inject
	private ImageLoader imageLoader;

	/**
	 * Name of the file that caches the login user's folder list. The task reads it when offline
	 * and writes it after each fetch of the login user's folders.
	 */
	@InjectResource(R.string.path_collection_folders_filename)
	private String collectionFoldersFilename;

	/**
	 * Screen name whose folders are shown. Comparing it with the login user's screen name picks
	 * own-folder behaviour: title, the offline cache and cache writes.
	 */
	protected String screenName;

	private boolean selectFolder;

	@InjectView(R.id.list_view)
	protected ListView folderList;

	@InjectView(R.id.top_bar_title)
	private TextView title;

	@InjectView(R.id.create)
	private Button create;

	protected CollectionFoldersAdapter foldersAdapter;

	protected LoadCollectionFoldersTask loadCollectionFoldersTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection_folders_list);

		// The same keys are written by onSaveInstanceState, so a recreated activity restores the
		// screen name and picker flag.
		Bundle extras = Utils.getExtras(savedInstanceState, this);
		screenName = extras.getString("screenName");
		selectFolder = extras.getBoolean(EXTRA_SELECT_FOLDER);

		initViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("screenName", screenName);
		outState.putBoolean(EXTRA_SELECT_FOLDER, selectFolder);

		super.onSaveInstanceState(outState);
	}

	private void initViews() {
		// Picker mode takes precedence even for the login user's own folders. The create button is
		// hidden only when viewing another user's folders outside picker mode.
		if (selectFolder) {
			title.setText(R.string.collect_to);
		} else if (screenName.equals(userService.getLoginUserInfo().getUser()
				.getScreenName())) {
			title.setText(R.string.my_collections);
		} else {
			title.setText(getString(R.string.user_collections, screenName));
			create.setVisibility(View.GONE);
		}

		// The adapter is bound before loading starts, so the task's onSuccess only has to hand it
		// the loaded list.
		foldersAdapter = new CollectionFoldersAdapter(this, imageLoader,
				selectFolder, userService.getLoginUserInfo().getUser());
		folderList.setAdapter(foldersAdapter);
		loadCollectionFoldersTask = new LoadCollectionFoldersTask(this);
		// true makes this first run show a progress dialog and push the result into the adapter.
		loadCollectionFoldersTask.execute(true);
	}

	public void clickOnBack(View v) {
		finish();
	}

	public void clickOnCreate(View v) {
		// Opened without a folderId extra, unlike clickOnSetting; the edit screen's result code
		// then tells onActivityResult which case applies.
		Intent intent = new Intent(this, CollectionFolderEditActivity.class);
		startActivityForResult(intent,
				R.id.request_code_collection_folder_edit_activity);
	}

	public void clickOnSetting(View v) {
		// The settings button's tag is a FolderTag carrying the folder id and privacy, which are
		// forwarded to the edit screen.
		CollectionFoldersAdapter.FolderTag folderTag = (CollectionFoldersAdapter.FolderTag) v.getTag();
		Intent intent = new Intent(this, CollectionFolderEditActivity.class);
		intent.putExtra("folderId",
				folderTag.getFolderId());
		intent.putExtra("privacy",
				folderTag.getPrivacy());
		startActivityForResult(intent,
				R.id.request_code_collection_folder_edit_activity);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch changes the adapter in place from the returned extras. It then reruns the
		// load with updateView false: the list is not replaced, but the fetch rewrites the cached
		// file when the folders are the login user's.
		if (requestCode == R.id.request_code_collection_folder_edit_activity) {
			switch (resultCode) {
			case R.id.result_code_created_new_folder:
				// The new entry takes its name and privacy from the returned extras and is owned
				// by the login user; its remaining fields are null or zero.
				foldersAdapter.addFolderInfo(new MobileCollectionFolderInfo(
						"MOCK_ID", data.getStringExtra(EXTRA_NEW_FOLDER_NAME),
						userService.getLoginUserInfo().getUser(),
						(MobilePrivacy) data
								.getSerializableExtra("privacy"),
						null, null, 0L));
				loadCollectionFoldersTask.execute(false);
				break;
			case R.id.result_code_updated_folder:
				String folderId = data
						.getStringExtra("folderId");
				foldersAdapter
						.updateFolderInfo(
								folderId,
								data.getStringExtra(EXTRA_NEW_FOLDER_NAME),
								(MobilePrivacy) data
										.getSerializableExtra("privacy"));
				loadCollectionFoldersTask.execute(false);
				break;
			case R.id.result_code_deleted_folder:
				foldersAdapter
						.removeFolder(data
								.getStringExtra("folderId"));
				loadCollectionFoldersTask.execute(false);
				break;
			case R.id.result_code_cleared_folder:
				foldersAdapter.clearReadLaterFolder();
				loadCollectionFoldersTask.execute(false);
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Subclasses decide what tapping a folder row does.
	 */
	public abstract void clickOnFolder(View v);

	/**
	 * Loads the folder list off the UI thread. The same instance is rerun through execute(boolean)
	 * after each edit result.
	 */
	protected class LoadCollectionFoldersTask extends
			QualetoAsyncTask<List<MobileCollectionFolderInfo>> {
		@Inject
		protected HttpHelper httpHelper;

		@Inject
		private NetworkHelper networkHelper;

		@Inject
		private FileHelper fileHelper;

		/**
		 * Set by execute(boolean) before each run. true shows a dialog and fills the adapter;
		 * false runs the load only for its effect on the cached file.
		 */
		private boolean updateView;

		private ProgressingDialog progressDialog;

		protected LoadCollectionFoldersTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() throws Exception {
			if (updateView) {
				progressDialog = new ProgressingDialog(context);
				progressDialog.show();
			}
		}

		public List<MobileCollectionFolderInfo> call() throws Exception {
			List<MobileCollectionFolderInfo> collectionFolderInfos;
			// The cached file is used only offline and only for the login user's own folders. An
			// empty cached list falls through to the network request.
			if (!networkHelper.isConnected()
					&& screenName.equals(userService.getLoginUserInfo()
							.getUser().getScreenName())) {
				collectionFolderInfos = fileHelper
						.read(collectionFoldersFilename,
								new TypeReference<ArrayList<MobileCollectionFolderInfo>>() {
								});
				if (!collectionFolderInfos.isEmpty()) {
					return collectionFolderInfos;
				}
			}

			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("sn", screenName);
			collectionFolderInfos = httpHelper
					.get("collection/folders",
							httpParams,
							new TypeReference<ArrayList<MobileCollectionFolderInfo>>() {
							}, "collectionFolderInfos");

			// Only the login user's list is written, so the cached file never holds another user's
			// folders.
			if (screenName.equals(userService.getLoginUserInfo().getUser()
					.getScreenName())) {
				fileHelper.write(collectionFolderInfos, collectionFoldersFilename);
			}

			return collectionFolderInfos;
		}

		@Override
		protected void onSuccess(List<MobileCollectionFolderInfo> result)
				throws Exception {
			if (updateView) {
				foldersAdapter.setFolderInfos(result);
				foldersAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void processOwnException(Exception e)
				throws RuntimeException {
			// Any failure of the load shows a short toast, and the adapter keeps what it already
			// shows.
			contextToast.show(R.string.toast_load_collection_folders_error,
					Toast.LENGTH_SHORT);
		}

		/**
		 * The dialog is created only when updateView is true, so dismissing it is guarded by the
		 * same flag.
		 */
		protected void onFinally() throws RuntimeException {
			if (updateView) {
				progressDialog.dismiss();
			}
		}

		/**
		 * Closes a still-visible dialog when the activity is destroyed. progressDialog is null if
		 * no run with updateView true has started yet.
		 */
		protected void onActivityDestroy(@Observes OnDestroyEvent event) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		/**
		 * The flag must be set before the run starts, because onPreExecute, onSuccess and
		 * onFinally all read it.
		 */
		public void execute(boolean updateView) {
			this.updateView = updateView;
			this.execute();
		}
	}
}
