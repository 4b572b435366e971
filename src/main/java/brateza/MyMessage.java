/*
 * Plain holder for one chat, heartbeat, broadcast, receipt or location answer, filled field by
 * field from the incoming JSON and handed to the listener.
 */
package brateza;

public class MyMessage {
	/**
	 * Fields start as empty strings rather than null, so a getter returns "" for any part a
	 * message type never sets.
	 */
	private String messageInfo = "";
	private String messageId = "";
	private String messageType = "";
	private String messageTime = "";
	private String messageClientId = "";

	public void setMessageInfo(String info) {
		this.messageInfo = info;
	}

	public String getMessageInfo() {
		return this.messageInfo;
	}

	public void setMessageId(String id) {
		this.messageId = id;
	}

	public String getMessageId() {
		return this.messageId;
	}

	public void setMessageType(String type) {
		this.messageType = type;
	}

	public String getMessageType() {
		return this.messageType;
	}

	public void setMessageTime(String time) {
		this.messageTime = time;
	}

	public String getMessageTime() {
		return this.messageTime;
	}

	public void setMessageClientId(String clientId) {
		this.messageClientId = clientId;
	}

	public String getMessageClientId() {
		return this.messageClientId;
	}
}
