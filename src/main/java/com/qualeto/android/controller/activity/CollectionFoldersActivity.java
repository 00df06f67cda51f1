/*
 * Lists the collection folders and opens CollectionActivity for the tapped one, passing the
 * inherited screenName and the folder id from the row's FolderTag. When that screen finishes with
 * RESULT_OK, the folder list is reloaded through the inherited loader task.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.view.View;

import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.CollectionFoldersAdapter;

public class CollectionFoldersActivity extends BaseCollectionFoldersActivity {
    public void clickOnFolder(View view) {
        CollectionFoldersAdapter.FolderTag folderTag = (CollectionFoldersAdapter.FolderTag)view.getTag();

        Intent intent = new Intent(this, CollectionActivity.class);
        intent.putExtra("screenName", screenName);
        intent.putExtra("folderId", folderTag.getFolderId());

        // The request code lets onActivityResult pick out the reply to this launch.
        startActivityForResult(intent, R.id.request_code_collection_activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == R.id.request_code_collection_activity &&
                resultCode == RESULT_OK) {
            loadCollectionFoldersTask.execute(true);
        }
    }

    @Override
    protected int getNightTheme() {
        return R.style.CollectionFoldersActivityNight;
    }
}
