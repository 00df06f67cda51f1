/*
 * Checks that data saved through PreferencesHelper into the multi-process SharedPreferences reads
 * back the same through a new helper. One case is ActionRecord, whose trigger state persists
 * across a reload. The other is a map keyed by ProcessItem, which is written as JSON and read back
 * through a Jackson TypeReference. ActionRecord is reset before and after every test, so each
 * getInstance call builds it from the stored preferences.
 */
package com.qualeto.android.model.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;

import com.qualeto.android.R;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHelperTest {
    /**
     * The key the offline download settings store their channel states under.
     */
    private static final String CHANNEL_STATE = "offline_download_channel_state";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferencesHelper.getMultiProcessPreferences(context);

    /**
     * A helper with an empty cache, as after a restart: it reads what the file holds.
     */
    private PreferencesHelper newPreferencesHelper() {
        return new PreferencesHelper(new JacksonMapper(), pref);
    }

    /**
     * ActionRecord is a process-wide singleton; each test starts it anew from its preferences.
     */
    @Before
    @After
    public void forgetActionRecord() throws Exception {
        AppHarness.forgetActionRecord();
    }

    @Test
    public void actionRecordIsSavedAndReadBack() throws Exception {
        ActionRecord record = ActionRecord.getInstance(newPreferencesHelper(), context);
        // First launch fires on its first call. The dislike prompt stays silent on its first two
        // calls here.
        assertTrue(record.shouldTrigger(R.id.app_first_launch, true));
        assertFalse(record.shouldTrigger(R.id.show_dislike_article_prompt, true));
        assertFalse(record.shouldTrigger(R.id.show_dislike_article_prompt, true));

        forgetActionRecord();
        // A new record, read back from the preferences.
        ActionRecord read = ActionRecord.getInstance(newPreferencesHelper(), context);
        // First launch, having fired once, is abolished and never fires again.
        assertTrue(read.isAbolished(R.id.app_first_launch));
        assertFalse(read.shouldTrigger(R.id.app_first_launch, true));
        // The prompt's third call fires even though it goes to the newly read record, so its call
        // count was saved; once fired, it is abolished too.
        assertTrue(read.shouldTrigger(R.id.show_dislike_article_prompt, true));
        assertTrue(read.isAbolished(R.id.show_dislike_article_prompt));
    }

    @Test
    public void downloadStatesKeyedByProcessItemAreSavedAndReadBack() throws Exception {
        // As the offline download settings keep them; the guess channel has no id.
        ProcessItem guess = new ProcessItem(ChannelItem.GUESS.getId(), ChannelItem.GUESS.getName());
        // The keys must compare and hash by value for the read map to equal this one.
        Map<ProcessItem, Boolean> states = new HashMap<ProcessItem, Boolean>();
        states.put(guess, true);
        states.put(new ProcessItem(ChannelItem.READ_IT_LATER.getId(), "我的待读"), false);
        states.put(new ProcessItem("s1", "科技 新闻"), true);
        newPreferencesHelper().save(states, CHANNEL_STATE);

        // The TypeReference makes Jackson rebuild the keys as ProcessItem rather than leaving them
        // as strings.
        Map<ProcessItem, Boolean> read = newPreferencesHelper().get(new TypeReference<Map<ProcessItem, Boolean>>() {
        }, CHANNEL_STATE, new HashMap<ProcessItem, Boolean>());
        assertEquals(states, read);

        // An item that the download service sends back in a Parcel finds its state.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(guess, 0);
        // Rewinds the parcel so the read starts at the written item.
        parcel.setDataPosition(0);
        ProcessItem fromService = parcel.readParcelable(ProcessItem.class.getClassLoader());
        parcel.recycle();
        // The item rebuilt from the Parcel must equal the saved key, or the lookup would return
        // null.
        assertEquals(Boolean.TRUE, read.get(fromService));
    }
}
