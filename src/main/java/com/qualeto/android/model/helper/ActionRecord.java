/*
 * Per-action counters that decide when an action should fire, stored as JSON through
 * PreferencesHelper. Each action id has a target count read from two parallel resource arrays.
 * shouldTrigger returns true when the stored count equals that target, then marks the action
 * abolished, so later checks return false. A single shared instance is restored from preferences
 * on the first getInstance call and saved after each change.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseIntArray;

import com.qualeto.android.commons.R;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Keeps the prefHelper reference out of the JSON form.
 */
@JsonIgnoreProperties({ "prefHelper" })
public class ActionRecord {
    
    private static ActionRecord instance;
    // Static and shared by the single instance; filled once from resources before that instance is
    // loaded.
    private static SparseIntArray targetRecordInfos;
    
    private static final int ABOLITION_FLAG = -1; // 废除flag
    
    private PreferencesHelper prefHelper;
    private SparseIntArray recordInfos;
    
    private ActionRecord() {}
    
    // Only the first call uses its arguments; later calls return the existing instance, whatever
    // is passed.
    public static ActionRecord getInstance(PreferencesHelper prefHelper, Context context) {
        if (instance == null) {
            initTargetRecordInfos(context);
            // Falls back to a fresh ActionRecord when nothing is stored. The loaded object has no
            // prefHelper, so it is set on the next line before any save.
            instance = prefHelper.get(ActionRecord.class, R.id.action_record, new ActionRecord());
            instance.prefHelper = prefHelper;
        }
        return instance;
    }
    
    private static void initTargetRecordInfos(Context context) {
        targetRecordInfos = new SparseIntArray();
        Resources res = context.getResources();
        int[] actionRecordTargets = res.getIntArray(R.array.action_record_targets);
        TypedArray actionRecordIds = res.obtainTypedArray(R.array.action_record_ids);
        int size = actionRecordIds.length();
        // The arrays are paired by index, so differing lengths are rejected at startup.
        if (size != actionRecordTargets.length) {
            throw new RuntimeException("Array lengths of R.array.action_record_ids and R.array.action_record_targets do not match.");
        }
        for (int i=0; i<size; i++) {
            // Key is the resource id at index i and value is its target count; getResourceId gives
            // 0 when the entry is not a resource reference.
            targetRecordInfos.put(actionRecordIds.getResourceId(i, 0), actionRecordTargets[i]);
        }
        // A TypedArray has to be recycled once its values have been read.
        actionRecordIds.recycle();
    }
    
    private SparseIntArray getRecordInfos() {
        if (recordInfos == null) {
            // Created on first use when absent, sized to the number of known targets.
            recordInfos = new SparseIntArray(targetRecordInfos.size());
        }
        return recordInfos;
    }
    
    public boolean shouldTrigger(int actionId, boolean updateRecord) {
        boolean meet = false;
        // SparseIntArray.get returns 0 for an unknown key, so an unseen action starts at count 0.
        int record = getRecordInfos().get(actionId);
        if (record != ABOLITION_FLAG) {
            // Also 0 for an id with no target. With target 2 and updates on, the first call sees 0
            // and stores 1, the second sees 1 and stores 2, and the third sees 2, returns true and
            // abolishes the action.
            int targetRecord = targetRecordInfos.get(actionId);
            if (record == targetRecord) {
                meet = true;
            }
            // With updateRecord false the check only reads and saves nothing.
            if (updateRecord) {
                if (meet) {
                    abolishAction(actionId);
                } else {
                    increaseRecord(actionId);
                }
            }
        }
        return meet;
    }
    
    public boolean isAbolished(int actionId) {
        return getRecordInfos().get(actionId) == ABOLITION_FLAG;
    }
    
    // Adds one to the stored count, starting from 0 for unseen ids, then writes the whole record
    // to preferences.
    public void increaseRecord(int actionId) {
        int record = getRecordInfos().get(actionId);
        getRecordInfos().put(actionId, record+1);
        prefHelper.save(this, R.id.action_record);
    }
    
    public void abolishAction(int actionId) {
        // The abolition flag makes shouldTrigger skip this id; the record is saved immediately.
        getRecordInfos().put(actionId, ABOLITION_FLAG);
        prefHelper.save(this, R.id.action_record);
    }
    
    @Override
    public String toString() {
        return "ActionRecord [prefHelper=" + prefHelper + ", recordInfos=" + recordInfos + "]";
    }
    
}
