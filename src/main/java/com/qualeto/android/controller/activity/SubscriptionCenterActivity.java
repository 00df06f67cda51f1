/*
 * Lets the user browse subscription categories and search subscriptions by name on one screen.
 * onCreate wires two lists: a category list filled by LoadAndUpdateCategoriesTask, and a search
 * result list filled by SearchSubscriptionTask, which reruns on every non-empty edit of the search
 * box. Category names become SubscriptionCategory objects through toSubscriptionCategories, using
 * the icon map built by initChannelCategoryIcons. Both lists use this activity as their touch
 * listener, so dragging either one takes focus off the search box and hides the keyboard. Results
 * that come back from the preview and detail screens are passed on as RESULT_OK to whoever started
 * this activity.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.SubscriptionCategoryAdapter;
import com.qualeto.android.controller.adapter.SubscriptionListAdapter;
import com.qualeto.android.controller.task.ReadAndUpdateTask;
import com.qualeto.android.controller.task.SubscriptionOperationTask;
import com.qualeto.android.model.domain.SubscriptionCategory;
import com.qualeto.android.model.domain.SubscriptionType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobileSubscriptionInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

public class SubscriptionCenterActivity extends FlingGestureRoboActivity
        implements View.OnTouchListener {
    /**
     * Category name that getNew adds to the server list, also used as a key in the icon map.
     */
    public static final String SUBSCRIPTION_POPULAR = "订阅排行";

    @InjectView(R.id.list_view)
    private ListView categoryList;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private ImageLoader imageLoader;
    @InjectView(R.id.search_list)
    private ListView searchList;
    @InjectView(R.id.clear_text)
    private ImageView clearText;
    @InjectView(R.id.search_empty)
    private TextView emptyView;
    @InjectView(R.id.search_layout)
    private RelativeLayout searchLayout;
    /**
     * Maps a category name to its drawable resource id. It must be filled before
     * toSubscriptionCategories runs, since that method looks each name up here.
     */
    private Map<String, Integer> channelCategoryIcons;
    private SubscriptionCategoryAdapter subscriptionCenterAdapter;

    @InjectResource(R.string.path_subscription_categories)
    private String subscriptionCategoryCacheFile;

    @InjectView(R.id.search_box_layout)
    private LinearLayout searchBoxLayout;

    @InjectView(R.id.search_box)
    private EditText searchBox;

    @InjectView(R.id.searching_layout)
    private LinearLayout searchingLayout;

    private SubscriptionListAdapter searchResultAdapter;
    /**
     * One task instance is reused for every search; its execute(String) cancels the previous run
     * before starting again.
     */
    private SearchSubscriptionTask searchSubscriptionTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_center);

        searchBox.setHint(Utils.createIconPrefixSpan(getString(R.string.channel_search),
                getResources().getDrawable(
                        themeMode.isDayMode() ? R.drawable.ic_input_search : R.drawable.ic_input_search_night)));

        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Losing focus, which onTouch causes on a drag, hides the soft keyboard.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                }
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                    final int count) {
                // The clear button shows only while the box holds text.
                clearText.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                String query = s.toString();
                // A non-empty query shows the search overlay and starts a search on every edit.
                // Clearing the box, for example through clickOnClearText, hides the overlay
                // without searching.
                if (query.length() != 0) {
                    searchLayout.setVisibility(View.VISIBLE);
                    // searchSubscriptionTask is assigned further down in onCreate, but this
                    // callback only runs on a later text change, by which time it is set.
                    searchSubscriptionTask.execute(query);
                } else {
                    searchLayout.setVisibility(View.GONE);
                }
            }
        });

        Utils.disableOverScroll(categoryList);
        Utils.disableOverScroll(searchList);

        subscriptionCenterAdapter = new SubscriptionCategoryAdapter(this, imageLoader);
        categoryList.setAdapter(subscriptionCenterAdapter);
        categoryList.setOnTouchListener(this);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                SubscriptionCategory category = (SubscriptionCategory) parent.getAdapter()
                        .getItem(position);

                SubscriptionDetailActivity.startFrom(SubscriptionCenterActivity.this, category);
            }
        });

        // Created after the text watcher is registered, and before any text change can reach it.
        searchSubscriptionTask = new SearchSubscriptionTask();
        searchResultAdapter = new SubscriptionListAdapter(this, imageLoader);
        searchList.setAdapter(searchResultAdapter);
        searchList.setOnTouchListener(this);

        // Fills the icon map before the load task starts, so every category built in
        // toSubscriptionCategories can find its icon.
        initChannelCategoryIcons();
        new LoadAndUpdateCategoriesTask(this, new Handler(), new TypeReference<List<String>>() {
        }, getCategoriesCacheFilename()).execute();
    }

    @Override
    protected int getNightTheme() {
        return R.style.SubscriptionCenterActivityNight;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Results under request code 95 carry an "index" into the search results and a
                // "subscribed" flag. The flag is copied onto that item and the list redrawn, and
                // RESULT_OK is passed on to this activity's caller.
                case 95:
                    int index = data.getIntExtra("index", -1);
                    if (index < searchResultAdapter.getCount()) {
                        searchResultAdapter.getItem(index).setSubscribed(
                                data.getBooleanExtra("subscribed", false));
                        searchResultAdapter.notifyDataSetChanged();
                        setResult(RESULT_OK);
                    }
                    break;
                // A result from SubscriptionDetailActivity is passed on as RESULT_OK so the caller
                // of this screen sees the change too.
                case R.id.request_code_subscription_detail_activity:
                    setResult(RESULT_OK);
                default:
                    break;
            }
        }
    }

    /**
     * Keys are the category names the server returns, plus the two that getNew inserts. A name
     * with no key here gets a null icon in toSubscriptionCategories.
     */
    private void initChannelCategoryIcons() {
        channelCategoryIcons = new HashMap<String, Integer>();
        channelCategoryIcons.put("推荐", R.drawable.ic_channel_recommendation);
        channelCategoryIcons.put(SUBSCRIPTION_POPULAR, R.drawable.ic_channel_subscription_popular);
        channelCategoryIcons.put("热点新闻", R.drawable.ic_channel_hot_news);
        channelCategoryIcons.put("科技", R.drawable.ic_channel_technology);
        channelCategoryIcons.put("新闻", R.drawable.ic_channel_news);
        channelCategoryIcons.put("财经", R.drawable.ic_channel_finance);
        channelCategoryIcons.put("娱乐", R.drawable.ic_channel_enterainment);
        channelCategoryIcons.put("美图", R.drawable.ic_channel_pretty);
        channelCategoryIcons.put("体育", R.drawable.ic_channel_sports);
        channelCategoryIcons.put("创意", R.drawable.ic_channel_creativity);
        channelCategoryIcons.put("时尚", R.drawable.ic_channel_fashion);
        channelCategoryIcons.put("旅游", R.drawable.ic_channel_travel);
        channelCategoryIcons.put("人文", R.drawable.ic_channel_humanities);
        channelCategoryIcons.put("游戏", R.drawable.ic_channel_game);
        channelCategoryIcons.put("军事", R.drawable.ic_channel_military);
        channelCategoryIcons.put("汽车", R.drawable.ic_channel_auto);
        channelCategoryIcons.put("生活", R.drawable.ic_channel_life);
        channelCategoryIcons.put("健康", R.drawable.ic_channel_health);
        channelCategoryIcons.put("教育", R.drawable.ic_channel_education);
    }

    public void clickOnBack(View view) {
        finish();
    }

    public void clickOnClearText(View view) {
        searchBox.setText("");
    }

    public void clickOnMySubscription(View view) {
        startActivity(new Intent(this, MySubscriptionActivity.class));
    }

    public void clickOnSubscription(View view) {
        // The subscription comes from the view's plain tag, and its list position from the
        // R.id.position_tag tag. The position is what comes back as "index" in onActivityResult.
        SubscriptionPreviewActvity.startFrom(this, (MobileSubscriptionInfo) view.getTag(),
                (Integer) view.getTag(R.id.position_tag));
    }

    public void clickOnAddSubscription(View view) {
        MobileSubscriptionInfo subscriptionInfo = (MobileSubscriptionInfo) view.getTag();
        // A new task is made for every click. On success the search list is redrawn so it shows
        // the changed subscription state.
        new SubscriptionOperationTask(this) {
            @Override
            protected void onSuccess(final Void t) throws Exception {
                super.onSuccess(t);
                searchResultAdapter.notifyDataSetChanged();
            }
        }.execute(subscriptionInfo);
    }

    /**
     * Loads the category names over HTTP and shows a progress dialog while it runs. It is given a
     * cache filename, and it passes the list of names to the category adapter.
     */
    private class LoadAndUpdateCategoriesTask extends
            ReadAndUpdateTask<List<String>> {
        private ProgressingDialog progressDialog;

        private LoadAndUpdateCategoriesTask(Context context, Handler handler,
                TypeReference<List<String>> typeRef, String filename) {
            super(context, typeRef, handler, filename, false);
            progressDialog = new ProgressingDialog(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            progressDialog.show();
        }

        @Override
        protected void processOwnException(final Exception exception) throws RuntimeException {
            // Any failure shows a short toast, and the list keeps whatever it held before.
            contextToast.show(R.string.toast_load_categories_failed, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // The dialog closes whatever the outcome, a network failure included.
            progressDialog.dismiss();
        }

        @Override
        protected List<String> getNew() throws IOException {
            // Asks the server for the categories of type SITE and reads the "categoryNames" field
            // of the reply.
            Map<String, Object> httpParams = new HashMap<>();
            httpParams.put("type", "SITE");
            List<String> categories = httpHelper.get("subscription/available", httpParams,
                    new TypeReference<ArrayList<String>>() {
                    }, "categoryNames");
            // Both names are inserted at index 1, so the second insert pushes the first one down.
            // For a reply [A, B] the result is [A, SUBSCRIPTION_POPULAR, "热点新闻", B]. An empty
            // reply would make add(1, …) throw, and that exception ends up in processOwnException.
            categories.add(1, "热点新闻");
            categories.add(1, SUBSCRIPTION_POPULAR);
            return categories;
        }

        @Override
        protected void onData(List<String> result) {
            subscriptionCenterAdapter.setSubscriptionCategories(toSubscriptionCategories(result));
            // The dialog is dismissed here as well as in onFinally.
            progressDialog.dismiss();
        }
    }

    private String getCategoriesCacheFilename() {
        return FileHelper.filePath("categories", subscriptionCategoryCacheFile);
    }

    /**
     * Turns each name into a category with its icon and the subscription types shown for it,
     * keeping the input order. "推荐" gets a different display name plus SITE and KEYWORD. "美图" gets
     * only SITE, "热点新闻" gets only HOT, and every other name, SUBSCRIPTION_POPULAR included, gets
     * SITE and KEYWORD.
     */
    private List<SubscriptionCategory> toSubscriptionCategories(final List<String> data) {
        List<SubscriptionCategory> subscriptions = new ArrayList<SubscriptionCategory>();
        for (String categoryName : data) {
            SubscriptionCategory category = new SubscriptionCategory(categoryName, channelCategoryIcons.get(categoryName));
            if (categoryName.equals("推荐")) {
                category.setDiaplayName("编辑推荐");
                category.getTypes().add(SubscriptionType.SITE);
                category.getTypes().add(SubscriptionType.KEYWORD);
            } else if (categoryName.equals("美图")) {
                category.getTypes().add(SubscriptionType.SITE);
            } else if (categoryName.equals("热点新闻")) {
                category.getTypes().add(SubscriptionType.HOT);
            } else {
                category.getTypes().add(SubscriptionType.SITE);
                category.getTypes().add(SubscriptionType.KEYWORD);
            }

            subscriptions.add(category);
        }

        return subscriptions;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Only a drag clears focus, so a plain tap still reaches the item click listener.
        // Returning false lets the list handle the event and scroll as usual.
        if (event.getAction() == MotionEvent.ACTION_MOVE)
            searchBox.clearFocus();

        return false;
    }

    /**
     * Runs one name search. Before the call it empties the old results and shows the searching
     * indicator; after it, the indicator is hidden whatever the outcome.
     */
    private class SearchSubscriptionTask extends SafeAsyncTask<List<MobileSubscriptionInfo>> {
        /**
         * Query text, set by execute(String) just before the task runs and read by call().
         */
        private String name;

        @Override
        protected void onPreExecute() throws Exception {
            searchResultAdapter.clearSubscriptionInfos();
            emptyView.setVisibility(View.GONE);
            searchingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public List<MobileSubscriptionInfo> call() throws Exception {
            Map<String, Object> httpParams = new HashMap<>();
            // The query goes out as parameter "q", and the reply's "subscriptionInfos" field is
            // read as the result list.
            httpParams.put("q", name);
            return httpHelper.get("subscription/search", httpParams,
                    new TypeReference<ArrayList<MobileSubscriptionInfo>>() {
                    }, "subscriptionInfos");
        }

        @Override
        protected void onSuccess(List<MobileSubscriptionInfo> subscriptionInfos) throws Exception {
            // An empty result shows the empty view and leaves the adapter as onPreExecute cleared
            // it.
            if (subscriptionInfos.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
                searchResultAdapter.setSubscriptionInfos(subscriptionInfos);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            searchingLayout.setVisibility(View.GONE);
        }

        public void execute(String name) {
            try {
                // Stops the previous search, if one is running, so its results cannot overwrite
                // those of the newer query.
                cancel(true);
            } catch (UnsupportedOperationException ex) {
                // the task may not have been started yet
            }
            this.name = name;
            execute();
        }
    }
}
