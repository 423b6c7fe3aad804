/*
 * Runs each Filter condition as a real query over three people and compares the ids returned, then
 * checks not(), the refusal of nulls and the text that Filter.main prints. The data is inserted
 * once in @BeforeAll into the collection people, and the tests only read it, so they can run in
 * any order.
 */
package com.lanvilio.dataservice.client;

import static com.lanvilio.dataservice.client.util.Filter.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvilio.dataservice.client.util.ConditionItem;
import com.lanvilio.dataservice.client.util.Filter;
import com.lanvilio.dataservice.stub.DataServiceStub;

class FilterTest {
	static IRemoteDataService data;

	@BeforeAll
	static void start() throws Exception {
		DataServiceStub.startOnce();
		data = RemoteServiceFactory.getInstance().getRemoteDataService();
		data.insertMany("people", Arrays.asList(
				Map.of("_id", 1, "age", 20, "name", "ann", "tags", List.of("a", "b")),
				Map.of("_id", 2, "age", 30, "name", "bob", "tags", List.of("a")),
				Map.of("_id", 3, "age", 40, "name", "cid", "tags", List.of("b", "c", "a"), "vip", true)));
	}

	/**
	 * Queries only the _id column and returns the ids sorted as strings, for example "[1, 3]"; the
	 * TreeSet makes the result independent of the order the service returns.
	 */
	static String ids(ConditionItem cond) {
		List<Object> ids = new ArrayList<>();
		for (Map<String, Object> d : data.query("people", "_id", cond.toMap())) {
			ids.add(d.get("_id"));
		}
		return new TreeSet<>(ids.stream().map(String::valueOf).toList()).toString();
	}

	@Test
	void conditionsSelectWhatTheyName() {
		assertEquals("[2]", ids(eq("name", "bob")));
		assertEquals("[1, 3]", ids(ne("age", 30)));
		assertEquals("[3]", ids(gt("age", 30)));
		assertEquals("[1]", ids(lt("age", 30)));
		assertEquals("[2, 3]", ids(gte("age", 30)));
		assertEquals("[1, 2]", ids(lte("age", 30)));
		assertEquals("[1, 3]", ids(in("name", "ann", "cid")));
		assertEquals("[2]", ids(nin("name", "ann", "cid")));
		assertEquals("[2]", ids(and(gt("age", 20), lt("age", 40))));
		// Only document 3 has vip, so or with age 20 gives 1 and 3, and nor leaves only 2.
		assertEquals("[1, 3]", ids(or(eq("age", 20), exists("vip"))));
		assertEquals("[2]", ids(nor(eq("age", 20), exists("vip"))));
		assertEquals("[1, 2]", ids(exists("vip", false)));
		// mod with divisor 20 and remainder 0 keeps ages 20 and 40; ^[bc] matches bob and cid; all
		// needs both a and b in tags, which only 1 and 3 have.
		assertEquals("[1, 3]", ids(mod("age", 20, 0)));
		assertEquals("[2, 3]", ids(regex("name", "^[bc]")));
		assertEquals("[1, 3]", ids(all("tags", "a", "b")));
		assertEquals("[3]", ids(size("tags", 3)));
	}

	@Test
	void notWrapsTheWholeConditionAndNullsAreRefused() {
		assertEquals(Map.of("$not", Map.of("age", Map.of("$gt", 1))), not(gt("age", 1)).toMap());
		assertThrows(IllegalArgumentException.class, () -> regex("name", null));
		assertThrows(IllegalArgumentException.class, () -> eq(null, 1));
	}

	@Test
	void mainPrintsACondition() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so output still works for
		// later tests even if main throws.
		System.setOut(new PrintStream(buf));
		try {
			Filter.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().startsWith("{$and=[{test={$ne=null}}, {test={$ne=nobody}}]}"), buf.toString());
	}
}
