/*
 * Lists the collection folders so one can be picked. Tapping a row reads the FolderTag the adapter
 * stored on the view, returns its folderId with RESULT_OK and closes the screen.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.CollectionFoldersAdapter;

public class CollectionFolderSelectionActivity extends BaseCollectionFoldersActivity {

    @Override
    public void clickOnFolder(View view) {
        CollectionFoldersAdapter.FolderTag ftag = (CollectionFoldersAdapter.FolderTag)view.getTag();

        Intent intent = new Intent();
        intent.putExtra("folderId", ftag.getFolderId());
        // The caller receives the chosen id under the "folderId" extra.
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    protected int getNightTheme() {
        return R.style.CollectionFolderSelectionActivityNight;
    }
}
