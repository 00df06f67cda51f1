/*
 * Lets the user create a collection folder or edit an existing one, and delete or clear it. A null
 * folderId in the extras means create mode. Otherwise the name and privacy are prefilled, and the
 * read-later folder keeps its name locked and offers clearing instead of deletion. Save runs
 * EditCollectionTask, which posts to the new or update endpoint. Delete goes through a confirm
 * dialog to EliminationFolderTask. Both tasks report back by setting a result code and intent
 * extras, then finishing the activity.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobilePrivacy;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class CollectionFolderEditActivity extends FlingGestureRoboActivity {

    /**
     * Built once in onCreate; clickOnSave executes this same instance on each tap that passes the
     * empty-name check.
     */
    private EditCollectionTask editCollectionTask;

    /**
     * Null means a new folder is being created. Otherwise it is the existing folder's name, used
     * both as the server key "fn" and as the initial text of the edit field.
     */
    private String folderId;

    /**
     * Privacy as passed in. It only presets the checkbox and survives recreation; the value sent
     * on save is read from the checkbox instead.
     */
    private MobilePrivacy privacy;

    @Inject
    private ContextToast contextToast;
    @Inject
    private HttpHelper httpHelper;

    @InjectView(R.id.top_bar_title)
    private TextView title;
    @InjectView(R.id.folder_name_title)
    private TextView folderNameTitle;
    @InjectView(R.id.setting_title)
    private TextView settingTitle;
    @InjectView(R.id.folder_name)
    private EditText folderNameEdit;
    @InjectView(R.id.privacy_setting)
    private SettingCheckBox privacySetting;
    @InjectView(R.id.delete)
    private Button delete;

    @InjectResource(R.string.collection_folder_delete)
    private String deleteFolder;
    @InjectResource(R.string.collection_folder_clear)
    private String clearFolder;

    /**
     * True only for the read-later folder. It is derived from folderId in onCreate rather than
     * saved, so it is recomputed after recreation.
     */
    private boolean isReadLater;
    private static final int MAX_FOLDER_NAME_LENGTH = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_setting_edit);

        Bundle bundle = Utils.getExtras(savedInstanceState, this);

        if(bundle != null) {
            folderId = bundle.getString("folderId");
            privacy = (MobilePrivacy)bundle.getSerializable("privacy");
            isReadLater = folderId != null && folderId.equals(ChannelItem.READ_IT_LATER.getId());
        }


        if(folderId != null) {
            title.setText(R.string.manage_collection_folder);
            folderNameEdit.setText(folderId);
            // 将光标移到文字最后面
            folderNameEdit.setSelection(folderId.length());
            // Only PRIVATE checks the box; a null privacy leaves it unchecked, which a later save
            // sends as PUBLIC.
            privacySetting.setChecked(privacy == MobilePrivacy.PRIVATE);
            delete.setVisibility(View.VISIBLE);
        } else {
            title.setText(R.string.create_collection_folder);
            delete.setVisibility(View.GONE);
        }

        Resources res = getResources();
        // The read-later folder cannot be renamed, so its field is greyed and disabled and the
        // delete button becomes a clear action. The length watcher and the automatic keyboard are
        // attached only in the editable branch.
        if(isReadLater) {
            int readLaterColor = res.getColor(themeMode.isDayMode() ? R.color.collection_folder_edit_disabled : R.color.collection_folder_edit_disabled_night);
            folderNameTitle.setTextColor(readLaterColor);
            folderNameEdit.setTextColor(readLaterColor);
            folderNameEdit.setEnabled(false);
            delete.setText(clearFolder);
        } else {
            int normalColor = res.getColor(themeMode.isDayMode() ? R.color.collection_folder_edit_enabled : R.color.collection_folder_edit_enabled_night);
            folderNameTitle.setTextColor(normalColor);
            folderNameEdit.setTextColor(normalColor);
            folderNameEdit.setEnabled(true);
            folderNameEdit.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Once the display length passes MAX_FOLDER_NAME_LENGTH (10), the text from index
                // 10 (or from the character before the cursor, when the cursor stands before index
                // 10) up to the cursor is removed, dropping what was just typed past the limit.
                public void afterTextChanged(Editable s) {
                    int selectionEnd = folderNameEdit.getSelectionEnd();
                    if(Utils.getDisplayLength(s.toString()) > MAX_FOLDER_NAME_LENGTH)
                        s.delete(Math.min(MAX_FOLDER_NAME_LENGTH, selectionEnd - 1), selectionEnd);
                }
            });
            delete.setText(deleteFolder);

            // 延迟300ms弹出软键盘
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(folderNameEdit, 0);
                }
            }, 300);
        }

        editCollectionTask = new EditCollectionTask(this);
    }

    @Override
    protected int getNightTheme() {
        return R.style.CollectionFolderEditActivityNight;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys onCreate reads, so a recreated activity comes back in the same
        // create or edit mode.
        outState.putString("folderId", folderId);
        outState.putSerializable("privacy", privacy);
        super.onSaveInstanceState(outState);
    }

    public void clickOnBack(View view) {
        finish();
    }

    public void clickOnSave(View view) {
        // A blank name only shows a toast; no request is sent.
        if(TextUtils.isEmpty(folderNameEdit.getText().toString()))
            contextToast.show(R.string.toast_set_collection_empty, Toast.LENGTH_SHORT);
        else
            editCollectionTask.execute();
    }

    public void clickOnDelete(View view) {
        // The read-later folder gets a clear prompt and other folders get a delete prompt naming
        // the folder; confirming runs the matching EliminationType.
        new MessageDialog.ConfirmDialogBuilder(this, isReadLater ?
                getString(R.string.dialog_clear_collection_folder) :
                getString(R.string.dialog_delete_collection_folder, folderId)) {
            @Override
            protected void onConfirm() {
                new EliminationFolderTask(CollectionFolderEditActivity.this).execute(isReadLater ? EliminationType.CLEAR : EliminationType.REMOVE);

            }
        }.show();
    }

    /**
     * Sends the create or rename request and, when the server answers with an empty body, hands
     * the outcome back to the calling screen.
     */
    private class EditCollectionTask extends ProgressAsyncTask<String> {
        private boolean update;

        private String newFolderName;
        /**
         * Shadows the activity's privacy field: this one holds the checkbox state at save time,
         * which is what is sent and returned.
         */
        private MobilePrivacy privacy;

        protected EditCollectionTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();

            // Values are captured here, before call runs, so the request uses the name and
            // checkbox as they stood when save was pressed.
            newFolderName = folderNameEdit.getText().toString();
            privacy = privacySetting.isChecked() ? MobilePrivacy.PRIVATE : MobilePrivacy.PUBLIC;
            update = folderId != null;
        }

        @Override
        public String call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();

            // A rename sends the current name as fn and the edited one as newName; a create sends
            // only the new name as fn. Both send pv.
            if (update) {
                params.put("fn", folderId);
                params.put("newName", newFolderName);
            } else {
                params.put("fn", newFolderName);
            }
            params.put("pv", privacy);

            return httpHelper.postAsString(update ? "/collection/folder/update" : "/collection/folder/new", params);
        }

        @Override
        protected void onSuccess(String result) throws Exception {
            // Any non-empty response body is shown as a message and the activity stays open; only
            // an empty body counts as success.
            if(result.length() > 0) {
                contextToast.show(result, Toast.LENGTH_SHORT);
            } else {
                Intent intent = new Intent();
                intent.putExtra("privacy", privacy);
                intent.putExtra("newFolderName", newFolderName);
                if(update) {
                    intent.putExtra("folderId", folderId);
                }

                // Resource ids serve as result codes so the caller can tell a rename, which also
                // carries the old folderId, from a creation.
                setResult(update ? R.id.result_code_updated_folder : R.id.result_code_created_new_folder, intent);
                finish();
                contextToast.show(R.string.toast_save_succeed, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
        }
    }

    private enum EliminationType {
        /**
         * Each kind of elimination maps to the server path that EliminationFolderTask posts to.
         */
        REMOVE("collection/folder/remove"),CLEAR("collection/folder/clear");

        private String url;

        EliminationType(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private class EliminationFolderTask extends ProgressAsyncTask<Void> {
        private EliminationType eliminationType;

        protected EliminationFolderTask(Context context) {
            super(context);
        }

        @Override
        public Void call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();

            // Only removal names the folder; clearing posts an empty parameter map.
            if (eliminationType == EliminationType.REMOVE) {
                params.put("fn", folderId);
            }
            httpHelper.postNoResponse(eliminationType.getUrl(), params);

            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            Intent intent = new Intent();
            // Removal returns the deleted folderId with its result code, while clearing returns an
            // empty intent.
            if (eliminationType == EliminationType.REMOVE) {
                intent.putExtra("folderId", folderId);
                setResult(R.id.result_code_deleted_folder, intent);
            } else if(eliminationType == EliminationType.CLEAR) {
                setResult(R.id.result_code_cleared_folder, intent);
            }

            finish();
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_delete_collection_failed, Toast.LENGTH_SHORT);
        }

        /**
         * The type must be stored before execute so that call and onSuccess can read it;
         * clickOnDelete always starts the task through this overload.
         */
        public void execute(EliminationType eliminationType) {
            this.eliminationType = eliminationType;

            execute();
        }
    }
}
