/*
 * Checks the management, id and system services reached through the shared factory: the lifecycle
 * of collections and indexes, per-name id sequences, and per-server status and log reports. The
 * per-server maps are expected to hold the single key localhost:18080.
 */
package com.lanvilio.dataservice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvilio.dataservice.client.util.Index;
import com.lanvilio.dataservice.client.util.PersistanceServiceException;
import com.lanvilio.dataservice.stub.DataServiceStub;

class RemoteManageTest {
	static RemoteServiceFactory factory;
	static IRemoteDataManageService manage;

	@BeforeAll
	static void start() throws Exception {
		DataServiceStub.startOnce();
		factory = RemoteServiceFactory.getInstance();
		manage = factory.getRemoteDataManageService();
	}

	@Test
	void collectionsAreCreatedListedAndDropped() {
		manage.createCollection("coll");
		assertTrue(manage.queryCollections().contains("coll"));
		// Creating an existing collection or dropping a missing one surfaces as
		// PersistanceServiceException, while the drop with spaces around the name still removes
		// coll.
		assertThrows(PersistanceServiceException.class, () -> manage.createCollection("coll"));
		manage.dropCollection(" coll ");
		assertFalse(manage.queryCollections().contains("coll"));
		assertThrows(PersistanceServiceException.class, () -> manage.dropCollection("coll"));
	}

	@Test
	void indexesAreCreatedListedAndDropped() {
		manage.createCollection("idx");
		Index index = new Index();
		index.setName("a_b");
		index.setUnique(true);
		LinkedHashMap<String, Integer> keys = new LinkedHashMap<>();
		// b is put before a, so reading back b then a shows the key order survives the round trip
		// instead of being sorted.
		keys.put("b", -1);
		keys.put("a", 1);
		index.setKeys(keys);
		manage.createIndex("idx", index);

		Index found = manage.queryIndex("idx").stream().filter(i -> "a_b".equals(i.getName())).findFirst().get();
		assertTrue(found.isUnique());
		assertEquals("dataservice.idx", found.getNs());
		assertEquals(List.of("b", "a"), List.copyOf(found.getKeys().keySet()));
		assertEquals(-1, found.getKeys().get("b"));

		manage.dropIndex("idx", "a_b");
		// Exactly one index remains once a_b is dropped; dropping it again, or creating an Index
		// with no name or keys, must fail.
		assertEquals(1, manage.queryIndex("idx").size());
		assertThrows(PersistanceServiceException.class, () -> manage.dropIndex("idx", "a_b"));
		assertThrows(IllegalArgumentException.class, () -> manage.createIndex("idx", new Index()));
	}

	@Test
	void idsCountUpPerSequenceAndANumberIsItsOwnSequence() {
		IIdGenerator ids = factory.getIdGenerator();
		long before = ids.countAll();
		// "5" and the number 5 are separate sequences that each start at 1, and countAll grows by
		// 2, one for each new sequence; the 1L checks rely on neither having been used before in
		// this run.
		assertEquals(1L, ids.nextId("5"));
		assertEquals(2L, ids.nextId("5"));
		assertEquals(1L, ids.nextId(5));
		assertEquals(before + 2, ids.countAll());
	}

	@Test
	void statusIsReportedOncePerServer() {
		IRemoteSystemService system = factory.getRemoteSystemService();
		Map<String, String> run = system.querySystemRunInfo();
		assertEquals(List.of("localhost:18080"), List.copyOf(run.keySet()));
		assertTrue(run.get("localhost:18080").contains("be_max_memory="));

		Map<String, Object> info = system.queryDataServiceRunInfo().get("localhost:18080");
		assertEquals("http://localhost:18080/dataservice/", info.get("url"));
		assertTrue(info.containsKey("system_total_memory") && info.containsKey("id"));
	}

	@Test
	void logsAreReportedOncePerServerRootFirst() {
		IRemoteSystemService system = factory.getRemoteSystemService();
		// The expected level is the root logger level of this JVM, which is also where the service
		// runs; a null root level would make getName() throw here.
		String level = java.util.logging.Logger.getLogger("").getLevel().getName();
		assertEquals(Map.of("localhost:18080", level), system.queryLogLevel());
		List<Map<String, Object>> logs = system.queryLogInfos().get("localhost:18080");
		assertEquals(Map.of("root", level), logs.get(0));
	}

	@Test
	void statusQueriesHandTheirClientsBack() {
		IRemoteSystemService system = factory.getRemoteSystemService();
		// assertTimeoutPreemptively aborts after 30 seconds, so a query left waiting for a client
		// fails the test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			for (int i = 0; i < 25; i++) {
				system.queryLogLevel();
			}
			assertEquals(0, factory.getRemoteDataService().queryCount("none", null));
		});
	}
}
