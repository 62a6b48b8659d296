/*
 * A plain holder for one direct message's fields, filled through the setters by the code that
 * reads a reply. Every field starts null and stays null until it is set, so readers must expect
 * null for any field the reply lacked.
 */
package mibevio.messagemodel;

/**
 * One direct message as the weibo classes read it.
 */
public class message {
	private String id = null;
	private String senderId = null;
	private String senderName = null;
	private String senderPic = null;
	private String text = null;
	private String time = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderPic() {
		return senderPic;
	}

	public void setSenderPic(String senderPic) {
		this.senderPic = senderPic;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
