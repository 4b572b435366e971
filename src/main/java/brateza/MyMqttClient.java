/*
 * Runs a small JSON messaging protocol over a Paho MQTT client, where each payload carries TYPE,
 * MESSAGE, TIME and FROM, and chats, heartbeats and broadcasts also carry MESSAGEID. The
 * constructor connects, subscribes to a shared topic and to a topic named after this client's id,
 * and starts a thread that watches unacknowledged chats. sendChat records each chat in chatList
 * before publishing. The recipient's PushCallback replies with a "return" carrying the id, which
 * removes the entry and reports success. Entries still waiting past waitTime are removed by the
 * watcher thread and reported as failed.
 */
package brateza;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMqttClient {
	private MqttClient client;
	private String topicOfSend = "";
	private String topicOf = "";
	/**
	 * Every subscribed topic, kept without duplicates; each change resubscribes the whole list.
	 */
	private ArrayList<String> topicAll;
	private JSONObject chatJson = new JSONObject();
	/**
	 * JSON text of chats sent but not yet acknowledged. The copy-on-write list lets the watcher
	 * thread and the MQTT callback iterate while the other removes entries. Only the caller whose
	 * remove returns true reports the outcome, so each chat gets at most one of success or
	 * failure.
	 */
	private CopyOnWriteArrayList<String> chatList = new CopyOnWriteArrayList<>();
	private MyMqttListener listener;
	private String clientid;
	/**
	 * Milliseconds a chat may wait for its "return" before it is reported as failed.
	 */
	private Long waitTime = 2000L;
	/**
	 * SimpleDateFormat is not thread-safe, and this pattern is used from caller threads, the
	 * watcher thread and the MQTT callback, so each thread gets its own instance.
	 */
	private ThreadLocal<SimpleDateFormat> df = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	/**
	 * Coordinates sent in reply to "ask" requests; they stay 0 until setMyLocation is called.
	 */
	private double myLat = 0;
	private double myLon = 0;

	public MyMqttClient(String serverurl, String clientid, MyMqttListener listener) {

		this.clientid = clientid;
		this.listener = listener;
		try {
			topicAll = new ArrayList<>();
			client = new MqttClient(serverurl, clientid, new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(true);
			options.setUserName("system");
			options.setPassword("PASSWORD_PLACEHOLDER".toCharArray());
			options.setConnectionTimeout(10);
			options.setKeepAliveInterval(20);
			client.connect(options);
			client.setCallback(new PushCallback());
			// The topic named after the client id is where other clients send chats, receipts and
			// location answers, since replies go to the FROM value.
			addReceiveTopic(new String[] { "chengpei_all_users", clientid });

		} catch (MqttException e) {
			e.printStackTrace();
		}
		// Reports chats that got no "return" within the wait time as failed
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					if (chatList.size() > 0) {
						for (String chat : chatList) {
							try {
								JSONObject value = new JSONObject(chat);
								String time = value.getString("TIME");
								Date now = new Date();
								Date sent = df.get().parse(time);
								// Example: a chat stamped 10:00:00 and checked at 10:00:02.7 gives
								// 2000, which is not over the default 2000, so it keeps waiting;
								// checked at 10:00:03 it gives 3000 and fails.
								long waited = millisBetween(sent, now);
								if (waited > waitTime) {
									MyMessage me = new MyMessage();
									me.setMessageInfo(value.getString("MESSAGE"));
									me.setMessageId(value.getString("MESSAGEID"));
									me.setMessageTime(value.getString("TIME"));
									me.setMessageType(value.getString("TYPE"));
									// Failure is reported only if this thread removed the entry,
									// since a "return" arriving at the same moment may already
									// have removed it and reported success.
									if (chatList.remove(chat)) {
										listener.sendChatFailed(me);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Applies on the watcher's next comparison, including to chats already pending.
	 */
	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

	public void disConnect() {
		try {
			client.disconnect();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	public boolean isConnect() {
		return client.isConnected();
	}

	/**
	 * Adds names not yet in topicAll, then subscribes to the whole list at QoS 0, so topics
	 * subscribed earlier are subscribed again.
	 */
	private void addReceiveTopic(String[] topic) {
		for (int i = 0; i < topic.length; i++) {
			if (!topicAll.contains(topic[i])) {
				topicAll.add(topic[i]);
			}
		}
		// subscribe needs the topic and QoS arrays to line up index by index.
		int[] Qos = new int[topicAll.size()];
		topic = new String[topicAll.size()];
		for (int x = 0; x < topicAll.size(); x++) {
			Qos[x] = 0;
			topic[x] = topicAll.get(x);
		}
		try {
			client.subscribe(topic, Qos);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the given names from topicAll, unsubscribes them, then resubscribes the remaining
	 * topics at QoS 0; names that were never in the list are still passed to unsubscribe.
	 */
	private void removeReceiveTopic(String[] topic) {
		for (int x = 0; x < topic.length; x++) {
			if (topicAll.contains(topic[x])) {
				// addReceiveTopic stores each name once, so removing the first match removes it
				// entirely.
				topicAll.remove(topicAll.indexOf(topic[x]));
			}
		}
		String[] removed = topic;
		int[] Qos = new int[topicAll.size()];
		topic = new String[topicAll.size()];
		for (int x = 0; x < topicAll.size(); x++) {
			Qos[x] = 0;
			topic[x] = topicAll.get(x);
		}
		try {
			client.unsubscribe(removed);
			client.subscribe(topic, Qos);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	/**
	 * QoS 0 delivers at most once, so a lost chat is detected only by the watcher's timeout; UTF-8
	 * matches the decoding in messageArrived.
	 */
	private void publish(String payload, boolean retained, String topic) {
		try {
			MqttMessage message = new MqttMessage();
			message.setQos(0);
			message.setPayload(payload.getBytes(StandardCharsets.UTF_8));
			message.setRetained(retained);
			MqttTopic mqttTopic = client.getTopic(topic);
			mqttTopic.publish(message);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the 24-character id that the receiver echoes in its "return", which is the value
	 * later passed to sendChatSuccess or carried in the MyMessage given to sendChatFailed.
	 */
	public String sendChat(String messageText, String toWho) {
		String messageid;
		JSONObject json = new JSONObject();
		messageid = get24UUID();
		Date date = new Date();
		try {
			json.put("TYPE", "chat");
			json.put("MESSAGE", messageText);
			json.put("MESSAGEID", messageid);
			json.put("TIME", df.get().format(date));
			json.put("FROM", clientid);
			// Recorded before publishing, so a receipt that arrives quickly still finds its entry.
			chatList.add(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(), false, toWho);
		return messageid;
	}

	/**
	 * Sends the given object as a string inside MESSAGE to the server topic; heartbeats are not
	 * tracked for acknowledgement.
	 */
	public void sendHeart(JSONObject json_heart) {
		String messageid;
		JSONObject json = new JSONObject();
		messageid = get24UUID();
		Date date = new Date();
		try {
			json.put("TYPE", "heart");
			json.put("MESSAGE", json_heart.toString());
			json.put("MESSAGEID", messageid);
			json.put("TIME", df.get().format(date));
			json.put("FROM", clientid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(), false, "chengpei_server");
	}

	public void setMyLocation(double locLat, double locLon) {
		this.myLat = locLat;
		this.myLon = locLon;
	}

	/**
	 * The request carries no MESSAGEID; the other client replies automatically to this client's id
	 * topic, and the reply reaches the listener through getAnswer.
	 */
	public void askDriverLocation(String toWho) {
		JSONObject json = new JSONObject();
		Date date = new Date();
		try {
			json.put("TYPE", "ask");
			json.put("MESSAGE", "");
			json.put("TIME", df.get().format(date));
			json.put("FROM", clientid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(), false, toWho);
	}

	/**
	 * Replies to an "ask" with the stored lat and lon serialized as a JSON string inside MESSAGE,
	 * addressed to the asker's id topic.
	 */
	private void answer(String topic) {
		JSONObject json = new JSONObject();
		JSONObject json_location = new JSONObject();
		Date date = new Date();
		try {
			json_location.put("lat", myLat);
			json_location.put("lon", myLon);
			json.put("TYPE", "answerask");
			json.put("MESSAGE", json_location.toString());
			json.put("TIME", df.get().format(date));
			json.put("FROM", clientid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(), false, topic);
	}

	/**
	 * Published retained to the shared topic, so the broker also delivers the latest broadcast to
	 * clients that subscribe later.
	 */
	public void sendBrocat(String messageText) {
		String messageid;
		JSONObject json = new JSONObject();
		messageid = get24UUID();
		Date date = new Date();
		try {
			json.put("TYPE", "brocast");
			json.put("MESSAGE", messageText);
			json.put("MESSAGEID", messageid);
			json.put("TIME", df.get().format(date));
			json.put("FROM", clientid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(), true, "chengpei_all_users");
	}

	/**
	 * Receipt for a received chat: MESSAGE holds the chat's MESSAGEID rather than text, and it
	 * goes to the sender's id topic.
	 */
	private void sendReturn(String messageText, String toWho) {
		JSONObject json = new JSONObject();
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			json.put("TYPE", "return");
			json.put("MESSAGE", messageText);
			json.put("TIME", df.format(date));
			json.put("FROM", clientid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		publish(json.toString(), false, toWho);
	}

	/**
	 * Dispatches each incoming payload by TYPE. Unknown types are ignored, and a payload missing a
	 * key read for its type makes getString throw JSONException out of messageArrived.
	 */
	class PushCallback implements MqttCallback {
		@Override
		public void connectionLost(Throwable cause) {
			listener.lostConnect();
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			// publish后会执行到这里
		}

		@Override
		public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
			String message = new String(mqttMessage.getPayload(), StandardCharsets.UTF_8);
			JSONObject json = new JSONObject(message);
			// The echoed id is matched against every pending chat; a receipt for an id no longer
			// pending, for example one already timed out, reports nothing.
			if (json.getString("TYPE").equals("return")) {
				MyMessage me = new MyMessage();
				me.setMessageInfo("");
				me.setMessageId(json.getString("MESSAGE"));
				me.setMessageTime(json.getString("TIME"));
				me.setMessageType(json.getString("TYPE"));
				me.setMessageClientId(json.getString("FROM"));
				for (String chat : chatList) {
					JSONObject json_remove = new JSONObject(chat);
					if (json_remove.getString("MESSAGEID").equals(json.getString("MESSAGE"))) {
						if (chatList.remove(chat)) {
							listener.sendChatSuccess(json.getString("MESSAGE"));
						}
					}
				}
			} else if (json.getString("TYPE").equals("chat")) {
				MyMessage me = new MyMessage();
				me.setMessageInfo(json.getString("MESSAGE"));
				me.setMessageId(json.getString("MESSAGEID"));
				me.setMessageTime(json.getString("TIME"));
				me.setMessageType("chat");
				me.setMessageClientId(json.getString("FROM"));
				// The receipt is sent before the listener runs, so the sender's timer stops even
				// if the listener is slow or throws.
				sendReturn(json.getString("MESSAGEID"), json.getString("FROM"));
				listener.getChatMessage(me);
			} else if (json.getString("TYPE").equals("heart")) {
				MyMessage me = new MyMessage();
				me.setMessageInfo(json.getString("MESSAGE"));
				me.setMessageId(json.getString("MESSAGEID"));
				me.setMessageTime(json.getString("TIME"));
				me.setMessageClientId(json.getString("FROM"));
				me.setMessageType("heart");
				listener.getHeartMessage(me);
			} else if (json.getString("TYPE").equals("brocast")) {
				MyMessage me = new MyMessage();
				me.setMessageInfo(json.getString("MESSAGE"));
				me.setMessageId(json.getString("MESSAGEID"));
				me.setMessageTime(json.getString("TIME"));
				me.setMessageClientId(json.getString("FROM"));
				me.setMessageType("brocast");
				listener.getBrocastMessage(me);
			} else if (json.getString("TYPE").equals("ask")) {
				// Answered directly; the listener is not told about the request.
				answer(json.getString("FROM"));
			} else if (json.getString("TYPE").equals("answerask")) {
				// Location answers carry no MESSAGEID, so the id stays empty.
				MyMessage me = new MyMessage();
				me.setMessageInfo(json.getString("MESSAGE"));
				me.setMessageTime(json.getString("TIME"));
				me.setMessageClientId(json.getString("FROM"));
				me.setMessageType("answerask");
				listener.getAnswer(me);
			}
		}
	}

	/**
	 * Keeps the first, second and last groups of a random UUID, giving 8 + 4 + 12 = 24 hex
	 * characters; for example, 123e4567-e89b-12d3-a456-426614174000 gives
	 * 123e4567e89b426614174000.
	 */
	private static String get24UUID() {
		UUID id = UUID.randomUUID();
		String[] idd = id.toString().split("-");
		return idd[0] + idd[1] + idd[4];
	}

	// Returns the difference in milliseconds, truncated to whole seconds
	private static long millisBetween(Date smdate, Date bdate) {

		// Formatting and reparsing each date drops its milliseconds, so both ends become whole
		// seconds in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {

			smdate = sdf.parse(sdf.format(smdate));

			bdate = sdf.parse(sdf.format(bdate));

		} catch (ParseException e) {

			// If reparsing fails, the dates are used unrounded.
			e.printStackTrace();

		}

		Calendar cal = Calendar.getInstance();

		cal.setTime(smdate);

		long time1 = cal.getTimeInMillis();

		cal.setTime(bdate);

		long time2 = cal.getTimeInMillis();

		long between = (time2 - time1);

		return between;

	}

}
