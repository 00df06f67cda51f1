/*
 * Sends user feedback to the feedback endpoint behind a progress indicator, appending app and
 * device details to the user's text. When no user is logged in, call also attaches the first
 * device account name that matches the email pattern. Callers must use execute(content) so content
 * is set before getParamBuilder reads it, and subclasses can override getParamBuilder to change
 * the description. On success it shows a message and finishes the host, which must therefore be an
 * Activity.
 */
package com.qualeto.android.controller.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Patterns;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ApplicationInfoService;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class BaseSendFeedbackTask extends ProgressAsyncTask<Void> {

    protected static final String NEW_LINE = "\n";

    @Inject
    private HttpHelper httpHelper;

    @Inject
    protected ApplicationInfoService applicationInfoService;

    @Inject
    private PackageInfo packageInfo;

    private String content;

    public BaseSendFeedbackTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();

        // Only anonymous senders get an email field; if no account name matches, the request has
        // no email key at all.
        if (!userService.isLoggedIn()) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this.context).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    httpParams.put("email", account.name);
                    // The first match wins, in the order AccountManager returns accounts.
                    break;
                }
            }
        }

        httpParams.put("description", getParamBuilder().toString());
        httpHelper.postNoResponse("feedback", httpParams);
        return null;
    }

    public void execute(String content) {
        this.content = content;
        this.execute();
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        // After this message the context is cast to Activity and finished, so a non-Activity
        // context throws ClassCastException.
        contextToast.show(R.string.toast_feedback_success, 0);
        ((Activity) context).finish();
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        contextToast.show(R.string.toast_feedback_failed, 0);
    }

    protected StringBuilder getParamBuilder() {
        // new StringBuilder(null) throws NullPointerException, so content must have been set
        // through execute(String).
        StringBuilder paramsBuilder = new StringBuilder(this.content);
        // The two newlines leave a blank line between the user's text and the field block. Each
        // field then follows as a bracketed label directly followed by its value, one per line.
        paramsBuilder.append(NEW_LINE);
        paramsBuilder.append(NEW_LINE);
        paramsBuilder.append("【app_name】");
        paramsBuilder.append(context.getString(R.string.app_name));
        paramsBuilder.append(NEW_LINE);
        paramsBuilder.append("【android_version】");
        paramsBuilder.append(Build.VERSION.RELEASE);
        paramsBuilder.append(NEW_LINE);
        paramsBuilder.append("【app_version_code】");
        paramsBuilder.append(packageInfo.versionCode);
        paramsBuilder.append(NEW_LINE);
        paramsBuilder.append("【model】");
        paramsBuilder.append(Build.MODEL);
        paramsBuilder.append(NEW_LINE);
        paramsBuilder.append("【brand】");
        paramsBuilder.append(Build.BRAND);
        paramsBuilder.append(NEW_LINE);
        paramsBuilder.append("【device_id】");
        paramsBuilder.append(userService.getAppUserInfo().getIdentifier());
        paramsBuilder.append(NEW_LINE);
        paramsBuilder.append("【code_version】");
        // The last field ends without a newline.
        paramsBuilder.append(applicationInfoService.getMetaData().get("QUALETO_CODE_VERSION"));
        return paramsBuilder;
    }
}
