/*
 * Stand-in for the remote data service and its ActiveMQ broker, for tests, the example and local
 * runs only; it is not the real service. It answers, on localhost at the base URL of ws.services
 * in config/client.properties, the REST calls that the library's impl/ classes make (the table in
 * ../shared/DATASERVICE.md). Documents, collections, indexes and id sequences live in an in-memory
 * mongo-java-server reached through the MongoDB driver; an embedded broker listens at mq.url and
 * the documents queued on mq.queue.name are inserted into the collection their entityName names.
 */
package com.lanvilio.dataservice.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class DataServiceStub {
	private static final Logger logger = Logger.getLogger(DataServiceStub.class.getName());
	private static final ObjectMapper JSON = new ObjectMapper()
			.registerModule(new SimpleModule().addSerializer(ObjectId.class, ToStringSerializer.instance));
	private static DataServiceStub started;

	private String base;
	private MongoDatabase db;
	private MongoCollection<Document> sequences;

	/** Starts the stand-in once for this JVM, as the tests do before the factory is touched. */
	public static synchronized DataServiceStub startOnce() throws Exception {
		if (started == null) {
			DataServiceStub stub = new DataServiceStub();
			stub.start();
			started = stub;
		}
		return started;
	}

	/** Runs the stand-in until the process is stopped. */
	public static void main(String[] args) throws Exception {
		DataServiceStub stub = startOnce();
		System.out.println("Data-service stand-in running at " + stub.base + "; stop it with Ctrl-C.");
		Thread.currentThread().join();
	}

	public void start() throws Exception {
		ResourceBundle conf = ResourceBundle.getBundle("config.client");
		base = conf.getString("ws.services").split(",")[0].trim();
		URI ws = URI.create(base);

		MongoServer mongoServer = new MongoServer(new MemoryBackend());
		InetSocketAddress store = mongoServer.bind();
		MongoClient mongo = MongoClients.create("mongodb://" + store.getHostString() + ":" + store.getPort());
		db = mongo.getDatabase("dataservice");
		sequences = mongo.getDatabase("idgenerator").getCollection("sequences");

		BrokerService broker = new BrokerService();
		broker.setBrokerName("dataservice-stub");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(conf.getString("mq.url"));
		broker.start();
		broker.waitUntilStarted();
		Connection mqConnection = new ActiveMQConnectionFactory(broker.getVmConnectorURI()).createConnection();
		mqConnection.start();
		Session session = mqConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createConsumer(session.createQueue(conf.getString("mq.queue.name"))).setMessageListener(this::onQueued);

		HttpServer http = HttpServer.create(new InetSocketAddress(ws.getHost(), ws.getPort()), 0);
		http.createContext(ws.getPath(), this::handle);
		http.setExecutor(Executors.newFixedThreadPool(8));
		http.start();
	}

	private void onQueued(Message msg) {
		try {
			MapMessage m = (MapMessage) msg;
			db.getCollection(m.getString("entityName")).insertOne(doc(JSON.readValue(m.getString("entity"), Map.class)));
		} catch (Exception e) {
			logger.warning("Queued insert failed: " + e);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, Object> reply;
		try {
			String[] p = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length()).split("/");
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String kv : raw.split("&")) {
					int i = kv.indexOf('=');
					q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			String m = ex.getRequestMethod();
			InputStream body = ex.getRequestBody();
			if (p[0].equals("Entity")) {
				reply = entity(m, p, q, body);
			} else if (p[0].equals("DataManage")) {
				reply = manage(m, p, body);
			} else if (p[0].equals("IdGenerator")) {
				reply = nextId(p[1]);
			} else if (p[0].equals("System")) {
				reply = system(p[1]);
			} else {
				reply = result(-1, "Unknown path " + ex.getRequestURI(), null);
			}
		} catch (Exception e) {
			reply = result(-1, String.valueOf(e.getMessage()), null);
		}
		byte[] out = JSON.writeValueAsBytes(reply);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> entity(String m, String[] p, Map<String, String> q, InputStream body)
			throws Exception {
		String kind = p[1];
		if (kind.equals("batch") || kind.equals("count") || kind.equals("sub")) {
			MongoCollection<Document> c = db.getCollection(p[2]);
			if (kind.equals("count")) {
				return result(c.countDocuments(cond(q)), null, null);
			}
			if (kind.equals("sub")) {
				Map<String, Object> b = JSON.readValue(body, Map.class);
				long changed = 0;
				if (b.get("toRemove") != null) {
					changed = c.updateMany(doc(b.get("cond")), new Document("$pull", doc(b.get("toRemove")))).getModifiedCount();
				}
				if (b.get("toAdd") != null) {
					changed = Math.max(changed,
							c.updateMany(doc(b.get("cond")), new Document("$push", doc(b.get("toAdd")))).getModifiedCount());
				}
				return result(changed, null, null);
			}
			if (m.equals("DELETE")) {
				return result(c.deleteMany(cond(q)).getDeletedCount(), null, null);
			}
			List<Document> docs = new ArrayList<>();
			for (Object o : JSON.readValue(body, List.class)) {
				docs.add(doc(o));
			}
			if (m.equals("POST")) {
				c.insertMany(docs);
			} else {
				for (Document d : docs) {
					if (d.containsKey("_id")) {
						c.replaceOne(Filters.eq("_id", d.get("_id")), d, new ReplaceOptions().upsert(true));
					} else {
						c.insertOne(d);
					}
				}
			}
			return result(docs.size(), null, null);
		}

		MongoCollection<Document> c = db.getCollection(p[1]);
		if (p.length > 2) {
			Object id = id(p[2]);
			Bson byId = id instanceof String && ObjectId.isValid((String) id)
					? Filters.in("_id", id, new ObjectId((String) id)) : Filters.eq("_id", id);
			if (m.equals("GET")) {
				Document d = c.find(byId).projection(columns(q)).first();
				return d == null ? result(0, "No entity " + p[2], null) : result(1, null, d);
			}
			if (m.equals("PUT")) {
				return result(c.updateOne(byId, doc(JSON.readValue(body, Map.class))).getModifiedCount(), null, null);
			}
			return result(c.deleteOne(byId).getDeletedCount(), null, null);
		}
		if (m.equals("POST")) {
			c.insertOne(doc(JSON.readValue(body, Map.class)));
			return result(1, null, null);
		}
		if (m.equals("PUT")) {
			Map<String, Object> b = JSON.readValue(body, Map.class);
			Bson filter = b.get("cond") == null ? new Document() : doc(b.get("cond"));
			return result(c.updateMany(filter, doc(b.get("data"))).getModifiedCount(), null, null);
		}
		Document cond = cond(q);
		FindIterable<Document> found = c.find(cond).projection(columns(q));
		if (q.get("skip") != null) {
			found.skip(Integer.parseInt(q.get("skip")));
		}
		if (q.get("limit") != null) {
			found.limit(Integer.parseInt(q.get("limit")));
		}
		if (q.get("order") != null) {
			Document sort = new Document();
			for (Object o : JSON.readValue(q.get("order"), List.class)) {
				sort.putAll((Map<String, Object>) o);
			}
			found.sort(sort);
		}
		List<Document> data = found.into(new ArrayList<>());
		Map<String, Object> r = result(data.size(), null, data);
		if ("true".equals(q.get("autoCount"))) {
			r.put("total", c.countDocuments(cond));
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> manage(String m, String[] p, InputStream body) throws Exception {
		if (p[1].equals("Collection")) {
			List<String> names = db.listCollectionNames().into(new ArrayList<>());
			if (m.equals("GET")) {
				return result(names.size(), null, names);
			}
			String name = m.equals("POST") ? (String) JSON.readValue(body, Map.class).get("name") : p[2];
			if (m.equals("POST") == names.contains(name)) {
				return result(0, "Collection " + name + (m.equals("POST") ? " exists" : " does not exist"), null);
			}
			if (m.equals("POST")) {
				db.createCollection(name);
			} else {
				db.getCollection(name).drop();
			}
			return result(1, null, null);
		}
		MongoCollection<Document> c = db.getCollection(p[2]);
		if (m.equals("GET")) {
			List<Map<String, Object>> idxs = new ArrayList<>();
			for (Document i : c.listIndexes()) {
				Map<String, Object> idx = new LinkedHashMap<>();
				idx.put("name", i.get("name"));
				idx.put("unique", Boolean.TRUE.equals(i.get("unique")));
				idx.put("ns", db.getName() + "." + p[2]);
				idx.put("key", i.get("key"));
				idxs.add(idx);
			}
			return result(idxs.size(), null, idxs);
		}
		if (m.equals("POST")) {
			Map<String, Object> idx = JSON.readValue(body, Map.class);
			c.createIndex(doc(idx.get("key")), new IndexOptions().name((String) idx.get("name"))
					.unique(Boolean.TRUE.equals(idx.get("unique"))));
			return result(1, null, null);
		}
		c.dropIndex(p[3]);
		return result(1, null, null);
	}

	private Map<String, Object> nextId(String name) {
		if (name.equals("count")) {
			return result(sequences.countDocuments(), null, null);
		}
		Document seq = sequences.findOneAndUpdate(Filters.eq("_id", id(name)), Updates.inc("seq", 1L),
				new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER));
		return result(((Number) seq.get("seq")).longValue(), null, null);
	}

	private Map<String, Object> system(String what) {
		if (what.equals("LogLevel")) {
			return result(1, null, level(Logger.getLogger("")));
		}
		if (what.equals("LogFile")) {
			List<Map<String, Object>> loggers = new ArrayList<>();
			List<String> names = Collections.list(LogManager.getLogManager().getLoggerNames());
			Collections.sort(names);
			for (String name : names) {
				Logger l = LogManager.getLogManager().getLogger(name);
				if (l != null) {
					loggers.add(Collections.singletonMap(name.isEmpty() ? "root" : name, level(l)));
				}
			}
			return result(loggers.size(), null, loggers);
		}
		Runtime rt = Runtime.getRuntime();
		com.sun.management.OperatingSystemMXBean os =
				(com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("peak_thread_num", ManagementFactory.getThreadMXBean().getPeakThreadCount());
		info.put("be_free_memory", rt.freeMemory());
		info.put("be_total_memory", rt.totalMemory());
		info.put("be_max_memory", rt.maxMemory());
		info.put("system_free_memory", os.getFreeMemorySize());
		info.put("system_total_memory", os.getTotalMemorySize());
		if (what.equals("DataServiceRunInfo")) {
			info.put("id", ManagementFactory.getRuntimeMXBean().getName());
			info.put("url", base);
		}
		return result(1, null, info);
	}

	private static String level(Logger l) {
		while (l.getLevel() == null && l.getParent() != null) {
			l = l.getParent();
		}
		return String.valueOf(l.getLevel());
	}

	/** A path id ending in l after digits is a number, anything else a string. */
	private static Object id(String s) {
		return s.matches("-?\\d+l") ? (Object) Long.parseLong(s.substring(0, s.length() - 1)) : s;
	}

	@SuppressWarnings("unchecked")
	private static Document doc(Object map) {
		return new Document((Map<String, Object>) map);
	}

	@SuppressWarnings("unchecked")
	private static Document cond(Map<String, String> q) throws IOException {
		return q.get("cond") == null ? new Document() : doc(JSON.readValue(q.get("cond"), Map.class));
	}

	private static Bson columns(Map<String, String> q) {
		String columns = q.get("columns");
		return columns == null || columns.isEmpty() ? null : Projections.include(columns.split(","));
	}

	private static Map<String, Object> result(long ret, String msg, Object data) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("ret", ret);
		r.put("msg", msg);
		r.put("data", data);
		return r;
	}
}
