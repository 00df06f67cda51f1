/*
 * Lists the subscriptions available for one category and subscription type, both taken from the
 * fragment arguments that newInstance sets. When the activity is created, a
 * ReadAndUpdateSubscriptionsTask loads the list through its base class, using the server request
 * in getNew and a per-category cache file. It shows the result in the adapter behind a progress
 * dialog. updateAdapter and updateAndSaveSubscriptionInfos let callers change an item's subscribed
 * flag and write the whole adapter list back to the same cache file.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.SubscriptionListAdapter;
import com.qualeto.android.controller.task.ReadAndUpdateTask;
import com.qualeto.android.controller.task.SaveFile;
import com.qualeto.android.model.domain.SubscriptionType;
import com.qualeto.android.model.helper.ActionRecord;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.android.view.TipDialog;
import com.qualeto.model.domain.mobile.MobileSubscriptionInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class SubscriptionFragment extends RoboFragment {
	public static final String EXTRA_CATEGORY_TYPE = "categoryType";
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private PreferencesHelper prefHelper;
	@InjectView(R.id.list_view)
	private ListView subscriptionList;
	private SubscriptionListAdapter subscriptionAdapter;
	private String category;
	private SubscriptionType subscriptionType;
	private String subscriptionFileName;
	
	private SaveFile<List<MobileSubscriptionInfo>> saveFile;
	
	public static SubscriptionFragment newInstance(String category, SubscriptionType subscriptionType) {
		SubscriptionFragment f = new SubscriptionFragment();
		
		Bundle args = new Bundle();
		args.putString("category", category);
		args.putSerializable(EXTRA_CATEGORY_TYPE, subscriptionType);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		category = args.getString("category");
		subscriptionType = (SubscriptionType) args.getSerializable(EXTRA_CATEGORY_TYPE);
		// Cache path built from the type's enum name and the category, in the form
		// subscriptions/<type name>/<category>. The load task and saveFile both use it.
		subscriptionFileName = "subscriptions/" + subscriptionType.name() + "/" + category;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the same keys that newInstance puts in the arguments.
		outState.putString("category", category);
		outState.putSerializable(EXTRA_CATEGORY_TYPE, subscriptionType);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_view, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Utils.disableOverScroll(subscriptionList);
		subscriptionAdapter = new SubscriptionListAdapter(getActivity(), imageLoader);
		subscriptionList.setAdapter(subscriptionAdapter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		new ReadAndUpdateSubscriptionsTask(getActivity(), new TypeReference<List<MobileSubscriptionInfo>>() {
		}, new Handler()).execute();
	}
	
	private class ReadAndUpdateSubscriptionsTask extends ReadAndUpdateTask<List<MobileSubscriptionInfo>> {
		private ProgressingDialog progressDialog;
		
		protected ReadAndUpdateSubscriptionsTask(Context context, TypeReference<List<MobileSubscriptionInfo>> type, Handler handler) {
			// Passes the fragment's cache file name to the base task. The progress dialog is built
			// here so that onPreExecute can show it.
			super(context, type, handler, SubscriptionFragment.this.subscriptionFileName, true);
			progressDialog = new ProgressingDialog(context);
		}
		
		@Override
		protected void onPreExecute() throws Exception {
			progressDialog.show();
		}
		
		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_load_categories_failed, Toast.LENGTH_SHORT);
		}
		
		@Override
		protected List<MobileSubscriptionInfo> getNew() throws IOException {
			// Other categories are sent unchanged as c, and the subscription type goes in as type.
			// The list is read from the subscriptionInfos key of the response.
			Map<String, Object> httpParams = new HashMap<String, Object>();
			// The ranking category is requested without a category filter
			httpParams.put("c", (category.equals("\u8ba2\u9605\u6392\u884c") ? null : category));
			httpParams.put("type", subscriptionType);
			return httpHelper.get("subscription/available", httpParams, new TypeReference<ArrayList<MobileSubscriptionInfo>>() {
			}, "subscriptionInfos");
		}
		
		@Override
		protected void onData(List<MobileSubscriptionInfo> subscriptionInfos) {
			subscriptionAdapter.setSubscriptionInfos(subscriptionInfos);
			// The dialog is dismissed as soon as data arrives and dismissed again in onFinally.
			progressDialog.dismiss();
		}
		
		@Override
		protected void onFinally() throws RuntimeException {
			progressDialog.dismiss();
			
			if (ActionRecord.getInstance(prefHelper, getActivity()).shouldTrigger(R.id.show_subscription_preview_prompt, true)) {
				// The tip is shown at most on the second row: 0 or 1 items give index -1 or 0 and
				// no tip, while 2 or more give index 1. It appears only while ActionRecord reports
				// that the prompt should trigger.
				int promptIndex = Math.min(subscriptionAdapter.getCount() - 1, 1);
				if (promptIndex > 0) {
					View view = subscriptionList.getChildAt(promptIndex).findViewById(R.id.subscription_name);
					TipDialog tipDialog = new TipDialog(getActivity(), R.style.PopupDialog_TipDialogBottomLeft);
					tipDialog.show(view);
				}
			}
		}
	}
	
	public void updateAdapter(boolean isSubscribed, int index) {
		// Calls made before onViewCreated, or with an index at or past the item count, change
		// nothing.
		if (subscriptionAdapter != null && index < subscriptionAdapter.getCount()) {
			subscriptionAdapter.getItem(index).setSubscribed(isSubscribed);
			updateAndSaveSubscriptionInfos();
		}
	}
	
	public void updateAndSaveSubscriptionInfos() {
		// Redraws the list, then saves the adapter's full list to the cache path so that the next
		// load from file sees the changed flags. The SaveFile helper is created on the first save
		// and reused after that. This needs the adapter, so it must run after onViewCreated.
		subscriptionAdapter.notifyDataSetChanged();
		if (saveFile == null) {
			saveFile = new SaveFile<List<MobileSubscriptionInfo>>(fileHelper, subscriptionFileName);
		}
		saveFile.save(subscriptionAdapter.getSubscriptionInfos());
	}
}
