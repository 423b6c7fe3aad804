/*
 * Batches entity records onto a JMS queue and publishes events to JMS topics, all over one
 * ActiveMQ connection. The setters supply the URL, credentials, queue name and event dispatcher,
 * and then start() opens the connection. start() also gives the dispatcher a transacted session
 * and launches a daemon sender thread. sendQueueMessage turns each entity into JSON and appends it
 * to msgCache. The sender thread drains the whole cache at once and sends it through a pooled
 * MQPacket, committing per batch. publishEvent keeps one producer per topic on a shared session,
 * and destroy() closes producers, pooled packets, the dispatcher and finally the connection.
 */
package com.lanvilio.dataservice.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvilio.dataservice.client.util.CommunicateServiceException;
import com.lanvilio.dataservice.client.util.Event;
import com.lanvilio.dataservice.client.util.PersistanceServiceException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQConnectionManager implements IMQSender, Runnable {
	private static final Logger logger = LoggerFactory
			.getLogger(MQConnectionManager.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Read by the sender thread and cleared by destroy(), hence volatile. It also decides whether
	 * a used MQPacket goes back to the pool or is released.
	 */
	private volatile boolean running = false;
	// true : mq is used
	private boolean useMQ = false;
	private String mqUser;
	private String mqPwd;
	private String mqUrl;
	private Connection mqConnection;
	private String mqQueueName;
	private EventDispatcher eventDispatcher;
	@SuppressWarnings("unused")
	private Map<String, MessageConsumer> msgConsumers;

	public boolean isUseMQ() {
		return useMQ;
	}

	public void setUseMQ(boolean useMQ) {
		this.useMQ = useMQ;
	}

	public String getMqUser() {
		return mqUser;
	}

	public void setMqUser(String mqUser) {
		this.mqUser = mqUser;
	}

	public String getMqPwd() {
		return mqPwd;
	}

	public void setMqPwd(String mqPwd) {
		this.mqPwd = mqPwd;
	}

	public String getMqUrl() {
		return mqUrl;
	}

	public void setMqUrl(String mqUrl) {
		this.mqUrl = mqUrl;
	}

	public String getMqQueueName() {
		return mqQueueName;
	}

	public void setMqQueueName(String mqQueueName) {
		this.mqQueueName = mqQueueName;
	}

	public EventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	public void setEventDispatcher(EventDispatcher eventDispatcher) {
		this.eventDispatcher = eventDispatcher;
	}

	public void start() {
		// MQ switches on only when URL, user and password are all set. A true value set earlier
		// through setUseMQ stays true even if one of them is missing.
		if (mqUrl != null && mqUser != null && mqPwd != null) {
			useMQ = true;
		}

		// The sender thread runs only while MQ is in use; with no MQ, sendQueueMessage refuses.
		running = useMQ;

		if (useMQ) {
			ConnectionFactory factory = new ActiveMQConnectionFactory(mqUser,
					mqPwd, mqUrl);
			try {
				mqConnection = factory.createConnection();
				mqConnection.start();
				if (eventDispatcher != null) {
					// The session is transacted, so work done on it takes effect only when that
					// session commits.
					Session session = mqConnection
							.createSession(true, Session.AUTO_ACKNOWLEDGE);
					eventDispatcher.setSession(session);
					eventDispatcher.start();
				}
			} catch (JMSException e) {
				// A half-opened connection is closed before the exception is rethrown. The sender
				// thread is then never started, because the throw leaves the method first.
				try {
					if (mqConnection != null) {
						mqConnection.close();
					}
				} catch (JMSException ce) {
					logger.error("Exception when close Mq Connection");
				}
				throw new PersistanceServiceException(
						"Can not create MQ connection.", e);
			}
		}

		if (running) {
			Thread t = new Thread(this);
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Idle queue sessions with their producers, reused last-in first-out and guarded by mqLock.
	 */
	private LinkedList<MQPacket> mqCache = new LinkedList<MQPacket>();
	/**
	 * Records written by callers and drained by the sender thread. The list itself is the monitor
	 * for wait and notifyAll.
	 */
	private LinkedList<MessagePacket> msgCache = new LinkedList<MessagePacket>();
	private Object mqLock = new Object();

	@Override
	public void sendQueueMessage(String entityName, Object entity, Long time)
			throws JsonProcessingException, JMSException {
		// Fails at once when MQ is off, because no sender thread exists then to drain msgCache.
		if (!useMQ) {
			throw new CommunicateServiceException("MQ has not inited!");
		}
		Long logTime = time;
		// A null time is replaced by the current epoch milliseconds.
		if (logTime == null) {
			logTime = System.currentTimeMillis();
		}
		// Serialization runs on the caller's thread, so a JSON error reaches the caller and
		// nothing is queued.
		MessagePacket packet = new MessagePacket(entityName,
				MAPPER.writeValueAsString(entity), logTime);

		synchronized (msgCache) {
			msgCache.add(packet);
			// Wakes the sender thread blocked in run().
			msgCache.notifyAll();
		}
	}

	/**
	 * One producer per topic name, all created on eventSession. publishLock guards both, since a
	 * JMS session may be used by only one thread at a time.
	 */
	private Map<String, MessageProducer> eventProductorMap = new HashMap<String, MessageProducer>();
	private Object publishLock = new Object();
	private Session eventSession;

	@Override
	public void publishEvent(Event event) {
		if (useMQ) {
			MessageProducer eventProductor = null;
			// create productor
			synchronized (publishLock) {
				String topic = event.getTopic();
				// Events without a topic go to Event.TOPIC_OTHER, so every event has a producer
				// key.
				if (topic == null) {
					topic = Event.TOPIC_OTHER;
				}
				eventProductor = eventProductorMap.get(topic);
				if (eventProductor == null) {
					try {
						// The event session is opened lazily on the first publish and then shared
						// by every topic's producer.
						if (eventSession == null) {
							eventSession = mqConnection.createSession(true,
									Session.AUTO_ACKNOWLEDGE);
						}
						Destination dest = eventSession.createTopic(topic);
						eventProductor = eventSession.createProducer(dest);
						eventProductorMap.put(topic, eventProductor);
					} catch (JMSException e) {
						throw new CommunicateServiceException(
								"Can not create event producer.", e);
					}
				}

				// send message
				try {
					MapMessage msg = eventSession.createMapMessage();
					event.toMessage(msg);
					eventProductor.send(msg);
					// The session is transacted, so each event is delivered only at its own
					// commit.
					eventSession.commit();
				} catch (JMSException e) {
					throw new CommunicateServiceException(
							"Can not send event message.", e);
				}
			}
		} else {
			throw new CommunicateServiceException("MQ has not inited!");
		}
	}

	/**
	 * Takes the most recently returned packet from the pool. If the pool is empty, it opens a new
	 * transacted session and producer for mqQueueName. The caller owns the packet until run()
	 * hands it back.
	 */
	private MQPacket getMqPacket() throws JMSException {
		MQPacket packet = null;
		synchronized (mqLock) {
			// get a session and a producer, or create one
			if (mqCache.size() > 0) {
				packet = mqCache.removeLast();
			}

			if (packet == null) {
				packet = new MQPacket(mqConnection.createSession(true,
						Session.AUTO_ACKNOWLEDGE), mqQueueName);
			}

			packet.setLastUse(System.currentTimeMillis());
		}
		return packet;
	}

	@Override
	public void run() {
		if (!useMQ) {
			return;
		}

		// Each pass waits for at least one record, moves everything pending into a local list
		// under the lock, and sends outside the lock so callers can keep adding. For example,
		// three calls before the thread wakes give one batch of three messages and one commit.
		while (running) {
			List<MessagePacket> list = null;
			MQPacket packet = null;
			synchronized (msgCache) {
				// A loop rather than an if, so a wakeup that finds the cache empty goes back to
				// waiting.
				while (msgCache.size() == 0) {
					try {
						msgCache.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				list = new ArrayList<MessagePacket>();
				list.addAll(msgCache);
				msgCache.clear();
			}

			if (list != null && list.size() > 0) {
				try {
					packet = getMqPacket();
					packet.sendMessages(list);
				} catch (JMSException e) {
					logger.error("Batch send queue error", e);
				} finally {
					if (packet != null) {
						synchronized (mqLock) {
							if (running) {
								mqCache.addLast(packet);
							} else {
								packet.release();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shutdown order is: stop the sender loop, close event producers and then their session,
	 * release pooled queue sessions, stop the dispatcher, and close the connection last.
	 */
	public void destroy() {
		running = false;
		synchronized (publishLock) {
			try {
				if (eventProductorMap != null && eventProductorMap.size() > 0) {
					for (MessageProducer productor : eventProductorMap
							.values()) {
						productor.close();
					}
					eventProductorMap.clear();
				}
			} catch (JMSException e) {
				logger.error("Close event productor error", e);
			} finally {
				try {
					if (eventSession != null) {
						eventSession.close();
					}
				} catch (JMSException e) {
					logger.error("Close event session error", e);
				}
			}
		}

		synchronized (mqLock) {
			for (MQPacket p : mqCache) {
				p.release();
			}
			mqCache.clear();

			if (eventDispatcher != null) {
				eventDispatcher.destroy();
			}
			if (mqConnection != null) {
				try {
					mqConnection.close();
				} catch (JMSException e) {
					logger.error("Exception when close Mq Connection");
				}
			}
		}
	}

	/**
	 * Receives one message from mqQueueName on a fresh session, waiting up to 5000 ms. It returns
	 * null on timeout, the entries of a MapMessage, or an empty map for any other message type.
	 * The consumer and session are closed on every path.
	 */
	Map<String, Object> getQueueMessage() {
		Map<String, Object> ret = new HashMap<String, Object>();
		Session session = null;
		MessageConsumer consumer = null;
		try {
			session = mqConnection
					.createSession(true, Session.AUTO_ACKNOWLEDGE);
			Destination dest = session.createQueue(mqQueueName);
			consumer = session.createConsumer(dest);
			Message msg = consumer.receive(5000);
			if (msg == null) {
				return null;
			}
			if (msg instanceof MapMessage) {
				MapMessage m = (MapMessage) msg;
				Enumeration<String> e = m.getMapNames();
				String key;
				while (e.hasMoreElements()) {
					key = e.nextElement();
					ret.put(key, m.getObject(key));
				}
				return ret;
			}
		} catch (Throwable t) {
			// Any failure, JMS or otherwise, is wrapped in PersistanceServiceException.
			throw new PersistanceServiceException("Read queue message error", t);
		} finally {
			try {
				if (consumer != null) {
					consumer.close();
				}
			} catch (JMSException e) {
				logger.error("Close queue consumer error", e);
			} finally {
				try {
					if (session != null) {
						session.close();
					}
				} catch (JMSException e) {
					logger.error("Close queue consumer error", e);
				}
			}
		}
		return ret;
	}
}
