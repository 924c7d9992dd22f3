package com.calrivik.loggerlink;

/**
 * The message posted on the EventBus to the connected screens and services (Station.CONNECTION_CLOSED).
 */
public class observerEvent {
	private int messageID;

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}

	public int getMessageID() {
		return messageID;
	}
}
