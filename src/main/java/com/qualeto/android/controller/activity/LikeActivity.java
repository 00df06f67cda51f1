/*
 * Receives text shared from another app and shows a popup menu of share actions from the
 * share_from_app array. Picking an item pulls the subject and the last web URL out of the shared
 * intent. If either is missing, it shows a toast. A signed-out user goes to
 * AccountCreationActivity with the choice, title and url. A signed-in user gets a ShareFromAppTask
 * for any choice but position 2. Every path dismisses the menu, and dismissal finishes the
 * activity, so the activity lasts only as long as the menu.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.ListPopupMenuAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.ShareFromAppTask;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.ListPopupMenu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import roboguice.activity.RoboActivity;
import roboguice.event.EventManager;

public class LikeActivity extends RoboActivity {
    public static final int SHARE_BY_LIKE = 0;
    public static final int SHARE_BY_COLLECT = 1;
    @Inject
    private EventManager eventManager;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private UserService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListPopupMenu<String> menu = new ListPopupMenu<String>(this, imageLoader.skinMode(), eventManager) {

            @Override
            protected PopupMenuAdapter<String> createAdapter(Context context) {
                return new ListPopupMenuAdapter(context, R.array.share_from_app);
            }

            @Override
            protected void onMenuItemClicked(View view, final int position) {
                String url = null;
                // Both the text and the subject come from the intent that launched this activity.
                String text = LikeActivity.this.getIntent().getStringExtra(Intent.EXTRA_TEXT);
                if (!StringUtils.isEmpty(text)) {
                    Pattern pattern = Patterns.WEB_URL;
                    // The platform WEB_URL pattern is matched repeatedly, and each match replaces
                    // url.
                    Matcher m = pattern.matcher(text);
                    // the last URL in the shared text wins
                    while (m.find()) {
                        url = m.group();
                    }
                }
                String title = LikeActivity.this.getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
                // An empty subject, or text with no URL, aborts the share with a toast.
                if (StringUtils.isEmpty(title) || StringUtils.isEmpty(url)) {
                    ToastUtil.show(LikeActivity.this.getApplicationContext(), R.string.toast_article_not_available, Toast.LENGTH_SHORT);
                    dismiss();
                    return;
                }
                if (!userService.checkAuthentication()) {
                    Intent intent = new Intent(getContext(), AccountCreationActivity.class);
                    // The menu position, title and url go along as extras, so the share can be
                    // completed after sign-in.
                    intent.putExtra("shareType", position);
                    intent.putExtra("title", title);
                    intent.putExtra("url", url);
                    LikeActivity.this.startActivity(intent);
                } else if (position != 2) {
                    new ShareFromAppTask(LikeActivity.this.getApplicationContext()).execute(position, title, url);
                }
                dismiss();
            }
        };
        menu.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the menu by any means ends this activity.
                finish();
            }
        });
        menu.show();
    }
}
