/*
 * Builds and handles the popup menu shown for a comment. createItemResIds picks the menu items as
 * string resource ids, showPopupDialog opens a GridPopupDialog with them, and a click routes the
 * value getTagContent reads from the clicked cell back into selectPopupItem. Copy is handled here
 * and every other item is passed to BaseCommentHandler, so the resource id is the shared key
 * between building and handling.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.R;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.view.GridPopupDialog;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.ArrayList;
import java.util.List;

import roboguice.event.EventManager;

public class CommentHandler extends BaseCommentHandler {
    private GridPopupDialog gridPopupDialog;

    public CommentHandler(Activity activity, UserService userService, EventManager eventManager, LoadUserDetailInfoTask loadLoginUserDetailInfo, BaseCommentOperationCallback commentOperationCallback) {
        super(activity, userService, eventManager, loadLoginUserDetailInfo, commentOperationCallback);
    }

    @Override
    protected List<Integer> createItemResIds(boolean isLoginUserComment, boolean commentLikeable, MobileCommentDetail detail) {
        List<Integer> itemResIds = new ArrayList<Integer>();
        // The first slot is delete for the login user's own comment and reply otherwise, so the
        // two never appear together.
        itemResIds.add(isLoginUserComment ? R.string.grid_popup_item_name_delete : R.string.grid_popup_item_name_reply);
        itemResIds.add(R.string.grid_popup_item_name_copy);
        // "View dialog" is offered only when this comment replies to another one.
        if (detail.getComment().getRepliedCommentId() != null) {
            itemResIds.add(R.string.grid_popup_item_name_view_dialog);
        }
        if (detail.getLikeCount() > 0) {
            itemResIds.add(R.string.grid_popup_item_name_like_comment_users);
        }
        if (commentLikeable) {
            // The label toggles on the current like state. Example: own comment, not a reply, 2
            // likes, likeable, not yet liked gives delete, copy, like users, like: 4 items.
            itemResIds.add(detail.isLikedByLogin() ? R.string.grid_popup_item_name_dislike_comment : R.string.grid_popup_item_name_like_comment);
        }
        return itemResIds;
    }

    @Override
    protected void showPopupDialog(List<Integer> itemResIds, final MobileCommentDetail detail, final String displayName, final View view) {
        // A new dialog is built on each call and the field keeps only the latest. The anonymous
        // subclass captures detail, displayName and view so that the click can be routed with
        // them.
        gridPopupDialog = new GridPopupDialog(activity, R.style.PopupDialog_BottomMiddle, itemResIds, eventManager){
            @Override
            protected void onPopupItemClicked(View item, int position) {
                selectPopupItem(getTagContent(item), detail, displayName, view);
            }
        };
        // The popup is anchored to the view itself when it is a TextView, and otherwise to its
        // comment_content child.
        gridPopupDialog.show(view instanceof TextView ? view : view.findViewById(R.id.comment_content));
    }

    @Override
    protected void selectPopupItem(int tag, MobileCommentDetail detail, String displayName, View view) {
        if (tag == R.string.grid_popup_item_name_copy) {
            ClipboardManager cbm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // This uses the older android.text.ClipboardManager text API. The content is passed
            // through toString before it is stored.
            cbm.setText(detail.getComment().getContent().toString());
            ContextToast.show(activity, R.string.toast_copy_text, Toast.LENGTH_SHORT);
        } else {
            super.selectPopupItem(tag, detail, displayName, view);
        }
    }
}
