/*
 * Callbacks the client invokes for chat delivery outcomes, received chats, heartbeats, broadcasts,
 * location answers and connection loss.
 */
package brateza;

public interface MyMqttListener {

	public void sendChatFailed(MyMessage message);

	public void sendChatSuccess(String theChatMessageid);

	public void getChatMessage(MyMessage message);

	public void getHeartMessage(MyMessage message);

	public void getBrocastMessage(MyMessage message);
	
	public void getAnswer(MyMessage message);

	public void lostConnect();

}
