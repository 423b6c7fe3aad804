/*
 * Walks the client library through one run: from the singleton factory it creates a collection and
 * an ascending age index, inserts four people, reads a sorted and counted page, updates, deletes,
 * draws an id and publishes an event. Every service comes from the same factory, and destroy() is
 * the last call.
 */
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.lanvilio.dataservice.client.IRemoteDataService;
import com.lanvilio.dataservice.client.RemoteServiceFactory;
import com.lanvilio.dataservice.client.util.Event;
import com.lanvilio.dataservice.client.util.Filter;
import com.lanvilio.dataservice.client.util.Index;
import com.lanvilio.dataservice.client.util.OrderBy;
import com.lanvilio.dataservice.client.util.Pager;

/**
 * Uses the library as a caller does, against a running data service (or its stand-in), then
 * releases it with destroy() so the program exits by itself.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		RemoteServiceFactory factory = RemoteServiceFactory.getInstance();
		IRemoteDataService data = factory.getRemoteDataService();
		// The millisecond suffix gives each run a new collection, so documents and names from
		// earlier runs cannot get in the way.
		String name = "example_" + System.currentTimeMillis();

		factory.getRemoteDataManageService().createCollection(name);
		Index index = new Index();
		index.setName("age_idx");
		index.setKeys(new LinkedHashMap<>(Map.of("age", 1)));
		factory.getRemoteDataManageService().createIndex(name, index);

		for (int i = 1; i <= 4; i++) {
			Map<String, Object> person = new HashMap<>();
			person.put("_id", i);
			person.put("name", "person" + i);
			person.put("age", 20 + i);
			data.insertOne(name, person);
		}

		Pager<Map<String, ?>> pager = new Pager<>();
		pager.setLimit(2);
		pager.setAutoCount(true);
		pager.setOrderbys(Arrays.asList(new OrderBy("age", false)));
		// Ages are 21 to 24, so age >= 22 matches ids 2, 3 and 4, giving a total of 3; sorted by
		// age descending with a limit of 2, the page holds person4 and then person3.
		pager = data.query(name, "name,age", pager, Filter.gte("age", 22).toMap());
		System.out.println("Page " + pager.getData() + " of " + pager.getTotal());

		data.updateOne(name, 1, Map.of("$set", Map.of("age", 30)));
		data.deleteOne(name, 2);
		System.out.println("Left " + data.query(name, null, null));
		System.out.println("Next id " + factory.getIdGenerator().nextId("example"));

		Event event = new Event();
		event.setSource("Example");
		event.setOperation("done");
		event.putExValue("collection", name);
		factory.getMQSender().publishEvent(event);
		// The pause leaves time for the published event to arrive before destroy(); LifecycleTest
		// looks for its printed form in the output.
		Thread.sleep(1000);

		factory.destroy();
	}
}
