/*
 * Registers a new account by posting screenName, email and password to reg. It keeps its own
 * progress dialog because it extends RoboAsyncTask directly instead of the app's task bases. A
 * response without an errors list counts as success: the returned cookie is stored and a
 * GetUserInfoTask is started, while an errors list shows its first defaultMessage. Failures split
 * three ways: a network error toast, an authentication error that falls back to a cookie-less
 * LoginTask with the same credentials, and anything else, which is logged and gets a generic
 * toast.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.util.RoboAsyncTask;

public class RegistrationTask extends RoboAsyncTask<JsonNode> {
    private static final Logger logger = new Logger(RegistrationTask.class);

    @Inject
    private HttpHelper httpHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private ContextToast contextToast;

    private ProgressingDialog progressDialog;

    private String screenName;
    private String email;
    private String password;

    public RegistrationTask(Context context) {
        super(context);
        // The dialog is created eagerly in the constructor, so it already exists when cancel is
        // called before execute.
        this.progressDialog = new ProgressingDialog(context);
    }

    @Override
    protected void onPreExecute() throws Exception {
        progressDialog.show();
    }

    @Override
    public JsonNode call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("screenName", screenName);
        httpParams.put("email", email);
        httpParams.put("password", password);

        return httpHelper.post("reg", httpParams);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        if (e instanceof HttpHelper.NetworkErrorException) {
            // network or server error
            contextToast.show(R.string.network_error, Toast.LENGTH_LONG);
        } else if (e instanceof HttpHelper.AuthenticationException) {
            // the reg request may be interrupted.
            // the user maybe created but we cannot get the user and the cookie.
            logger.w("Registration request was interrupted. "
                    + "The user may be created but we cannot get the response cookie. "
                    + "Now try to login without any cookie.");
            // This dialog is dismissed before LoginTask starts, because LoginTask shows its own
            // login progress dialog.
            progressDialog.dismiss();

            // Retries with the credentials the user just entered, and the new task reports its own
            // result.
            new LoginTask(context).execute(email, password);
        } else {
            logger.e(e);
            contextToast.show(R.string.toast_register_failed, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onSuccess(JsonNode result) throws Exception {
        // errors is read as a list of JSON nodes, and a null result is treated as a successful
        // registration.
        List<JsonNode> errors = jacksonMapper.fromJson(result, new TypeReference<ArrayList<JsonNode>>() {}, "errors");

        if (errors == null) {
            httpHelper.setCookie(jacksonMapper.fromJson(result, String.class, "cookie"));

            new GetUserInfoTask(context).execute();
        } else {
            // Only the first error's defaultMessage is shown; an empty errors list would make
            // get(0) throw inside onSuccess.
            contextToast.show(errors.get(0).get("defaultMessage").asText(), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onFinally() throws RuntimeException {
        progressDialog.dismiss();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The dialog is dismissed first, so it goes away even when the cancel below throws or
        // returns false.
        progressDialog.dismiss();
        // Defaults to true, so an ignored UnsupportedOperationException from super.cancel still
        // reports the task as canceled.
        boolean canceled = true;
        try {
            canceled = super.cancel(mayInterruptIfRunning);
        } catch (UnsupportedOperationException ignore) {
        }

        return canceled;
    }

    /**
     * Stores the three fields before execute so that the background call can read them.
     */
    public void execute(String screenName, String email, String password) {
        this.screenName = screenName;
        this.email = email;
        this.password = password;
        execute();
    }
}
