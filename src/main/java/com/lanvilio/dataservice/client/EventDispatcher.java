/*
 * Delivers JMS topic messages to IEventHandler callbacks. Handlers are grouped by topic, with a
 * null topic mapped to Event.TOPIC_OTHER, and each group gets one EventListener that owns that
 * topic's consumer. Each MapMessage becomes an Event that is passed to every handler of its topic,
 * on threadPool when one is set or on the JMS delivery thread otherwise. setEventHandlers only
 * records handlers, and consumers are created by start() or, once a session is set, straight away
 * by registEventHandler. destroy closes the consumers and then the session.
 */
package com.lanvilio.dataservice.client;

import com.lanvilio.dataservice.client.util.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDispatcher {
	private static final Logger logger = LoggerFactory.getLogger(EventDispatcher.class);
	/**
	 * Optional. When it is null, handlers run one after another on the thread that delivers the
	 * message.
	 */
	private ExecutorService threadPool;
	private Session session;
	private Map<String, EventListener> eventListenerMap = new ConcurrentHashMap<String, EventListener>();

	public void setThreadPool(ExecutorService threadPool) {
		this.threadPool = threadPool;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * Returns a new list, so later registrations do not change a list already handed out.
	 */
	public List<String> getTopics() {
		List<String> topics = new ArrayList<>();
		if (this.eventListenerMap != null) {
			topics.addAll(this.eventListenerMap.keySet());
		}
		return topics;
	}

	/**
	 * Needs the session to be set. Listeners that already have a consumer are skipped, so calling
	 * this again subscribes only the topics added since.
	 */
	public void start() throws JMSException {
		for (Map.Entry<String, EventListener> entry : eventListenerMap.entrySet()) {
			if (entry.getValue().consumer != null) {
				continue;
			}
			Destination destination = session.createTopic(entry.getKey());
			MessageConsumer consumer = session.createConsumer(destination);
			entry.getValue().consumer = consumer;
			consumer.setMessageListener(entry.getValue());
		}
	}

	/**
	 * When no session is set yet, the listener is only recorded and its subscription waits for
	 * start().
	 */
	public synchronized void registEventHandler(IEventHandler eventHandler) throws JMSException {
		String topic = eventHandler.getTopic();
		if (topic == null) {
			topic = Event.TOPIC_OTHER;
		}
		EventListener listener = eventListenerMap.get(topic);
		if (listener == null) {
			List<IEventHandler> handlers = new Vector<>();
			handlers.add(eventHandler);
			listener = new EventListener(topic, handlers);
			eventListenerMap.put(topic, listener);
			if (this.session != null) {
				Destination destination = session.createTopic(topic);
				MessageConsumer consumer = session.createConsumer(destination);
				listener.consumer = consumer;
				consumer.setMessageListener(listener);
			}
		} else {
			listener.handlers.add(eventHandler);
		}
	}

	/**
	 * The listener and its consumer stay subscribed even when the handler list becomes empty, and
	 * onMessage then returns early.
	 */
	public synchronized void unRegistEventHandler(IEventHandler eventHandler) throws JMSException {
		String topic = eventHandler.getTopic();
		if (topic == null) {
			topic = Event.TOPIC_OTHER;
		}
		EventListener listener = eventListenerMap.get(topic);
		if (listener != null) {
			listener.handlers.remove(eventHandler);
		}
	}

	/**
	 * Unlike registEventHandler, this is not synchronized and creates no consumers, so start()
	 * must follow.
	 */
	public void setEventHandlers(List<IEventHandler> eventHandlers) {
		for (IEventHandler handler : eventHandlers) {
			String topic = handler.getTopic();
			if (topic == null) {
				topic = Event.TOPIC_OTHER;
			}
			EventListener listener = eventListenerMap.get(topic);
			if (listener == null) {
				List<IEventHandler> handlers = new Vector<>();
				handlers.add(handler);
				listener = new EventListener(topic, handlers);
				eventListenerMap.put(topic, listener);
				continue;
			}
			listener.handlers.add(handler);
		}
	}

	class EventListener implements MessageListener {
		private String topic;
		private MessageConsumer consumer;
		private List<IEventHandler> handlers;

		public EventListener(String topic, List<IEventHandler> handlers) {
			this.topic = topic;
			this.handlers = handlers;
		}

		@Override
		public void onMessage(Message msg) {
			// Messages are dropped when there are no handlers, and any message that is not a
			// MapMessage is ignored.
			if (this.handlers == null || this.handlers.size() <= 0) {
				return;
			}
			if (msg instanceof MapMessage) {
				MapMessage m = (MapMessage) msg;
				Event event = new Event();

				try {
					event.setTopic(this.topic);
					event.fromMessage(m);
					// Dispatch uses a snapshot, so handlers registered or removed during this loop
					// do not affect the current message.
					List<IEventHandler> tmp = new ArrayList<>();
					tmp.addAll(this.handlers);
					for (IEventHandler handler : tmp) {
						// All handlers of the topic receive the same Event instance.
						HandlerRunner runner = new HandlerRunner(handler, event);
						if (threadPool != null) {
							threadPool.submit(runner);
						} else {
							runner.run();
						}
					}
				} catch (JMSException e) {
					// The loop cannot throw JMSException, so this only catches failures while
					// building the Event, and in that case no handler runs.
					logger.error("Received a Error Message" + msg);
				}
			}
		}
	}

	/**
	 * Catching Throwable keeps one failing handler from stopping the handlers after it when they
	 * run synchronously.
	 */
	class HandlerRunner implements Runnable {
		private IEventHandler handler;
		private Event event;

		public HandlerRunner(IEventHandler handler, Event event) {
			this.handler = handler;
			this.event = event;
		}

		@Override
		public void run() {
			try {
				handler.onEvent(event);
			} catch (Throwable t) {
				logger.error("Handle event error", t);
			}
		}
	}

	/**
	 * A failure on one consumer stops the remaining consumers from being closed here, but the
	 * session is still closed in finally, and by the JMS API that closes its consumers.
	 */
	public void destroy() {
		try {
			for (EventListener listener : eventListenerMap.values()) {
				if (listener.consumer != null) {
					listener.consumer.close();
				}
			}
		} catch (JMSException e) {
			logger.error("Error when close consumer", e);
		} finally {
			if (this.session != null) {
				try {
					this.session.close();
				} catch (JMSException e) {
					logger.error("Error when close session", e);
				}
			}
		}
	}
}
