/*
 * Toggles a subscription: call posts the subscription id to subscription/remove when it is
 * currently subscribed, and to subscription/add otherwise. On success the local flag is flipped to
 * match, and if a main activity is available its channel list is asked to reload. Both execute
 * overloads end in the MobileSubscriptionInfo form.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.model.domain.mobile.MobileSubscription;
import com.qualeto.model.domain.mobile.MobileSubscriptionInfo;

import java.util.HashMap;
import java.util.Map;

public class SubscriptionOperationTask extends ProgressAsyncTask<Void> {
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private ActivityService activityService;

	private MobileSubscriptionInfo subscriptionInfo;

	public SubscriptionOperationTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		String path = subscriptionInfo.isSubscribed() ? "subscription/remove" : "subscription/add";
		httpParams.put("id", subscriptionInfo.getSubscription().getId());
		httpHelper.post(path, httpParams);
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		// The flag is flipped only after the server call succeeds, so after a failure the object
		// still holds the old state.
		subscriptionInfo.setSubscribed(!subscriptionInfo.isSubscribed());
        MainActivity activity = (MainActivity) activityService.getMainActivity();
        // A null main activity skips the channel refresh.
        if (activity != null) {
            ChannelListFragment channelListFragment = activity.getFragment(ChannelListFragment.class);
            channelListFragment.requestInitChannel(false);
        }
	}

	public void execute(MobileSubscriptionInfo subscriptionInfo) {
		this.subscriptionInfo = subscriptionInfo;
		execute();
	}

    /**
     * Wraps the subscription with its current state; for example, isSubscribed true leads to a
     * remove request.
     */
    public void execute(MobileSubscription subscription, boolean isSubscribed) {
        execute(new MobileSubscriptionInfo(subscription, isSubscribed));
    }

	protected MobileSubscription getSubscription() {
		return subscriptionInfo.getSubscription();
	}
}
