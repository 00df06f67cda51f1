package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.service.PushService;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Asks the server for the push configuration (the MQTT broker's host and port, and the topic of
 * the logged-in user or, for a visitor, of this device) and starts PushService with it.
 */
public class GetPushConfTask extends QualetoAsyncTask<JsonNode> {
    @Inject
    private HttpHelper httpHelper;

    public GetPushConfTask(Context context) {
        super(context);
    }

    @Override
    public JsonNode call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("deviceId", userService.getDeviceId());
        return httpHelper.get("push/conf", httpParams);
    }

    @Override
    protected void onSuccess(JsonNode conf) throws Exception {
        Intent intent = new Intent(context, PushService.class);
        intent.putExtra(PushService.EXTRA_MQTT_HOST, conf.get("host").getTextValue());
        intent.putExtra(PushService.EXTRA_MQTT_PORT, conf.get("port").getIntValue());
        intent.putExtra(PushService.EXTRA_MQTT_TOPIC, conf.get("topic").getTextValue());
        context.startService(intent);
    }
}
