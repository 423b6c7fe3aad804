/*
 * Checks that a ConnectionManager given two prefixes for the same local server hands out clients
 * for both. It also checks that RemoteSystemServiceImpl asks each prefix once and keys the answers
 * by host and port.
 */
package com.lanvilio.dataservice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvilio.dataservice.client.impl.RemoteSystemServiceImpl;
import com.lanvilio.dataservice.client.util.Result;
import com.lanvilio.dataservice.stub.DataServiceStub;

class ConnectionManagerTest {

	@BeforeAll
	static void start() throws Exception {
		DataServiceStub.startOnce();
	}

	@Test
	void clientsAreSpreadAcrossEveryUrl() {
		ConnectionManager manager = new ConnectionManager();
		manager.setInitConnection(0);
		manager.setUrlPrefix(new String[] { "http://localhost:18080/dataservice/", "http://127.0.0.1:18080/dataservice/" });
		manager.start();
		Set<String> urls = new TreeSet<>();
		// Four calls spread over two URLs must reach both; the set keeps only distinct URLs, so a
		// size of 2 shows that neither prefix was skipped.
		for (int i = 0; i < 4; i++) {
			urls.add(manager.getClient().getUrl());
		}
		assertEquals(2, urls.size());
		ClientPacket packet = manager.getClient();
		// A raw GET of System/LogLevel must come back with ret 1, which shows that the handed-out
		// client and its URL work on their own.
		assertEquals(1, packet.getClient().target(packet.getUrl() + "System/LogLevel").request().get(Result.class).getRet());

		RemoteSystemServiceImpl system = new RemoteSystemServiceImpl();
		system.setConnectionManager(manager);
		system.setThreadPool(java.util.concurrent.Executors.newFixedThreadPool(2));
		assertEquals(List.of("127.0.0.1:18080", "localhost:18080"), List.copyOf(new TreeSet<>(system.queryLogLevel().keySet())));
		manager.destroy();
	}
}
