/*
 * Lists the user's followings grouped by initial, with a pinned section header, a side index
 * (BladeView) that jumps to a section, and a search overlay. initData loads the followings with
 * LoadFollowingsTask. preprocess sorts them and builds the parallel lists sectionHeaders and
 * classifiedPositions, and onData keeps the list and builds the adapter. Each edit of the search
 * box reruns SearchUserTask over allFollowings and shows the matches in a separate list.
 * Subclasses supply the top bar and what picking a user does.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.UserSelectionListAdapter;
import com.qualeto.android.controller.task.LoadFollowingsTask;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.BladeView;
import com.qualeto.android.view.PinnedHeaderListView;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.util.SafeAsyncTask;

public abstract class AbstractUserSelectionListActivity extends FlingGestureRoboActivity implements View.OnTouchListener {
	@Inject
	private ImageLoader imageLoader;

	private EditText searchBox;
	private TextView searchEmptyView;
	private RelativeLayout searchLayout;
	private ListView searchListView;
	private ImageView clearText;
	private SearchAdapter searchAdapter;
	private SearchUserTask searchUserTask;
	private Animation fadeIn;
	private Animation fadeOut;

	private PinnedHeaderListView userSelectionListView;
	private BladeView bladeView;
	private TextView contentEmptyView;

	private UserSelectionListAdapter userSelectionListAdapter;

	/**
	 * sectionHeaders.get(k) is an initial whose users start at row classifiedPositions.get(k) of
	 * the sorted allFollowings. Both lists are filled only by preprocess.
	 */
	private List<MobileUser> allFollowings;
	private List<Integer> classifiedPositions;
	private List<String> sectionHeaders;

	/**
	 * The uppercase pinyin output lets a Chinese character's initial be compared with the A–Z
	 * range used for Latin names.
	 */
	private HanyuPinyinOutputFormat pinyinOutputFormat;

	private ProgressingDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_selection_list);
		
		pinyinOutputFormat = new HanyuPinyinOutputFormat();
		pinyinOutputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);

		clearText = (ImageView) findViewById(R.id.clear_text);
		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.setHint(Utils.createIconPrefixSpan(
				getString(R.string.search_user),
				getResources().getDrawable(
						themeMode.isDayMode() ? R.drawable.ic_input_search
								: R.drawable.ic_input_search_night)));
		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		// Losing focus hides the keyboard. onTouch clears the focus when a list scrolls, which is
		// what triggers this.
		searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
			}

		});
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				clearText.setVisibility(s.length() == 0 ? View.GONE
						: View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				final String query = s.toString();
				// The overlay shows only for a non-empty query. An empty query would match
				// everyone, since contains("") is true, but the overlay is hidden then.
				searchLayout.setVisibility(query.length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
				searchListView.startAnimation(fadeIn);
				// One SearchUserTask is reused per edit, and its execute(String) cancels any
				// running search before starting the new query.
				searchUserTask.execute(s.toString());
			}
		});

		searchEmptyView = (TextView) findViewById(R.id.search_empty);

		userSelectionListView = (PinnedHeaderListView) findViewById(R.id.receiver_list);

		bladeView = (BladeView) findViewById(R.id.blade);
		bladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
			@Override
			public void onItemClick(String s) {
				// A blade letter with no users has no section, so indexOf returns -1 and the tap
				// is ignored.
				int position = sectionHeaders.indexOf(s);
				if (position != -1) {
					userSelectionListView
							.setSelection(classifiedPositions.get(position));
				}
			}
		});

		contentEmptyView = (TextView) findViewById(R.id.empty_content);
		contentEmptyView.setText(R.string.user_selection_empty);
		searchListView = (ListView) findViewById(R.id.search_list);
		searchListView.setOnTouchListener(this);
		searchAdapter = new SearchAdapter(this, imageLoader);
		searchListView.setAdapter(searchAdapter);
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onUserItemClick(searchAdapter.getItem(position).getScreenName());
			}
		});

		searchUserTask = new SearchUserTask();

		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		Utils.disableOverScroll(userSelectionListView);
		Utils.disableOverScroll(searchListView);

		initTopBar();
		initData();
	}

	private void initData() {
		sectionHeaders = new ArrayList<String>();
		classifiedPositions = new ArrayList<Integer>();
		progressDialog = new ProgressingDialog(this);
		new LoadFollowingsTask(this) {
			@Override
			protected void onPreExecute() throws Exception {
				if (progressDialog == null) {
					progressDialog = new ProgressingDialog(getContext());
				}
				progressDialog.show();
			}

			// The list is sorted in place before the section index is built, so the recorded
			// positions match the row order that the adapter shows.
			protected List<MobileUser> preprocess(List<MobileUser> data) {
				Collections.sort(data, new Comparator<MobileUser>() {
					@Override
					public int compare(MobileUser user0, MobileUser user1) {
						char c0 = getFirstLetter(user0.getScreenName());
						char c1 = getFirstLetter(user1.getScreenName());
						// Names with a non-letter initial (the "#" group) sort first, then names
						// sort by initial letter only. Users with the same initial compare equal,
						// and because Collections.sort is stable they keep their loaded order.
						if (!isLetter(c0) && isLetter(c1)) {
							return -1;
						} else if (isLetter(c0) && !isLetter(c1)) {
							return 1;
						} else {
							return String.valueOf(c0).compareTo(
									String.valueOf(c1));
						}
					}
				});

				handleUserData(data);
				return data;
			}

			@Override
			protected void onData(List<MobileUser> users) {
				allFollowings = users;
				initListView();
			}

			protected void onFinally() throws RuntimeException {
				progressDialog.dismiss();
			};

			// On activity destroy, the progress dialog is dismissed and the load is cancelled so
			// neither outlives the activity.
			protected void onActivityDestroy(
					@Observes OnDestroyEvent ignored) {
				logger.d("Killing background thread " + this);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				cancel(true);
			}
		}.execute();
	}

	private void initListView() {
		userSelectionListView.setOnTouchListener(this);
		userSelectionListAdapter = new UserSelectionListAdapter(this,
				allFollowings, sectionHeaders, classifiedPositions, imageLoader);
		userSelectionListView.setAdapter(userSelectionListAdapter);
		userSelectionListView.setOnScrollListener(userSelectionListAdapter);
		userSelectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onUserItemClick(userSelectionListAdapter.getItem(position)
						.getScreenName());
			}
		});

		// With no followings, search is disabled and the empty message is shown. Otherwise the
		// pinned header view and the blade are added.
		if (allFollowings.size() > 0) {
			userSelectionListView.setPinnedHeaderView(LayoutInflater.from(this)
					.inflate(R.layout.pinned_list_view_header,
							userSelectionListView, false));
			bladeView.setVisibility(View.VISIBLE);
			searchBox.setEnabled(true);
		} else {
			searchBox.setEnabled(false);
			contentEmptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes the first character of the trimmed name, uppercased, so the name must not be blank. A
	 * character outside A–Z is replaced by the first letter of its first pinyin reading. pinyin4j
	 * returns null for non-Chinese characters, so a digit such as '7' is kept and later grouped
	 * under "#".
	 */
	private char getFirstLetter(String screenName) {
		char c = Character.toUpperCase(screenName.trim().charAt(0));
		if (!isLetter(c)) {
			try {
				String[] s = PinyinHelper.toHanyuPinyinStringArray(c,
						pinyinOutputFormat);
				if (s != null) {
					c = s[0].charAt(0);
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			}
		}
		return c;
	}

	private boolean isLetter(char c) {
		// Only ASCII A–Z counts as a letter; lowercase input is already uppercased by
		// getFirstLetter.
		return 'A' <= c && c <= 'Z';
	}

	private void handleUserData(List<MobileUser> users) {
		for (int i = 0; i < users.size(); i++) {
			MobileUser user = users.get(i);
			char c = getFirstLetter(user.getScreenName());
			if (isLetter(c)) {
				initListData(user, String.valueOf(c), i);
			} else {
				initListData(user, "#", i);
			}
		}
	}

	private void initListData(MobileUser user, String initial, int position) {
		// Only the first user with a given initial is recorded. Because the list is sorted, that
		// user is where the section starts. Example: sorted initials #, #, A, C, C give headers
		// [#, A, C] and positions [0, 2, 3].
		if (!sectionHeaders.contains(initial)) {
			classifiedPositions.add(position);
			sectionHeaders.add(initial);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the list still handle the touch and scroll. Clearing the focus
		// hides the keyboard through the focus listener.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			searchBox.clearFocus();
		}
		return false;
	}

	public void clickOnClearText(View view) {
		searchBox.setText("");
	}

	public void clickOnBack(View view) {
		finish();
	}

	public void clickOnUser(View view) {
		// The clicked view's tag must hold the screen name as a String.
		String screenName = ((String) view.getTag());
		BaseUserActivity.startFrom(this, screenName);
	}
	
	@Override
	public void onBackPressed() {
		// While search is showing, back clears and hides it instead of leaving the activity.
		if (searchLayout.isShown()) {
			searchBox.setText("");
			searchLayout.setVisibility(View.INVISIBLE);
			searchEmptyView.setVisibility(View.VISIBLE);

			searchListView.startAnimation(fadeOut);
		} else {
			super.onBackPressed();
		}
	}

	protected abstract void initTopBar();

	protected abstract void onUserItemClick(String screenName);

	/**
	 * Caches the row's child views. display hides the header text because search results have no
	 * sections.
	 */
	private static class UserItemViewHolder {
		private TextView headerText;
		private ImageView avatarView;
		private TextView nameView;

		private UserItemViewHolder(View convertView) {
			headerText = (TextView) convertView
					.findViewById(R.id.item_header_text);
			avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			nameView = (TextView) convertView.findViewById(R.id.screen_name);
		}

		private void display(MobileUser user, ImageLoader imageLoader) {
			headerText.setVisibility(View.GONE);
			imageLoader.displayRoundAvatarByName(user.getImageName(), avatarView);
			nameView.setText(user.getScreenName());
		}

	}

	/**
	 * Starts with an empty list, so the search list has no rows before the first search completes.
	 */
	private static class SearchAdapter extends BaseAdapter {
		private List<MobileUser> users;
		private LayoutInflater inflater;
		private ImageLoader imageLoader;

		public SearchAdapter(Context context, ImageLoader imageLoader) {
			this.inflater = LayoutInflater.from(context);
			this.users = new ArrayList<MobileUser>();
			this.imageLoader = imageLoader;
		}

		/**
		 * Keeps the given list reference and refreshes the list view.
		 */
		public void setUsers(List<MobileUser> users) {
			this.users = users;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public MobileUser getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserItemViewHolder vHolder;
			// A new row is inflated and given its holder as a tag only when no recycled view is
			// offered. Recycled rows reuse their tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.user_selection_list_item, null);
				vHolder = new UserItemViewHolder(convertView);
				convertView.setTag(vHolder);
			} else {
				vHolder = (UserItemViewHolder) convertView.getTag();
			}
			vHolder.display(users.get(position), imageLoader);
			return convertView;
		}

	}

	private class SearchUserTask extends SafeAsyncTask<List<MobileUser>> {
		private String query;

		@Override
		public List<MobileUser> call() throws Exception {
			List<MobileUser> searchResults = new ArrayList<MobileUser>();
			for (MobileUser user : allFollowings) {
				// The match is a case-sensitive substring test on the screen name.
				if (user.getScreenName().contains(query)) {
					searchResults.add(user);
				}
			}
			return searchResults;
		}

		@Override
		protected void onSuccess(final List<MobileUser> users)
				throws Exception {
			searchAdapter.setUsers(users);
			searchEmptyView.setVisibility(users.isEmpty() ? View.VISIBLE
					: View.INVISIBLE);
		}

		public void execute(String query) {
			try {
				// Any in-flight search is cancelled first. An UnsupportedOperationException from
				// cancel is ignored so that the new search still starts.
				cancel(true);
			} catch (UnsupportedOperationException e) {

			}

			// The query must be set before execute because call() reads this field.
			this.query = query;
			execute();
		}

	}

}
