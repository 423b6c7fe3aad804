/*
 * Exercises the message-queue side of the shared factory: documents sent to the queue end up in a
 * collection, and published events reach only the handlers registered for their topic. It also
 * checks that 400 concurrent publishes all arrive and that a manager without an MQ url refuses
 * queue sends. Delivery is asynchronous, so the tests poll with timeouts instead of asserting at
 * once.
 */
package com.lanvilio.dataservice.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvilio.dataservice.client.util.ClientConfig;
import com.lanvilio.dataservice.client.util.CommunicateServiceException;
import com.lanvilio.dataservice.client.util.Event;
import com.lanvilio.dataservice.stub.DataServiceStub;

class MQTest {
	static RemoteServiceFactory factory;

	@BeforeAll
	static void start() throws Exception {
		DataServiceStub.startOnce();
		factory = RemoteServiceFactory.getInstance();
	}

	/**
	 * Polls up to 100 times, 100 ms apart, which is about ten seconds, until actual equals
	 * expected. It then returns the last value so the caller's assertEquals shows what was
	 * reached.
	 */
	static long await(long expected, LongSupplier actual) throws InterruptedException {
		for (int i = 0; i < 100 && actual.getAsLong() != expected; i++) {
			Thread.sleep(100);
		}
		return actual.getAsLong();
	}

	@Test
	void queuedDocumentsAreInsertedByTheService() throws Exception {
		IRemoteDataService data = factory.getRemoteDataService();
		data.largeConcurrentInsert("queued", Map.of("_id", 1, "via", "largeConcurrentInsert"));
		// One document goes through largeConcurrentInsert and one through sendQueueMessage; both
		// must land in queued, so the test waits for the count to reach 2.
		factory.getMQSender().sendQueueMessage("queued", Map.of("_id", 2, "via", "sender"), 5L);
		assertEquals(2, await(2, () -> data.queryCount("queued", null)));
		assertEquals("sender", data.queryOne("queued", null, Map.of("_id", 2)).get("via"));
	}

	/**
	 * A handler that records every event it gets in a blocking queue, so a test can wait with
	 * poll(timeout) and gets null if nothing arrives.
	 */
	static class Recorder implements IEventHandler {
		final String topic;
		final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

		Recorder(String topic) {
			this.topic = topic;
		}

		@Override
		public String getTopic() {
			return topic;
		}

		@Override
		public void onEvent(Event event) {
			events.add(event);
		}
	}

	static Event event(String topic, String operation) {
		Event e = new Event();
		e.setTopic(topic);
		e.setSource("MQTest");
		e.setOperation(operation);
		e.putExValue("k", 7);
		return e;
	}

	@Test
	void eventsReachOnlyTheirTopicsHandlersUntilUnregistered() throws Exception {
		Recorder orders = new Recorder("Orders");
		Recorder files = new Recorder(Event.TOPIC_FILE_SERVICE);
		factory.registEventHandler(orders);
		factory.registEventHandler(files);

		factory.getMQSender().publishEvent(event("Orders", "created"));
		Event got = orders.events.poll(10, TimeUnit.SECONDS);
		assertEquals("Orders/MQTest/created/7", got.getTopic() + "/" + got.getSource() + "/"
				+ got.getOperation() + "/" + got.getExValue().get("k"));
		// A one-second poll that returns null shows the file-service handler saw no Orders event.
		assertNull(files.events.poll(1, TimeUnit.SECONDS));

		factory.unRegistEventHandler(orders);
		factory.getMQSender().publishEvent(event("Orders", "again"));
		// After unRegistEventHandler, the same topic must no longer reach orders within two
		// seconds.
		assertNull(orders.events.poll(2, TimeUnit.SECONDS));
	}

	@Test
	void concurrentPublishersEachDeliverEveryEvent() throws Exception {
		Recorder load = new Recorder("Load");
		factory.registEventHandler(load);
		ExecutorService publishers = Executors.newFixedThreadPool(8);
		List<Future<?>> sent = new ArrayList<>();
		for (int i = 0; i < 400; i++) {
			sent.add(publishers.submit(() -> factory.getMQSender().publishEvent(event("Load", "burst"))));
		}
		for (Future<?> f : sent) {
			f.get();
		}
		publishers.shutdown();
		assertEquals(400, await(400, () -> load.events.size()));
	}

	@Test
	void withoutMQQueueMessagesAreRefusedAndWithoutDispatcherDestroyCloses() throws Exception {
		// A manager started with no MQ url set must throw CommunicateServiceException on a queue
		// send.
		MQConnectionManager none = new MQConnectionManager();
		none.start();
		assertThrows(CommunicateServiceException.class, () -> none.sendQueueMessage("queued", Map.of("_id", 3), null));

		ClientConfig config = new ClientConfig();
		config.readConfig();
		// plain gets the configured url and credentials but has no handler registered, and destroy
		// must still complete without throwing.
		MQConnectionManager plain = new MQConnectionManager();
		plain.setMqUrl(config.getConfig("mq.url"));
		plain.setMqUser(config.getConfig("mq.user"));
		plain.setMqPwd(config.getConfig("mq.password"));
		plain.start();
		assertDoesNotThrow(plain::destroy);
	}

	@Test
	void aNullTopicIsOtherService() throws Exception {
		// A handler with a null topic must receive an event published with a null topic, and that
		// event's topic then reads as Event.TOPIC_OTHER.
		Recorder other = new Recorder(null);
		factory.registEventHandler(other);
		factory.getMQSender().publishEvent(event(null, "untopical"));
		assertEquals(Event.TOPIC_OTHER, other.events.poll(10, TimeUnit.SECONDS).getTopic());
	}
}
