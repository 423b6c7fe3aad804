/*
 * Holds one transacted JMS session with a producer bound to one queue, pooled and reused by
 * MQConnectionManager. sendMessages turns each record into a map message with entityName, entity
 * and logTime fields, and release() closes the producer and then the session.
 */
package com.lanvilio.dataservice.client;

import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class MQPacket {
	private Session session;
	private Destination destination;
	private MessageProducer producer;
	private long lastUse;
	private int error;

	public MQPacket(Session session, String queueName) throws JMSException {
		this.session = session;
		// The destination and producer live on the given session, so that session must stay open
		// as long as the packet is used.
		this.destination = session.createQueue(queueName);
		this.producer = session.createProducer(destination);
	}

	/**
	 * Closes the producer before its session and nulls both, so calling it again after a clean
	 * release does nothing.
	 */
	public void release() {
		try {
			if (producer != null) {
				producer.close();

				// free resources
				producer = null;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (session != null) {
					session.close();
				}

				session = null;
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public MessageProducer getProducer() {
		return producer;
	}

	public void setProducer(MessageProducer producer) {
		this.producer = producer;
	}

	public long getLastUse() {
		return lastUse;
	}

	public void setLastUse(long lastUse) {
		this.lastUse = lastUse;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public void sendMessages(List<MessagePacket> list) throws JMSException {
		for (MessagePacket p : list) {
			MapMessage msg = session.createMapMessage();
			msg.setString("entityName", p.getEntityName());
			msg.setString("entity", p.getEntityJson());
			msg.setLong("logTime", p.getLogTime());
			producer.send(msg);
		}
		// One commit per batch: no message from the list is delivered before this line. For
		// example, a list of five becomes visible as five messages at once.
		session.commit();
	}
}
