package com.lanvilio.dataservice.client;

/**
 * One queued entity waiting to be sent: its entity name, its JSON text and its log time.
 */
public class MessagePacket {
	private String entityName;
	private String entityJson;
	private Long logTime;

	/**
	 * No argument is checked. logTime is a boxed Long and may be null.
	 */
	public MessagePacket(String entityName, String entityJson, Long logTime) {
		this.entityName = entityName;
		this.entityJson = entityJson;
		this.logTime = logTime;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntityJson() {
		return entityJson;
	}

	public Long getLogTime() {
		return logTime;
	}
}
