package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.util.HashMap;
import java.util.Map;

/**
 * Records on the server that the login user has seen one first-action prompt, so that the prompt
 * is not shown again; the login user's cached details (LoadUserDetailInfoTask) list it too.
 * Failures go to the parent's default handling.
 */
public class AddPromptTask extends QualetoAsyncTask<Void> {

    @Inject
    private HttpHelper httpHelper;
    @Inject
    private FileHelper fileHelper;

    private MobilePrompt prompt;

    public AddPromptTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("prompt", prompt.name());
        httpHelper.postNoResponse("prompt/add", httpParams);
        String cacheFilename = LoadUserDetailInfoTask.LOGIN_USER_DETAIL_FILENAME;
        if (fileHelper.getFileLastModifiedTime(cacheFilename, true) != null) {
            UserDetailInfo userDetailInfo = fileHelper.read(cacheFilename, UserDetailInfo.class);
            if (!userDetailInfo.getPrompts().contains(prompt)) {
                userDetailInfo.getPrompts().add(prompt);
                fileHelper.write(userDetailInfo, cacheFilename, true);
            }
        }
        return null;
    }

    public void execute(MobilePrompt prompt) {
        this.prompt = prompt;
        this.execute();
    }
}
