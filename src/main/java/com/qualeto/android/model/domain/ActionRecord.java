/*
 * Counts how often each one-time prompt or action has been requested and reports when it should
 * fire, keeping the counts in a single persisted instance. shouldTrigger compares an event's
 * stored count with its target, then advances or retires it, and saves the whole object through
 * PreferencesHelper after each change. prefHelper itself is kept out of the JSON.
 */
package com.qualeto.android.model.domain;

import android.util.SparseIntArray;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.PreferencesHelper;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties("prefHelper")
public class ActionRecord {

    /**
     * Stored count that marks an event as already fired; once it is set, shouldTrigger returns
     * false for that event without saving.
     */
    private static final int ABOLITION_FLAG = -1;

    private static ActionRecord instance = null;

    /**
     * Number of earlier calls before an event fires; ids that are not listed read as 0 and so fire
     * on their first call.
     */
    private static SparseIntArray targetRecordInfos = new SparseIntArray();
    static {
        targetRecordInfos.put(R.id.create_shortcut, 0);
        targetRecordInfos.put(R.id.app_first_launch, 0);
        targetRecordInfos.put(R.id.show_main_fling_left_prompt, 1);
        targetRecordInfos.put(R.id.show_main_fling_right_prompt, 1);
        targetRecordInfos.put(R.id.show_article_fling_left_prompt, 1);
        targetRecordInfos.put(R.id.show_article_fling_right_prompt, 1);
        targetRecordInfos.put(R.id.show_comment_fling_right_prompt, 1);
        targetRecordInfos.put(R.id.show_dislike_article_prompt, 2);
        targetRecordInfos.put(R.id.show_like_article_prompt, 2);
        targetRecordInfos.put(R.id.show_subscription_preview_prompt, 0);
    }

    private PreferencesHelper prefHelper;
    private SparseIntArray recordInfos;

    private ActionRecord() {
    }

    /**
     * Loads the saved record under R.id.action_record once, passing a fresh instance as the
     * default, then attaches prefHelper, which is not serialized; later calls ignore their
     * argument.
     */
    public static ActionRecord getInstance(PreferencesHelper prefHelper) {
        if (instance == null) {
            instance = prefHelper.get(ActionRecord.class, R.id.action_record,
                    new ActionRecord());
            instance.prefHelper = prefHelper;
        }

        return instance;
    }

    private SparseIntArray getRecordInfos() {
        if (recordInfos == null) {
            recordInfos = new SparseIntArray(targetRecordInfos.size());
        }
        return recordInfos;
    }

    /**
     * Example with target 1: the first call reads 0, stores 1 and returns false; the second reads
     * 1, stores -1 and returns true; every later call reads -1 and returns false.
     */
    public boolean shouldTrigger(int eventId) {
        boolean meet = false;
        int record = getRecordInfos().get(eventId);
        if (record != ABOLITION_FLAG) {
            final int targetRecord = targetRecordInfos.get(eventId);
            if (record == targetRecord) {
                meet = true;
            }
            if (meet) {
                getRecordInfos().put(eventId, ABOLITION_FLAG);
            } else if (record != ABOLITION_FLAG && record < targetRecord) {
                getRecordInfos().put(eventId, ++record);
            }
            prefHelper.save(this, R.id.action_record);
        }

        return meet;
    }

    @Override
    public String toString() {
        return "ActionRecord [prefHelper=" + prefHelper + ", recordInfos="
                + recordInfos + "]";
    }

}
