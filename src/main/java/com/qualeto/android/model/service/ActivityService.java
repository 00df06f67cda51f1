/*
 * Keeps a registry of live activities, grouped by class in two maps: one for ordinary activities
 * and one for temporary ones, plus a root activity. add and remove keep the maps and the root
 * current, getCount reads only the ordinary map, and clearActivityStack or
 * removeTemporaryActivities call finish on the activities held. Entries are dropped only by
 * remove, so callers must pair each add with a remove.
 */
package com.qualeto.android.model.service;

import android.app.Activity;

import com.google.inject.Singleton;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Singleton
public class ActivityService {
	private static final String MAIN_ACTIVITY_CLASS_NAME = "com.qualeto.android.controller.activity.MainActivity";
	private Map<Class<? extends Activity>, List<Activity>> activities = new HashMap<Class<? extends Activity>, List<Activity>>();
	private Map<Class<? extends Activity>, List<Activity>> temporaryActivities = new HashMap<Class<? extends Activity>, List<Activity>>();
	private Activity rootActivity;
	
	/**
	 * An activity becomes root if it is the main activity class, or if it is ordinary and the
	 * ordinary map has no class keys yet. Keys stay after their lists empty, so a later ordinary
	 * add does not take over as root.
	 */
	public void add(Activity activity,boolean isTemp) {
		if (activity.getComponentName().getClassName().equals(MAIN_ACTIVITY_CLASS_NAME) || !isTemp && activities.isEmpty()) {
			rootActivity = activity;
		}

		addActivity(isTemp ? temporaryActivities : activities, activity);
	}

	private void addActivity(Map<Class<? extends Activity>, List<Activity>> activityContainer, Activity activity) {
		List<Activity> as = activityContainer.get(activity.getClass());
		if (as == null) {
			as = new ArrayList<Activity>();
			activityContainer.put(activity.getClass(), as);
		}
		as.add(activity);
	}

	public Map<Class<? extends Activity>, List<Activity>> getActivities() {
		return activities;
	}

	/**
	 * With no root set, the fallback walks every class list and takes each list's first non-null
	 * activity. The break ends only the inner loop, so the value kept comes from the last such
	 * list in HashMap order, which is not fixed.
	 */
	public Activity getRootActivity() {
		if (rootActivity != null) {
			return rootActivity;
		}
		for (Map.Entry<Class<? extends Activity>, List<Activity>> e : activities.entrySet()) {
			for (Activity activity : e.getValue()) {
				if (activity != null) {
					rootActivity = activity;
					break;
				}
			}
		}
		return rootActivity;
	}

	public Activity getMainActivity() {
		return null != rootActivity && MAIN_ACTIVITY_CLASS_NAME.equals(rootActivity.getComponentName().getClassName()) ? rootActivity : null;
	}

	public <T extends Activity> int getCount(Class<T> clazz) {
		List<Activity> as = activities.get(clazz);
		return as == null ? 0 : as.size();
	}

	/**
	 * Clears the root if it is the activity removed, then looks in the ordinary map and falls back
	 * to the temporary map only if the first removal did not happen.
	 */
	public boolean remove(Activity activity) {
		if (activity.equals(rootActivity)) {
			rootActivity = null;
		}
		boolean result = false;
		List<Activity> as = activities.get(activity.getClass());
		if (!Utils.isEmpty(as)) {
			result = as.remove(activity);
		}
		if (!result) {
			List<Activity> temporaryList=temporaryActivities.get(activity.getClass());
			if(!Utils.isEmpty(temporaryList))
				result=temporaryList.remove(activity);
		}
		return result;
	}

	/**
	 * Temporary activities are finished before ordinary ones. The maps are not emptied here;
	 * entries go only when remove is called for each activity.
	 */
	public void clearActivityStack() {
		rootActivity = null;
		removeActivities(temporaryActivities);
		removeActivities(activities);
	}

	private void removeActivities(
			Map<Class<? extends Activity>, List<Activity>> activities) {
		Iterator<Map.Entry<Class<? extends Activity>, List<Activity>>> iter = activities.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Class<? extends Activity>, List<Activity>> e = iter.next();
			for (Activity a : e.getValue()) {
				a.finish();
			}
		}
	}
	public void removeTemporaryActivities() {
		removeActivities(temporaryActivities);
	}
}
