/*
 * Checks each IRemoteDataService call against the running service: inserts, saveOrUpdate, updates
 * by id, by filter and on array items, deletes, paged and plain queries, and how failures and bad
 * arguments surface. Each test writes to its own collection, so tests that share the one service
 * do not see each other's documents.
 */
package com.lanvilio.dataservice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvilio.dataservice.client.util.Filter;
import com.lanvilio.dataservice.client.util.OrderBy;
import com.lanvilio.dataservice.client.util.Pager;
import com.lanvilio.dataservice.client.util.PersistanceServiceException;
import com.lanvilio.dataservice.stub.DataServiceStub;

class RemoteDataServiceTest {
	static IRemoteDataService data;

	@BeforeAll
	static void start() throws Exception {
		DataServiceStub.startOnce();
		data = RemoteServiceFactory.getInstance().getRemoteDataService();
	}

	/**
	 * Builds a document with the given _id from alternating name and value arguments, so doc(1,
	 * "n", 2) gives {_id=1, n=2}; an odd number of pair arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static Map<String, Object> doc(Object id, Object... pairs) {
		Map<String, Object> d = new HashMap<>();
		d.put("_id", id);
		for (int i = 0; i < pairs.length; i += 2) {
			d.put((String) pairs[i], pairs[i + 1]);
		}
		return d;
	}

	static Map<String, Object> byId(Object id) {
		return Map.of("_id", id);
	}

	@Test
	void insertOneStoresTheDocument() {
		assertEquals(1, data.insertOne("ins_one", doc(1, "name", "a")));
		assertEquals("a", data.queryOne("ins_one", null, byId(1)).get("name"));
	}

	@Test
	void insertManyStoresEveryDocument() {
		assertEquals(3, data.insertMany("ins_many", Arrays.asList(doc(1), doc(2), doc(3))));
		assertEquals(3, data.queryCount("ins_many", null));
	}

	@Test
	void saveOrUpdateReplacesStoredIdsAndInsertsTheRest() {
		data.insertOne("save", doc(1, "v", "old", "gone", true));
		// saveOrUpdate replaces document 1 whole, so gone disappears and only _id and v remain,
		// and it inserts document 2; both are counted, giving 2.
		assertEquals(2, data.saveOrUpdate("save", Arrays.asList(doc(1, "v", "new"), doc(2, "v", "two"))));
		assertEquals(Map.of("_id", 1, "v", "new"), data.queryOne("save", null, byId(1)));
		assertEquals(2, data.queryCount("save", null));
	}

	@Test
	void updateOneTellsANumberIdFromAStringId() {
		// The two documents differ only in the type of their _id, 7 or "7"; each update must touch
		// only its own document, so 7L must match the stored number and "7" the string.
		data.insertMany("upd_one", Arrays.asList(doc(7, "v", 0), doc("7", "v", 0)));
		assertEquals(1, data.updateOne("upd_one", 7L, Map.of("$set", Map.of("v", 1))));
		assertEquals(1, data.updateOne("upd_one", "7", Map.of("$set", Map.of("v", 2))));
		assertEquals(1, data.queryOne("upd_one", null, byId(7)).get("v"));
		assertEquals(2, data.queryOne("upd_one", null, byId("7")).get("v"));
	}

	@Test
	void updateManyChangesEveryMatch() {
		data.insertMany("upd_many", Arrays.asList(doc(1, "g", "a"), doc(2, "g", "a"), doc(3, "g", "b")));
		assertEquals(2, data.updateMany("upd_many", Filter.eq("g", "a").toMap(), Map.of("$set", Map.of("seen", true))));
		assertEquals(2, data.queryCount("upd_many", Map.of("seen", true)));
	}

	@Test
	void updateArrayItemPullsAndPushes() {
		data.insertMany("arr", Arrays.asList(doc(1, "tags", List.of("x", "y")), doc(2, "tags", List.of("x"))));
		// For document 1 only, "x" is pulled from tags and "z" is pushed, giving [y, z]; document
		// 2 keeps [x].
		assertEquals(1, data.updateArrayItem("arr", byId(1), Map.of("tags", "x"), Map.of("tags", "z")));
		assertEquals(List.of("y", "z"), data.queryOne("arr", null, byId(1)).get("tags"));
		assertEquals(List.of("x"), data.queryOne("arr", null, byId(2)).get("tags"));
	}

	@Test
	void deleteOneRemovesByIdAndReturnsAFailedRet() {
		data.insertMany("del_one", Arrays.asList(doc(1), doc(2)));
		assertEquals(1, data.deleteOne("del_one", 1));
		assertNull(data.queryOne("del_one", null, byId(1)));
		// An id the service can not read is answered with a negative ret, handed back as it is.
		assertTrue(data.deleteOne("del_one", new BigInteger("99999999999999999999")) < 0);
		assertEquals(1, data.queryCount("del_one", null));
	}

	@Test
	void deleteManyRemovesEveryMatch() {
		data.insertMany("del_many", Arrays.asList(doc(1, "n", 1), doc(2, "n", 2), doc(3, "n", 3)));
		assertEquals(2, data.deleteMany("del_many", Filter.lt("n", 3).toMap()));
		assertEquals(1, data.queryCount("del_many", null));
	}

	@Test
	void queryPagesWithSkipLimitOrderColumnsAndTotal() {
		for (int i = 1; i <= 5; i++) {
			data.insertOne("page", doc(i, "n", i, "odd", i % 2 == 1, "extra", "x"));
		}
		Pager<Map<String, ?>> pager = new Pager<>();
		pager.setSkip(1);
		pager.setLimit(2);
		pager.setAutoCount(true);
		pager.setOrderbys(Arrays.asList(new OrderBy("odd", true), new OrderBy("n", false)));
		// Only n is requested, yet each returned map also holds _id, as the expected data shows;
		// total counts all 5 matches, not just the 2 on the page.
		data.query("page", "n", pager, null);
		// Order: odd false (4, 2) first, then odd true (5, 3, 1); skip 1, take 2.
		assertEquals(List.of(Map.of("_id", 2, "n", 2), Map.of("_id", 5, "n", 5)), pager.getData());
		assertEquals(5, pager.getTotal());

		// Null columns and a null pager are accepted here; with no match, the returned pager's
		// data is an empty list, not null.
		Pager<Map<String, ?>> empty = data.query("page", null, null, Map.of("n", 99));
		assertEquals(List.of(), empty.getData());
	}

	@Test
	void queryListOneAndCount() {
		data.insertMany("list", Arrays.asList(doc(1, "c", "r"), doc(2, "c", "r"), doc(3, "c", "b")));
		assertEquals(2, data.query("list", null, Map.of("c", "r")).size());
		assertEquals(3, data.queryOne("list", "c", Map.of("c", "b")).get("_id"));
		// queryOne gives null when nothing matches rather than throwing.
		assertNull(data.queryOne("list", null, Map.of("c", "none")));
		assertEquals(1, data.queryCount("list", Map.of("c", "b")));
		// The service refuses a pattern it can not read: a failed ret, not a list holding null.
		assertThrows(PersistanceServiceException.class, () -> data.query("list", null, Filter.regex("c", "(").toMap()));
	}

	@Test
	void aFailedRetBecomesPersistanceServiceException() {
		data.insertOne("dup", doc(1));
		// A second insert of _id 1 fails, and the thrown exception wraps another
		// PersistanceServiceException whose message carries the service's duplicate text.
		PersistanceServiceException e = assertThrows(PersistanceServiceException.class,
				() -> data.insertOne("dup", doc(1)));
		assertInstanceOf(PersistanceServiceException.class, e.getCause());
		assertTrue(e.getCause().getMessage().contains("duplicate"), e.getCause().getMessage());
	}

	@Test
	void badArgumentsAreRefusedBeforeAnyRequest() {
		// Each call breaks one argument rule (a blank collection name, a null document, an empty
		// list, a null id, a null item map or a null condition) and must throw
		// IllegalArgumentException. The final count of 0 shows that none of them stored anything.
		assertThrows(IllegalArgumentException.class, () -> data.insertOne(" ", doc(1)));
		assertThrows(IllegalArgumentException.class, () -> data.insertOne("args", null));
		assertThrows(IllegalArgumentException.class, () -> data.insertMany("args", List.of()));
		assertThrows(IllegalArgumentException.class, () -> data.updateOne("args", null, Map.of()));
		assertThrows(IllegalArgumentException.class, () -> data.updateArrayItem("args", byId(1), null, Map.of()));
		assertThrows(IllegalArgumentException.class, () -> data.queryOne("args", null, null));
		assertThrows(IllegalArgumentException.class, () -> data.largeConcurrentInsert("args", null));
		assertEquals(0, data.queryCount("args", null));
	}
}
