/*
 * A screen for finding people to follow. On creation it shows a progress dialog and starts two
 * ReadAndUpdateTask loads, one for registered friends and one for suggested elites, and both feed
 * the same AddFriendListAdapter. The search icon switches the top bar into search mode, and each
 * text change then goes through SearchUserTask into a second list. Follow taps run
 * ChangeRelationTask and update both adapters. On destroy, users followed during the visit are
 * dropped from both lists before the lists are written back under their file names. The weibo
 * buttons load the user detail first and then hand off to a lazily built WeiboBindingHandler,
 * which also receives onActivityResult.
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
import com.qualeto.android.controller.adapter.AddFriendListAdapter;
import com.qualeto.android.controller.adapter.UserSearchResultAdapter;
import com.qualeto.android.controller.task.ChangeRelationTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ReadAndUpdateTask;
import com.qualeto.android.model.domain.NewFriend;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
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

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

@ContentView(R.layout.activity_add_friend)
public class AddFriendActivity extends FlingGestureRoboActivity implements View.OnTouchListener {
    /**
     * The same name goes to the loader task, to httpHelper.get and to saveRecommendUserList in
     * onDestroy, so the fetch and the rewrite share one file.
     */
    private static final String REGISTERED_FRIENDS_FILENAME = "registeredFriends";
    private static final String ELITES_FILENAME = "elites";
    @InjectView(R.id.list_view)
    private ListView usersList;
    @InjectView(R.id.search_list)
    private ListView searchList;
    @InjectView(R.id.search_box)
    private EditText searchBox;
    @InjectView(R.id.search_layout)
    private RelativeLayout searchLayout;
    @InjectView(R.id.search_empty)
    private TextView emptyView;
    @InjectView(R.id.searching_layout)
    private LinearLayout searchingLayout;
    @InjectView(R.id.search)
    private ImageView searchView;
    @InjectView(R.id.clear_text)
    private ImageView clearText;
    @InjectView(R.id.search_box_layout)
    private LinearLayout searchBoxLayout;
    @InjectView(R.id.top_bar_title)
    private TextView titleView;

    @InjectResource(R.string.search_user)
    private String searchUser;

    @Inject
    private UserService userService;
    @Inject
    protected ActivityService activityService;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    private AddFriendListAdapter addFriendListAdapter;
    /**
     * Both stay null until the first clickOnSearch, and afterTextChanged relies on that null check
     * to skip searching before then.
     */
    private UserSearchResultAdapter searchResultAdapter;
    private ProgressingDialog progressDialog;
    private SearchUserTask searchUserTask;

    /**
     * Built on first use by getWeiboBindingHandler and reused after that, so later callbacks reach
     * one instance.
     */
    private WeiboBindingHandler weiboBindingHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with activityService.remove in onDestroy.
        activityService.add(this, false);
        Utils.disableOverScroll(usersList);
        Utils.disableOverScroll(searchList);
        titleView.setText(R.string.add_friends);
        searchBoxLayout.setBackgroundResource(R.drawable.input_box_bg_1);
        clearText.setImageResource(R.drawable.ic_top_bar_clear_input);
        searchBox.setHint(Utils.createIconPrefixSpan(searchUser, getResources().getDrawable(R.drawable.ic_top_bar_input_search)));
        searchBox.setHintTextColor(getResources().getColor(R.color.top_bar_input_hint));
        // Losing focus hides the soft keyboard. onTouch clears focus when either list is dragged,
        // so scrolling also closes the keyboard.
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearText.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                // An empty query hides the results panel and starts nothing. For example,
                // clickOnSearch calls setText(""), which arrives here with "" and hides results
                // left from an earlier search.
                if (query.length() != 0 && searchUserTask != null) {
                    searchLayout.setVisibility(View.VISIBLE);
                    // Runs only once clickOnSearch has created searchUserTask.
                    searchUserTask.execute(query);
                } else {
                    searchLayout.setVisibility(View.GONE);
                }
            }
        });

        progressDialog = new ProgressingDialog(this);
        // The dialog closes only when an onData call gets true from refreshDataSet. onDestroy
        // dismisses it again in case neither load got there.
        progressDialog.show();

        addFriendListAdapter = new AddFriendListAdapter(this, imageLoader);
        usersList.setAdapter(addFriendListAdapter);
        usersList.setOnTouchListener(this);

        // One Handler, created here on the main thread, is shared by both loader tasks.
        final Handler handler = new Handler();
        TypeReference<List<NewFriend>> newFriendTypeRef = new TypeReference<List<NewFriend>>() {
        };
        new ReadAndUpdateTask<List<NewFriend>>(getApplicationContext(), newFriendTypeRef, handler, REGISTERED_FRIENDS_FILENAME, true) {
            @Override
            protected void onData(List<NewFriend> registeredFriends) {
                addFriendListAdapter.setRegisteredFriends(registeredFriends);
                // Either loader may be the one whose refresh returns true and closes the dialog.
                if (addFriendListAdapter.refreshDataSet()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected List<NewFriend> getNew() throws JacksonMapper.JacksonException, IOException {
                List<MobileFriend> result = httpHelper.get("friends/registered", Collections.<String, Object>emptyMap(), new TypeReference<List<MobileFriend>>() {
                }, REGISTERED_FRIENDS_FILENAME);
                List<NewFriend> newFriends = Utils.transformList(result, new Utils.Transformer<MobileFriend, NewFriend>() {
                    @Override
                    public NewFriend transform(MobileFriend mf) {
                        // The label depends on where the friend was found. A type equal to SINA's
                        // or QQ's display name wraps the screen name in that app's string
                        // resource, and any other type uses the display name unchanged.
                        if (MobileSocialConnectApp.SINA.getDisplayName().equals(mf.getType())) {
                            return new NewFriend(mf.getUser(), AddFriendActivity.this.getString(R.string.sina_weibo_screenname, mf.getDisplayName()));
                        } else if (MobileSocialConnectApp.QQ.getDisplayName().equals(mf.getType())) {
                            return new NewFriend(mf.getUser(), AddFriendActivity.this.getString(R.string.qq_weibo_screenname, mf.getDisplayName()));
                        } else {
                            return new NewFriend(mf.getUser(), mf.getDisplayName());
                        }
                    }
                });
                return newFriends;
            }

            @Override
            protected void processOwnException(Exception e) throws RuntimeException {
                // A failed load only shows a toast. The dialog is left to the other loader or to
                // onDestroy.
                contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
            }
        }.execute();
        new ReadAndUpdateTask<List<NewFriend>>(getApplicationContext(), newFriendTypeRef, handler, ELITES_FILENAME, true) {
            @Override
            protected void onData(List<NewFriend> elites) {
                addFriendListAdapter.setElites(elites);
                if (addFriendListAdapter.refreshDataSet()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected List<NewFriend> getNew() throws JacksonMapper.JacksonException, IOException {
                List<MobileElite> result = httpHelper.get("follow/suggestion/elite", Collections.<String, Object>emptyMap(), new TypeReference<List<MobileElite>>() {
                }, ELITES_FILENAME);
                // Each elite shows its introduction as its text, and the list is presized to the
                // response length.
                List<NewFriend> newFriends = new ArrayList<NewFriend>(result.size());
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
    protected void onDestroy() {
        activityService.remove(this);
        super.onDestroy();
        // The files are rewritten only when something was followed during this visit. Otherwise
        // they are left as the loaders last had them.
        Set<MobileUser> followed = addFriendListAdapter.getFollowed();
        if (!followed.isEmpty()) {
            saveRecommendUserList(addFriendListAdapter.getRegisteredFriends(), followed, REGISTERED_FRIENDS_FILENAME);
            saveRecommendUserList(addFriendListAdapter.getElites(), followed, ELITES_FILENAME);
        }
        addFriendListAdapter = null;
        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Removes every followed user from the given list in place, which is the adapter's own list,
     * and then writes what remains to filename. Matches are gathered first and removed in one
     * removeAll, so the loop never changes the list it is walking. For example, users [A, B, C]
     * with followed {B} writes [A, C]. A null list, meaning that loader never delivered, writes
     * nothing. An IOException is rethrown unchecked.
     */
    private void saveRecommendUserList(List<NewFriend> users, Set<MobileUser> followed, String filename) {
        if (users != null) {
            List<NewFriend> toBeRemoved = new ArrayList<NewFriend>();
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
        // Binding results come back here and are passed to the handler, which is created now if no
        // button built it first.
        getWeiboBindingHandler().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both callbacks end by opening WeiboFriendsActivity for the bound app. onBound first reloads
     * the user detail with the true flag and opens the friends screen only when that load
     * succeeds.
     */
    private WeiboBindingHandler getWeiboBindingHandler() {
        if (weiboBindingHandler == null) {
            weiboBindingHandler = new WeiboBindingHandler(this) {
                @Override
                protected void afterBound(MobileSocialConnectApp app) {
                    WeiboFriendsActivity.startFrom(AddFriendActivity.this, app);
                }

                @Override
                public void onBound(final MobileSocialConnectApp app) {
                    AddFriendActivity.this.loadUserDetailInfoTask.execute(AddFriendActivity.this, true, new LoadUserDetailInfoTask.LoadCallback() {
                        @Override
                        protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                            WeiboFriendsActivity.startFrom(AddFriendActivity.this, app);
                        }
                    });
                }
            };
        }
        return weiboBindingHandler;
    }

    public void showSinaFriends(View v) {
        loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {
            @Override
            protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                // The flag tells the handler whether the current user's app names already include
                // SINA, that is, whether the account is already bound.
                getWeiboBindingHandler().clickOnSinaWeibo(userDetailInfo.getUserDetail().getAppUserNames().containsKey(MobileSocialConnectApp.SINA));
            }
        });
    }

    public void showQQFriends(View v) {
        loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {
            @Override
            protected void onSuccess(final Context context, UserDetailInfo userDetailInfo) {
                // Same as showSinaFriends, but it checks whether QQ is among the bound app names.
                getWeiboBindingHandler().clickOnQQWeibo(userDetailInfo.getUserDetail().getAppUserNames().containsKey(MobileSocialConnectApp.QQ));
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dragging clears focus, which triggers the focus listener that hides the keyboard.
        // Returning false leaves the event for the list to scroll.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            searchBox.clearFocus();
        }
        return false;
    }

    public void clickOnBack(View view) {
        // In search mode, back leaves search mode: it hides the keyboard, the search box and the
        // results, and brings back the title and search icon. Only outside search mode does it
        // close the screen.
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
        // Hardware back goes through the same path as the top bar button.
        clickOnBack(null);
    }

    /**
     * The first task and the result adapter are built on the first search only. Each query then
     * runs on a fresh task.
     */
    public void clickOnSearch(View view) {
        if (searchUserTask == null) {
            searchUserTask = new SearchUserTask();
            searchResultAdapter = new UserSearchResultAdapter(this, userService.getLoginUserInfo().getUser(), imageLoader);
            searchList.setAdapter(searchResultAdapter);
            searchList.setOnTouchListener(this);
        }
        searchView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        searchBoxLayout.setVisibility(View.VISIBLE);
        // Clearing the text here also hides any earlier results, through afterTextChanged.
        searchBox.setText("");
        searchBox.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
    }

    public void clickOnClearText(View view) {
        searchBox.setText("");
    }

    public void clickOnFollow(View view) {
        // The plain tag holds the MobileUser. The user_info_tag slot holds the Boolean passed to
        // the task together with the user name.
        final MobileUser user = (MobileUser) view.getTag();
        new ChangeRelationTask(this) {
            @Override
            protected void updateAdapter() {
                // The search adapter is touched only while search mode is showing. The main list
                // is always updated, so a follow made from search results also shows up there.
                if (searchBoxLayout.isShown()) {
                    searchResultAdapter.updateFollowState(user);
                }
                addFriendListAdapter.updateFollowState(user);
            }
        }.execute(user.getName(), ((Boolean) view.getTag(R.id.user_info_tag)).booleanValue());
    }

    public void clickOnUser(View view) {
        // On user rows the plain tag holds the screen name string.
        String screenName = (String) view.getTag();
        UserActivity.startFrom(this, screenName);
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        super.updateSkins(skinMode);
        // Redraws the main list after the skin changes.
        addFriendListAdapter.notifyDataSetChanged();
    }

    /**
     * execute(String) cancels any run still in progress and starts the query on a fresh instance,
     * which becomes searchUserTask. Only that instance updates the views.
     */
    private class SearchUserTask extends SafeAsyncTask<List<MobileUserSearchResult>> {
        /**
         * Set by execute on the new instance before that instance runs. call() sends it as the "q"
         * parameter.
         */
        private String query;

        @Override
        protected void onPreExecute() throws Exception {
            // A superseded instance skips its UI work. For example, typing "a" then "ab" cancels
            // the "a" run and makes the "ab" run the current searchUserTask, so any callback from
            // the "a" run returns here without touching the views.
            if (searchUserTask != this) {
                return;
            }
            // Old results are cleared and the spinner is shown before each new query.
            searchResultAdapter.clear();
            emptyView.setVisibility(View.GONE);
            searchingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public List<MobileUserSearchResult> call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("q", query);
            return httpHelper.get("search/user", httpParams, new TypeReference<ArrayList<MobileUserSearchResult>>() {
            }, "users");
        }

        @Override
        protected void onFinally() throws RuntimeException {
            if (searchUserTask != this) {
                return;
            }
            searchingLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onSuccess(List<MobileUserSearchResult> userSearchResult) throws Exception {
            if (searchUserTask != this) {
                return;
            }
            searchResultAdapter.setUserResults(userSearchResult);
            // An empty response shows the "no results" view instead of a blank list.
            emptyView.setVisibility(userSearchResult.isEmpty() ? View.VISIBLE : View.GONE);
        }

        public void execute(String query) {
            try {
                // afterTextChanged always calls this on the current searchUserTask, so the run
                // being cancelled is the latest one.
                cancel(true);
            } catch (UnsupportedOperationException e) {
                // nothing running to cancel yet
            }
            SearchUserTask next = new SearchUserTask();
            next.query = query;
            searchUserTask = next;
            // This is the inherited no-argument execute of SafeAsyncTask, not this overload, so it
            // starts the query rather than cancelling again.
            next.execute();
        }
    }
}
