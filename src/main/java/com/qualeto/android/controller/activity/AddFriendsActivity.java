/*
 * Shows suggested people to follow and a user search. onCreate starts two ReadAndUpdateTasks, one
 * for registered friends and one for elites. Each maps server results to NewFriend items for a
 * shared adapter, and the adapter's refreshDataSet result decides when the progress dialog closes.
 * The search box, opened by clickOnSearch, sends each non-empty text change to a new
 * SearchUserTask, and searchUserTask names the only task whose results reach the views. Follow
 * changes update both adapters. On destroy, followed users are dropped from both lists before the
 * lists are written back to their files. The Sina and QQ friend buttons load user details and then
 * go through a WeiboBindingHandler made on first use.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.WeiboBindingHandler;
import com.qualeto.android.controller.adapter.AddFriendsListAdapter;
import com.qualeto.android.controller.adapter.UserSearchResultAdapter;
import com.qualeto.android.controller.task.ChangeRelationTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ReadAndUpdateTask;
import com.qualeto.android.model.domain.NewFriend;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobileElite;
import com.qualeto.model.domain.mobile.MobileFriend;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserSearchResult;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

public class AddFriendsActivity extends FlingGestureRoboActivity implements View.OnTouchListener{
    /**
     * Each file name is used both for the ReadAndUpdateTask and as the last argument of
     * httpHelper.get, and onDestroy writes the pruned lists back under the same names.
     */
    private static final String REGISTERED_FRIENDS_FILENAME = "registeredFriends";
    private static final String ELITES_FILENAME = "elites";
    @Inject
    private FileHelper fileHelper;

    @Inject
    protected ActivityService activityService;

    @Inject
    private UserService userService;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private ImageLoader imageLoader;

    //views.
    @InjectView(R.id.list_view)
    private ListView usersList;
    @InjectView(R.id.search)
    private ImageView searchView;
    @InjectView(R.id.top_bar_title)
    private TextView titleView;
    @InjectView(R.id.search_layout)
    private RelativeLayout searchLayout;
    @InjectView(R.id.search_box_layout)
    private LinearLayout searchBoxLayout;
    @InjectView(R.id.search_box)
    private EditText searchBox;
    @InjectView(R.id.searching_layout)
    private LinearLayout searchingLayout;
    @InjectView(R.id.clear_text)
    private ImageView clearText;
    @InjectResource(R.string.search_all_user)
    private String searchUser;
    @InjectView(R.id.search_list)
    private ListView searchList;
    @InjectView(R.id.search_empty)
    private TextView emptyView;
    /**
     * This one task instance is shared by both weibo buttons and by the binding callback.
     */
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    //adapters.
    private AddFriendsListAdapter addFriendsListAdapter;
    /**
     * This stays null until the first clickOnSearch. clickOnFollow touches it only while the
     * search box is shown, which needs that call first.
     */
    private UserSearchResultAdapter searchResultAdapter;

    //tasks.
    private SearchUserTask searchUserTask;

    //other fields.
    private ProgressingDialog progressDialog;
    /**
     * getWeiboBindingHandler creates this on first use, and every later call reuses it.
     */
    private WeiboBindingHandler weiboBindingHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends);

        Utils.disableOverScroll(usersList);
        Utils.disableOverScroll(searchList);
        titleView.setText(R.string.add_friends);

        // The hint gets a search-icon prefix, and the drawable depends on day or night mode.
        searchBox.setHint(Utils.createIconPrefixSpan(searchUser, getResources().getDrawable(themeMode.isDayMode() ? R.drawable.ic_top_bar_search_hint : R.drawable.ic_top_bar_search_hint_night)));
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard. onTouch clears focus when a list is dragged, so
                // scrolling either list dismisses it.
                if(!hasFocus){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                }
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the box has text.
                clearText.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                // Empty text hides the results panel instead of searching. clickOnSearch and
                // clickOnClearText both set empty text, so they land here.
                if (query.length() != 0 && searchUserTask != null) {
                    searchLayout.setVisibility(View.VISIBLE);
                    // Runs only once clickOnSearch has created searchUserTask. Text that a
                    // recreated screen restores earlier starts no search.
                    searchUserTask.execute(query);
                } else {
                    searchLayout.setVisibility(View.GONE);
                }
            }
        });

        progressDialog = new ProgressingDialog(this);
        // The dialog stays up until refreshDataSet returns true in either loader. onDestroy also
        // dismisses it.
        progressDialog.show();
        addFriendsListAdapter = new AddFriendsListAdapter(this, imageLoader);
        usersList.setAdapter(addFriendsListAdapter);
        usersList.setOnTouchListener(this);

        // The Handler is made in onCreate, on the UI thread, and both loaders share it.
        final Handler handler = new Handler();
        TypeReference<List<NewFriend>> newFriendTypeRef = new TypeReference<List<NewFriend>>() {
        };
        new ReadAndUpdateTask<List<NewFriend>>(getApplicationContext(), newFriendTypeRef, handler, REGISTERED_FRIENDS_FILENAME, true) {
            @Override
            protected void onData(List<NewFriend> data) {
                addFriendsListAdapter.setRegisteredFriends(data);
                // The dialog closes only when refreshDataSet returns true. A false result leaves
                // it showing until a later onData call.
                if (addFriendsListAdapter.refreshDataSet()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected List<NewFriend> getNew() throws JacksonMapper.JacksonException, IOException {
                // The query map is empty, and the last argument is the same file name the task was
                // given.
                List<MobileFriend> result = httpHelper.get("friends/registered", Collections.emptyMap(),
                        new TypeReference<List<MobileFriend>>() {
                        }, REGISTERED_FRIENDS_FILENAME);
                List<NewFriend> newFriends = Utils.transformList(result, new Utils.Transformer<MobileFriend, NewFriend>() {
                    @Override
                    public NewFriend transform(MobileFriend mf) {
                        // Friends whose type equals SINA's display name are shown through
                        // sina_weibo_screenname around their display name. QQ friends are shown
                        // through qq_weibo_screenname. Any other type shows the bare display name.
                        return MobileSocialConnectApp.SINA.getDisplayName().equals(mf.getType()) ?
                                new NewFriend(mf.getUser(), getString(R.string.sina_weibo_screenname, mf.getDisplayName())) :
                                MobileSocialConnectApp.QQ.getDisplayName().equals(mf.getType()) ?
                                        new NewFriend(mf.getUser(), getString(R.string.qq_weibo_screenname, mf.getDisplayName())) :
                                        new NewFriend(mf.getUser(), mf.getDisplayName());
                    }
                });
                return newFriends;
            }

            @Override
            protected void processOwnException(Exception e) throws RuntimeException {
                // A load failure only shows a toast; this handler does not dismiss the progress
                // dialog.
                contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
            }
        }.execute();
        new ReadAndUpdateTask<List<NewFriend>>(getApplicationContext(), newFriendTypeRef, handler, ELITES_FILENAME, true) {
            @Override
            protected void onData(List<NewFriend> data) {
                addFriendsListAdapter.setElites(data);
                if (addFriendsListAdapter.refreshDataSet()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected List<NewFriend> getNew() throws JacksonMapper.JacksonException, IOException {
                List<MobileElite> result = httpHelper.get("follow/suggestion/elite", Collections.emptyMap(),
                        new TypeReference<List<MobileElite>>() {
                        }, ELITES_FILENAME);
                // Elites keep the server's order, and each one's introduction becomes the second
                // NewFriend value.
                List<NewFriend> newFriends = new ArrayList<>(result.size());
                for (MobileElite me : result) {
                    newFriends.add(new NewFriend(me.getUser(), me.getIntroduction()));
                }
                return newFriends;
            }

            @Override
            protected void processOwnException(Exception e) throws RuntimeException {
                contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
            }
        }.execute();
    }

    @Override
    protected int getNightTheme() {
        return R.style.AddFriendsActivityNight;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs after super.onDestroy. The files are rewritten only when something was
        // followed, so a screen with no follows leaves them as they were.
        Set<MobileUser> followed = addFriendsListAdapter.getFollowed();
        if (!followed.isEmpty()) {
            saveRecommendUserList(addFriendsListAdapter.getRegisteredFriends(), followed, REGISTERED_FRIENDS_FILENAME);
            saveRecommendUserList(addFriendsListAdapter.getElites(), followed, ELITES_FILENAME);
        }
        addFriendsListAdapter = null;
        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Removes followed users from the given list and writes the rest to the file. For example, [A,
     * B, C] with B followed writes [A, C]. A null list, such as one that never loaded, is skipped.
     * A write failure is rethrown as a RuntimeException.
     */
    private void saveRecommendUserList(List<NewFriend> users, Set<MobileUser> followed, String filename) {
        if (users != null) {
            // Matches are collected first and removed afterwards, because removing inside the
            // for-each could throw ConcurrentModificationException.
            List<NewFriend> toBeRemoved = new ArrayList<>();
            for (NewFriend friend : users) {
                if (followed.contains(friend.getUser())) {
                    toBeRemoved.add(friend);
                }
            }
            users.removeAll(toBeRemoved);
            try {
                fileHelper.write(users, filename);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the binding handler, which is created here if it does not
        // exist yet.
        getWeiboBindingHandler().onActivityResult(requestCode, resultCode, data);
    }

    private WeiboBindingHandler getWeiboBindingHandler() {
        if (weiboBindingHandler == null) {
            // onBound reloads the user details, passing true, before opening WeiboFriendsActivity;
            // afterBound opens it directly.
            weiboBindingHandler = new WeiboBindingHandler(this) {
                @Override
                public void onBound(final MobileSocialConnectApp app) {
                    loadUserDetailInfoTask.execute(AddFriendsActivity.this, true, new LoadUserDetailInfoTask.LoadCallback() {
                        @Override
                        protected void onSuccess(Context context, UserDetailInfo data) {
                            WeiboFriendsActivity.startFrom(AddFriendsActivity.this, app);
                        }
                    });
                }

                @Override
                protected void afterBound(MobileSocialConnectApp app) {
                    WeiboFriendsActivity.startFrom(AddFriendsActivity.this, app);
                }
            };
        }
        return weiboBindingHandler;
    }

    public void showSinaFriends(View v) {
        loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {
            @Override
            protected void onSuccess(Context context, UserDetailInfo data) {
                // The handler is told whether SINA is already among the user's app account names.
                getWeiboBindingHandler().clickOnSinaWeibo(data.getUserDetail().getAppUserNames().containsKey(MobileSocialConnectApp.SINA));
            }
        });
    }

    public void showQQFriends(View v) {
        loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {
            @Override
            protected void onSuccess(Context context, UserDetailInfo data) {
                // This is the QQ counterpart of showSinaFriends: it reports whether QQ is already
                // among the user's app account names.
                getWeiboBindingHandler().clickOnQQWeibo(data.getUserDetail().getAppUserNames().containsKey(MobileSocialConnectApp.QQ));
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a drag clears focus. Returning false leaves every event unconsumed, so the list
        // still scrolls and handles taps.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            searchBox.clearFocus();
        }
        return false;
    }

    //event handlers.
    public void clickOnBack(View view) {
        // While the search box is shown, Back closes it and restores the title bar instead of
        // leaving the screen.
        if (searchBoxLayout.isShown()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

            searchView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);

            searchBoxLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware Back key takes the same path. clickOnBack never reads its view, so passing
        // null is harmless.
        clickOnBack(null);
    }

    public void clickOnSearch(View view) {
        // The first task, adapter and list listener are set up only on the first opening of the
        // search. Later openings reuse them, and each query runs on a fresh task.
        if (searchUserTask == null) {
            searchUserTask = new SearchUserTask();
            // This calls getUser on getLoginUserInfo with no null check, so the first search needs
            // a logged-in user.
            searchResultAdapter = new UserSearchResultAdapter(this, userService.getLoginUserInfo().getUser(), imageLoader);
            searchList.setAdapter(searchResultAdapter);
            searchList.setOnTouchListener(this);
        }
        searchView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        searchBoxLayout.setVisibility(View.VISIBLE);

        // Setting empty text fires afterTextChanged with an empty string, which hides old results
        // instead of starting a search.
        searchBox.setText("");
        searchBox.requestFocus();

        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
    }

    public void clickOnClearText(View view) {
        searchBox.setText("");
    }

    public void clickOnFollow(View view) {
        // The view's tag holds the user. The Boolean under R.id.user_info_tag is passed as the
        // task's second argument.
        final MobileUser user = (MobileUser) view.getTag();
        new ChangeRelationTask(this) {

            @Override
            protected void updateAdapter() {
                // The search adapter exists only after clickOnSearch, which is the only code that
                // shows the search box.
                if (searchBoxLayout.isShown()) {
                    searchResultAdapter.updateFollowState(user);
                }
                addFriendsListAdapter.updateFollowState(user);
            }
        }.execute(user.getName(), ((Boolean) view.getTag(R.id.user_info_tag)).booleanValue());
    }

    public void clickOnUser(View view) {
        // On these views the plain tag holds a screen name, not a MobileUser as in clickOnFollow.
        String screenName = (String) view.getTag();
        UserActivity.startFrom(this, screenName);
    }

    /**
     * Fetches users matching the search box text. execute(String) starts each query on a fresh
     * instance, which becomes searchUserTask. Only that instance updates the views.
     */
    private class SearchUserTask extends SafeAsyncTask<List<MobileUserSearchResult>> {
        /**
         * execute(String) sets this on the fresh instance before starting it, and call reads it on
         * the background thread.
         */
        private String query;

        @Override
        protected void onPreExecute() throws Exception {
            // Each callback returns early on a stale task, so only the latest search clears the
            // list and shows the spinner.
            if (searchUserTask != this) {
                return;
            }
            searchResultAdapter.clear();
            emptyView.setVisibility(View.GONE);
            searchingLayout.setVisibility(View.VISIBLE);

        }

        @Override
        public List<MobileUserSearchResult> call() throws Exception {
            // The query is sent as the q parameter, and "users" is passed as the last argument.
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("q", query);

            return httpHelper.get("search/user", httpParams, new TypeReference<ArrayList<MobileUserSearchResult>>() {
            }, "users");
        }

        @Override
        protected void onSuccess(List<MobileUserSearchResult> userSearchResult) throws Exception {
            if (searchUserTask != this) {
                return;
            }
            searchResultAdapter.setUserResults(userSearchResult);
            // An empty result list shows the empty view, and a non-empty one hides it.
            emptyView.setVisibility(userSearchResult.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            if (searchUserTask != this) {
                return;
            }
            // The spinner is hidden when the latest search ends, whether it succeeded or failed.
            searchingLayout.setVisibility(View.GONE);
        }

        /**
         * Any search still running is cancelled, and only the fresh task of the new query updates the
         * views, so stale results do not overwrite newer ones. If cancel throws UnsupportedOperationException, the exception
         * is ignored.
         */
        public void execute(String query) {
            try {
                // This cancels the instance it is called on, which afterTextChanged makes sure is
                // the current searchUserTask. Passing true allows its running call to be
                // interrupted.
                this.cancel(true);
            } catch (UnsupportedOperationException e) {
                //cancelling may be unsupported; ignore.
            }
            SearchUserTask next = new SearchUserTask();
            next.query = query;
            // searchUserTask is replaced before the start, so every callback of next sees it as
            // current and the old task's callbacks return early. next.execute() is the inherited
            // no-argument start, not this overload.
            searchUserTask = next;
            next.execute();
        }
    }
}
