package de.ixrolor.base.types.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of info messages shown with a departure. Plain fields, so Gson can store it with
 * the departure.
 */
public class InfoMessages {

	public enum MessageType {
		INFO
	}

	private ArrayList<InfoMessage> infoMessages = new ArrayList<InfoMessage>();

	public void addInfoMessage(InfoMessage infoMessage) {
		infoMessages.add(infoMessage);
	}

	public List<InfoMessage> getInfoMessages() {
		return infoMessages;
	}

	public static class InfoMessage {

		private String message;
		private MessageType type;

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setType(MessageType type) {
			this.type = type;
		}

		public boolean isInfo() {
			return type == MessageType.INFO;
		}
	}
}
