/*
 * Connects three clients to one broker and runs each client feature once: two chats, a broadcast,
 * a heartbeat, a location update and a location request. Each client gets its own printing
 * listener tagged with a name, so the callbacks arriving from the clients can be told apart in the
 * output.
 */
package brateza;

import org.json.JSONObject;

/**
 * Runs each feature of the library once against a broker: java brateza.Example [url].
 */
public class Example {

	/**
	 * Returns a listener that prefixes every callback line with the given name.
	 */
	static MyMqttListener printer(final String name) {
		return new MyMqttListener() {
			public void sendChatFailed(MyMessage m) {
				print("sendChatFailed", m);
			}

			public void sendChatSuccess(String theChatMessageid) {
				System.out.println(name + " sendChatSuccess id=" + theChatMessageid);
			}

			public void getChatMessage(MyMessage m) {
				print("getChatMessage", m);
			}

			public void getHeartMessage(MyMessage m) {
				print("getHeartMessage", m);
			}

			public void getBrocastMessage(MyMessage m) {
				print("getBrocastMessage", m);
			}

			public void getAnswer(MyMessage m) {
				print("getAnswer", m);
			}

			public void lostConnect() {
				System.out.println(name + " lostConnect");
			}

			private void print(String callback, MyMessage m) {
				System.out.println(name + " " + callback + " text=" + m.getMessageInfo() + " id=" + m.getMessageId()
						+ " time=" + m.getMessageTime() + " type=" + m.getMessageType() + " from="
						+ m.getMessageClientId());
			}
		};
	}

	public static void main(String[] args) throws Exception {
		// The first argument, if given, replaces the default local broker URL.
		String url = args.length > 0 ? args[0] : "tcp://localhost:1883";
		// The tests use this same fixed id for the client that receives heartbeats.
		MyMqttClient server = new MyMqttClient(url, "chengpei_server", printer("server"));
		MyMqttClient rider = new MyMqttClient(url, "example_rider", printer("rider"));
		MyMqttClient driver = new MyMqttClient(url, "example_driver", printer("driver"));
		System.out.println("connected: server=" + server.isConnect() + " rider=" + rider.isConnect() + " driver="
				+ driver.isConnect());

		System.out.println("rider sendChat id=" + rider.sendChat("Where are you?", "example_driver"));
		// No client uses this id, so the chat gets no receipt and should come back through
		// sendChatFailed once its wait has passed.
		System.out.println("rider sendChat id=" + rider.sendChat("Anyone there?", "example_nobody"));
		rider.sendBrocat("Rides to the airport at 8");
		driver.sendHeart(new JSONObject().put("state", "online"));
		driver.setMyLocation(31.2304, 121.4737);
		rider.askDriverLocation("example_driver");
		// Callbacks arrive asynchronously; the pause lets them print before the rider leaves,
		// including the failure the tests expect no sooner than 2000 ms.
		Thread.sleep(4000);

		rider.disConnect();
		System.out.println("rider disConnect: isConnect=" + rider.isConnect());
		// Ends the process even if client threads are still running.
		System.exit(0);
	}
}
