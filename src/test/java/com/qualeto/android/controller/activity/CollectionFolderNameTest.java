/*
 * A single test types a folder name one character at a time, inserting at the cursor as a keyboard
 * does, so the name limit sees each insertion. An eleventh wide character is dropped, and so is
 * one typed in the middle of a full name, with the cursor left in place. Twenty narrow letters
 * fill exactly the same limit.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.qualeto.android.R;
import com.qualeto.android.testing.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The limit of a folder's name in CollectionFolderEditActivity: 10 wide characters (20 narrow
 * ones); what is typed past it is dropped, wherever the cursor stands.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionFolderNameTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void typingPastTenCharactersDropsWhatWasTyped() throws Exception {
        app.login("lin@example.com");
        EditText name = (EditText) Robolectric.buildActivity(CollectionFolderEditActivity.class).setup().get()
                .findViewById(R.id.folder_name);

        type(name, "一二三四五六七八九十");
        type(name, "多");
        assertEquals("一二三四五六七八九十", name.getText().toString());

        // With the cursor at 3 inside a full name, the insert is refused and the cursor stays at 3
        // rather than moving past a dropped character.
        name.setSelection(3);
        type(name, "插");
        assertEquals("一二三四五六七八九十", name.getText().toString());
        assertEquals(3, name.getSelectionEnd());

        name.setText("");
        // Twenty narrow letters count as ten wide ones, so all of them are kept.
        type(name, "abcdefghijklmnopqrst");
        assertEquals("abcdefghijklmnopqrst", name.getText().toString());
    }

    private static void type(EditText edit, String text) {
        for (char c : text.toCharArray()) {
            // Inserting at selectionEnd moves the cursor past each kept character, so the next one
            // lands after it.
            edit.getText().insert(edit.getSelectionEnd(), String.valueOf(c));
        }
    }
}
