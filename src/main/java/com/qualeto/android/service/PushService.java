package com.qualeto.android.service;

import android.content.Intent;
import android.os.IBinder;

import com.google.inject.Inject;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import roboguice.service.RoboService;

/**
 * Keeps an MQTT connection (client id: the device id) to the broker that the push configuration
 * names, subscribed to its topic, the logged-in user's or this device's. GetPushConfTask starts it
 * with the broker's host and port and the topic; a start with the same ones keeps the connection,
 * other ones replace it. Each message received goes out to the app's receivers as the MSGRECVD
 * broadcast, its payload in the extra MSGRECVD_MSG. A start with the extra MQTT_STOP set
 * disconnects and stops the service.
 */
public class PushService extends RoboService {
	public static final String ACTION_MSGRECVD = "com.qualeto.android.MSGRECVD";
	public static final String EXTRA_MSGRECVD_MSG = "com.qualeto.android.MSGRECVD_MSG";
	public static final String EXTRA_MQTT_STOP = "com.qualeto.android.MQTT_STOP";
	public static final String EXTRA_MQTT_HOST = "com.qualeto.android.MQTT_HOST";
	public static final String EXTRA_MQTT_PORT = "com.qualeto.android.MQTT_PORT";
	public static final String EXTRA_MQTT_TOPIC = "com.qualeto.android.MQTT_TOPIC";

	private static final Logger logger = new Logger(PushService.class);

	@Inject
	private UserService userService;

	// Connecting and disconnecting block, so they run one after another off the main thread; the
	// client and its topic belong to this thread.
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private MqttClient client;
	private String topic;

	private final Runnable disconnect = new Runnable() {
		@Override
		public void run() {
			disconnect();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getBooleanExtra(EXTRA_MQTT_STOP, false)) {
			executor.execute(disconnect);
			stopSelf();
			return START_NOT_STICKY;
		}
		final String serverUri = "tcp://" + intent.getStringExtra(EXTRA_MQTT_HOST) + ":"
				+ intent.getIntExtra(EXTRA_MQTT_PORT, 0);
		final String newTopic = intent.getStringExtra(EXTRA_MQTT_TOPIC);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				connect(serverUri, newTopic);
			}
		});
		// Restarted by the system, the service gets the last configuration again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		executor.execute(disconnect);
		executor.shutdown();
		super.onDestroy();
	}

	private void connect(String serverUri, String newTopic) {
		if (client != null && client.isConnected() && client.getServerURI().equals(serverUri)
				&& newTopic.equals(topic)) {
			return;
		}
		disconnect();
		try {
			client = new MqttClient(serverUri, userService.getDeviceId(), new MemoryPersistence());
			client.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
					// The network change receiver of the main screen connects again.
					logger.w("Push connection lost", cause);
				}

				@Override
				public void messageArrived(String messageTopic, MqttMessage message) {
					Intent intent = new Intent(ACTION_MSGRECVD);
					intent.setPackage(getPackageName());
					intent.putExtra(EXTRA_MSGRECVD_MSG, message.getPayload());
					sendBroadcast(intent);
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(true);
			client.connect(options);
			client.subscribe(newTopic, 1);
			topic = newTopic;
		} catch (MqttException e) {
			logger.w("Cannot receive pushes from " + serverUri, e);
			disconnect();
		}
	}

	private void disconnect() {
		if (client == null) {
			return;
		}
		try {
			if (client.isConnected()) {
				try {
					client.disconnect();
				} catch (MqttException e) {
					logger.w("Push disconnect failed", e);
					// The broker cannot be reached, so the client is shut down at once without a DISCONNECT.
					client.disconnectForcibly(0, 0, false);
				}
			}
			client.close();
		} catch (MqttException e) {
			logger.w("Push disconnect failed", e);
		}
		client = null;
		topic = null;
	}
}
