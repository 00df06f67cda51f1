/*
 * Shows the user's subscriptions in a drag-to-reorder list and keeps the server's order in step
 * with it. On create, a one-thread executor fetches the list over HTTP and saves it to a file
 * cache, while a SafeAsyncTask shows a progress dialog and waits for that fetch. If the fetch has
 * not produced a list within 3 seconds, the task falls back to the cache. When a row is dropped,
 * the adapter's current id order is posted to the server and the main screen's channel list is
 * reloaded. Deleting a row asks for confirmation and then runs a SubscriptionOperationTask.
 * onDestroy shuts the executor down and releases the list, adapter and tasks.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.MySubscriptionListAdapter;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.task.SubscriptionOperationTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.TouchListView;
import com.qualeto.model.domain.mobile.MobileSubscription;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

/**
 * Both the fetch Future and the loader task are local to onCreate, so no field tracks whether
 * loading is still in progress.
 */
public class MySubscriptionActivity extends FlingGestureRoboActivity {

    private final static Logger logger = new Logger(MySubscriptionActivity.class);

    @Inject
    private TopBar topBar;

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private FileHelper fileHelper;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private UserService userService;

    @Inject
    private ActivityService activityService;

    @InjectView(R.id.my_subscriptoin_list)
    private TouchListView mySubscriptionList;

    @InjectResource(R.string.path_my_subscriptions_filename)
    private String mySubscriptionsCacheFilename;

    private MySubscriptionListAdapter mySubscriptionAdapter;

    private SubscriptionOperationTask subscriptionOperationTask;
    private OrderSubscriptionTask orderSubscriptionTask;

    private ExecutorService executorService;
    private ProgressingDialog loadSubscriptionsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_subscription);

        topBar.setTitle(R.string.my_subscriptions);

        initMySubscriptionList();

        // Only one Callable is ever submitted to this pool, so its single thread runs just the
        // subscription fetch.
        executorService = Executors.newScheduledThreadPool(1);
        final Future<List<MobileSubscription>> futureTask = executorService
            .submit(new Callable<List<MobileSubscription>>() {
                @Override
                public List<MobileSubscription> call() throws Exception {
                    List<MobileSubscription> mobileSubscriptions;
                    try {
                        mobileSubscriptions = httpHelper.get("subscription", Collections.<String, Object> emptyMap(),
                            new TypeReference<ArrayList<MobileSubscription>>() {
                            }, "subscriptions");

                        // The cache is written only after a successful fetch, so a later fallback
                        // read returns the last list that loaded.
                        fileHelper.write(mobileSubscriptions, mySubscriptionsCacheFilename);

                    } catch (HttpHelper.AuthenticationException e) {
                        // After an authentication failure the user info is marked invalid and a
                        // re-login starts; returning null makes the waiting task fall back to the
                        // cache.
                        userService.markUserInfoInvalid();
                        Utils.reLogin(MySubscriptionActivity.this);
                        mobileSubscriptions = null;
                    } catch (IOException e) {
                        logger.w("Fallback to get subscriptions from file cache.", e);
                        // Rethrowing makes futureTask.get throw ExecutionException, and the loader
                        // treats that as a request that cannot succeed.
                        throw e;
                    }
                    return mobileSubscriptions;
                }
            });

        new SafeAsyncTask<List<MobileSubscription>>() {
            @Override
            protected void onPreExecute() throws Exception {
                loadSubscriptionsDialog = new ProgressingDialog(MySubscriptionActivity.this,
                    R.string.loading_channels);
                loadSubscriptionsDialog.show();
            }

            @Override
            public List<MobileSubscription> call() {
                List<MobileSubscription> mobileSubscriptions = null;
                // Set only on interruption or a failed fetch. A timeout leaves it false because
                // the fetch may still finish later.
                boolean isRequestCanceled = false;
                try {
                    // Waits at most 3000 ms, so the progress dialog does not hang on a slow
                    // network while a cached list exists.
                    mobileSubscriptions = futureTask.get(3000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    isRequestCanceled = true;
                    logger.w(e);
                } catch (ExecutionException e) {
                    isRequestCanceled = true;
                    logger.w(e);
                } catch (TimeoutException e) {
                    logger.w(e);
                }
                // The list is null here after a timeout, a failed or interrupted wait, or the
                // authentication path, and each of these tries the cache.
                if (mobileSubscriptions == null) {
                    try {
                        mobileSubscriptions = fileHelper.read(mySubscriptionsCacheFilename,
                            new TypeReference<ArrayList<MobileSubscription>>() {
                            });
                    } catch (JacksonMapper.JacksonException e) {
                        // A cache that cannot be parsed ends the task with an exception, so
                        // onSuccess does not run and the adapter is not updated.
                        throw new RuntimeException(e);
                    }

                    // An empty cache with a fetch still in progress falls back to an unbounded
                    // wait. For example, if the fetch takes 5 s and the cache is empty, the 3 s
                    // timeout is hit, the cache read returns empty, and this wait blocks about 2 s
                    // more.
                    if (!isRequestCanceled && mobileSubscriptions.isEmpty()) {
                        try {
                            mobileSubscriptions = futureTask.get();
                        } catch (InterruptedException e) {
                            logger.w(e);
                        } catch (ExecutionException e) {
                            logger.w(e);
                        }
                    }
                }
                return mobileSubscriptions;
            }

            @Override
            protected void onSuccess(List<MobileSubscription> mobileSubscriptions) throws Exception {
                // Runs on the UI thread with whatever list call returned, whether from the network
                // or the cache.
                mySubscriptionAdapter.setSubscriptions(mobileSubscriptions);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Dismisses the dialog whether loading succeeded or threw.
                loadSubscriptionsDialog.dismiss();
            }

        }.execute();
    }

    @Override
    protected int getNightTheme() {
        return R.style.MySubscriptionActivityNight;
    }

    private void initMySubscriptionList() {
        mySubscriptionAdapter = new MySubscriptionListAdapter(this, imageLoader);
        mySubscriptionList.setAdapter(mySubscriptionAdapter);
        // Rows move in the adapter while the finger drags, so getIdsArray already reflects the new
        // order when the drop arrives.
        mySubscriptionList.setDragListener(new TouchListView.DragListener() {
            @Override
            public void drag(int from, int to) {
                if (from != to) {
                    mySubscriptionAdapter.move(from, to);
                }
            }
        });
        mySubscriptionList.setDropListener(new TouchListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // One OrderSubscriptionTask is created on the first drop, and the same instance is
                // executed again on every later drop.
                mySubscriptionAdapter.clearDragPosition();
                if (orderSubscriptionTask == null) {
                    orderSubscriptionTask = new OrderSubscriptionTask(MySubscriptionActivity.this);
                }
                orderSubscriptionTask.execute();
            }
        });
    }

    public void clickOnDeleteSubscription(final View view) {
        // Each delete button carries the MobileSubscription of its row as its view tag.
        final MobileSubscription subscription = (MobileSubscription) view.getTag();
        new MessageDialog.ConfirmDialogBuilder(MySubscriptionActivity.this,
            getString(R.string.dialog_message_delete_subscription, subscription.getName())) {

            @Override
            protected void onConfirm() {
                if (subscriptionOperationTask == null) {
                    // The task is created on the first confirmed delete and reused afterwards.
                    // After the server call succeeds, it removes the subscription given by
                    // getSubscription() from the list.
                    subscriptionOperationTask = new SubscriptionOperationTask(context) {
                        @Override
                        protected void onSuccess(Void t) throws Exception {
                            super.onSuccess(t);
                            mySubscriptionAdapter.remove(getSubscription());
                        }
                    };
                }
                subscriptionOperationTask.execute(subscription, true);
            }
        }.show();
    }

    /**
     * Posts the current row order to the server, then asks the main screen's channel list to
     * reload so it shows the new order.
     */
    private class OrderSubscriptionTask extends QualetoAsyncTask<Void> {

        protected OrderSubscriptionTask(Context context) {
            super(context);
        }

        @Override
        public Void call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            // The ids are read from the adapter when the task runs, so they follow every drag made
            // before the drop.
            httpParams.put("ids[]", mySubscriptionAdapter.getIdsArray());
            httpHelper.post("subscription/reorder", httpParams);
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            MainActivity mainActivity = (MainActivity) activityService.getMainActivity();
            // When the main activity is not available, no reload is requested.
            if (mainActivity != null) {
                ChannelListFragment channelListFragment = mainActivity.getFragment(ChannelListFragment.class);
                channelListFragment.requestInitChannel(false);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // shutdown stops new submissions but does not interrupt a fetch that is already running.
        if (executorService != null) {
            executorService.shutdown();
        }
        // Dismissing a still-showing dialog here keeps its window from staying attached to the
        // destroyed activity.
        if (loadSubscriptionsDialog != null && loadSubscriptionsDialog.isShowing()) {
            loadSubscriptionsDialog.dismiss();
        }
        subscriptionOperationTask = null;
        orderSubscriptionTask = null;
        mySubscriptionAdapter = null;

        // Clearing the listeners and the adapter drops the list's references to this activity's
        // callbacks before the view reference is released.
        mySubscriptionList.setDragListener(null);
        mySubscriptionList.setDropListener(null);
        mySubscriptionList.setAdapter(null);
        mySubscriptionList = null;

        super.onDestroy();
    }

}
