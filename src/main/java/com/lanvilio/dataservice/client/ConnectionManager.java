/*
 * Pools JAX-RS clients spread across several base URLs and keeps per-URL counters to balance new
 * clients between them. start() seeds a counter for each prefix, pre-creates initConnection
 * packets on the least-loaded URLs and launches a daemon cleaner thread. getClient and
 * getEachClient move packets from the idle cache into used, and releaseClient moves them back or
 * discards those with errors. Every change to cache, used and the counters happens under lock, and
 * a getClient caller blocked at the cap waits on lock until a release or destroy calls notifyAll.
 * start must be called before any checkout.
 */
package com.lanvilio.dataservice.client;

import com.lanvilio.dataservice.client.util.PersistanceServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManager {

	private static final Logger logger = LoggerFactory.getLogger(ConnectionManager.class);

	/**
	 * After start the keys are the configured prefixes, but the inc/dec helpers add a fresh
	 * counter for any other URL they are given.
	 */
	private Map<String, CountNum> clientCount = new ConcurrentHashMap<String, CountNum>();

	private Queue<ClientPacket> cache = new ConcurrentLinkedQueue<ClientPacket>();

	/**
	 * Used as an identity set of checked-out packets, since ClientPacket does not override equals
	 * or hashCode.
	 */
	private Map<ClientPacket, ClientPacket> used = new ConcurrentHashMap<ClientPacket, ClientPacket>(50);
	private ClientConfig config;
	private int maxConnection = 20;
	private int initConnection = 2;
	// 独占锁
	private Object lock = new Object();

	private String[] urlPrefix;

	/**
	 * Volatile so the cleaner thread, which reads it outside lock, sees the false written by
	 * destroy.
	 */
	private volatile boolean running = false;

	public boolean isRunning() {
		return running;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public int getInitConnection() {
		return initConnection;
	}

	public void setInitConnection(int initConnection) {
		this.initConnection = initConnection;
	}

	public String[] getUrlPrefix() {
		return urlPrefix;
	}

	public void setUrlPrefix(String[] urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	/**
	 * The new packet is placed in neither cache nor used, so the caller must put it in one. Its
	 * URL's created count goes up by one.
	 */
	private ClientPacket createPacket(String url) {
		Client client = ClientBuilder.newClient(config);
		ClientPacket packet = new ClientPacket();
		packet.setUrl(url);
		packet.setClient(client);
		packet.setHit(System.currentTimeMillis());
		incClientCreated(url);
		return packet;
	}

	/**
	 * 取出现有Client中，url个数最少的一个
	 * 
	 * @return
	 */
	private String getMinClientUrl() {
		// Chooses the URL with the smallest created+error total, so URLs with recent errors
		// receive fewer new clients. For A (3 created, 2 errors, total 5) and B (4 created, 0
		// errors, total 4), B is chosen. Ties go to whichever entry the map iterates first.
		if (clientCount.size() == 1) {
			return clientCount.keySet().iterator().next();
		}
		String url = null;
		int min = Integer.MAX_VALUE;
		for (Map.Entry<String, CountNum> entry : clientCount.entrySet()) {
			if (entry.getValue().getTotal() < min) {
				url = entry.getKey();
				min = entry.getValue().getTotal();
			}
		}
		return url;
	}

	/**
	 * 取出现有Client中，url个数最多的一个
	 * 
	 * @return
	 */
	private String getMaxClientUrl() {
		// Unlike getMinClientUrl, this compares the created count only. Because max starts at 0,
		// it returns null when no URL has a positive count, and the cleaner then matches no
		// packet.
		if (clientCount.size() == 1) {
			return clientCount.keySet().iterator().next();
		}
		String url = null;
		int max = 0;
		for (Map.Entry<String, CountNum> entry : clientCount.entrySet()) {
			if (entry.getValue().getCreated() > max) {
				url = entry.getKey();
				max = entry.getValue().getCreated();
			}
		}
		return url;
	}

	/**
	 * 相应的URL，创建Client的数量加1
	 *
	 * @param url
	 */
	private void incClientCreated(String url) {
		// Every caller of these counter helpers holds lock, so the plain get-then-put needs no
		// atomic putIfAbsent.
		CountNum num = clientCount.get(url);
		if (num == null) {
			num = new CountNum();
			clientCount.put(url, num);
		}
		num.incCreated();
	}

	/**
	 * 相应的URL，创建Client的数量减1(被销毁)
	 *
	 * @param url
	 */
	private void decClientCreated(String url) {
		CountNum num = clientCount.get(url);
		if (num == null) {
			num = new CountNum();
			clientCount.put(url, num);
		}
		num.decCreated();
	}

	/**
	 * A discarded packet moves from created to error, so the total stays the same: created 3,
	 * error 0 becomes created 2, error 1. The URL therefore keeps its weight until its errors are
	 * cleared.
	 */
	private void incClientError(String url) {
		CountNum num = clientCount.get(url);
		if (num == null) {
			num = new CountNum();
			clientCount.put(url, num);
		}
		num.incError();
		num.decCreated();
	}

	/**
	 * One clean return wipes the URL's whole error history.
	 */
	private void resetClientError(String url) {
		CountNum num = clientCount.get(url);
		if (num == null) {
			num = new CountNum();
			clientCount.put(url, num);
		} else if (num.getError() > 0) {
			num.setError(0);
		}
	}

	/**
	 * Throws unless at least one prefix is set. Seeding spreads packets across URLs: with two URLs
	 * and initConnection 2, the first packet goes to either URL (both totals are 0), and the
	 * second goes to the other.
	 */
	public void start() {
		if (urlPrefix == null || urlPrefix.length == 0) {
			throw new PersistanceServiceException("Remote service Url have been initialized!");
		}
		config = new ClientConfig();
		config.register(JacksonFeature.class);
		this.running = true;
		for (String url : urlPrefix) {
			clientCount.put(url, new CountNum());
		}
		synchronized (lock) {
			for (int i = 0; i < initConnection; i++) {
				String url = this.getMinClientUrl();
				cache.add(createPacket(url));
			}
			lock.notifyAll();
		}
		// As a daemon, the cleaner does not keep the JVM alive, and it exits on its first wake-up
		// after running turns false.
		Thread t = new Thread(new ClientCleaner());
		t.setDaemon(true);
		t.start();

	}

	/**
	 * 清除Client错误个数
	 */
	public void clearErrorAndBalance() {
		// Until new errors occur, getMinClientUrl then ranks URLs by their created count alone.
		synchronized (lock) {
			if (this.running) {
				//清楚Client错误个数
				for (CountNum num : clientCount.values()) {
					num.setError(0);
				}
			}
		}
	}

	public ClientPacket getClient() {
		synchronized (lock) {
			// 现有的Client
			ClientPacket packet = null;
			// Each pass tries an idle packet first, then a new one if below the cap, then waits
			// and tries again. An interrupt is only logged and the loop keeps waiting.
			while (true) {
				// Checked again after every wait, so destroy() stops the waiters too.
				if (!this.running) {
					throw new PersistanceServiceException("Client Pool is stopped!");
				}
				// 从Cache中取出Client
				packet = cache.poll();
				if (packet != null) {
					break;
				}
				// 判断是否还有余量创建
				if (cache.size() + used.size() < maxConnection) {
					// 获取URL，创建一个新的
					packet = createPacket(getMinClientUrl());
					break;
				}
				// 若不能创建锁定
				try {
					lock.wait();
				} catch (InterruptedException e) {
					logger.error("getClient lock fail", e);
				}
			}
			// Each packet returned here must later be passed to releaseClient, or it stays in used
			// and keeps taking a slot under the cap.
			packet.setHit(System.currentTimeMillis());
			used.put(packet, packet);
			return packet;
		}
	}

	/**
	 * Returns one checked-out packet for every URL in clientCount, reusing idle packets first and
	 * creating the rest. Each returned packet must be released.
	 */
	public List<ClientPacket> getEachClient() {
		synchronized (lock) {
			if (!this.running) {
				throw new PersistanceServiceException("Client Pool is stopped!");
			}

			Map<String, String> eachUrl = new HashMap<String, String>();
			for (String url : clientCount.keySet()) {
				eachUrl.put(url, url);
			}
			List<ClientPacket> clients = new ArrayList<>();

			Iterator<ClientPacket> it = cache.iterator();
			while (it.hasNext()) {
				ClientPacket client = it.next();
				// Skips idle packets whose URL is already covered or is not in clientCount.
				if (eachUrl.get(client.getUrl()) == null) {
					continue;
				}
				eachUrl.remove(client.getUrl());
				it.remove();
				clients.add(client);
				used.put(client, client);
				if (eachUrl.size() == 0) {
					break;
				}
			}
			// 找不到对应URL的Client,则新建Client。
			if (eachUrl.size() > 0) {
				// These packets are created without any check against maxConnection.
				for (String url : eachUrl.keySet()) {
					ClientPacket packet = createPacket(url);
					used.put(packet, packet);
					clients.add(packet);
				}
				return clients;
			}
			return clients;
		}
	}

	public void releaseClient(ClientPacket client) {
		synchronized (lock) {
			ClientPacket packet = used.get(client);
			// A packet with errors is closed and counted as an error, a clean packet goes back to
			// cache while running, and after destroy a clean packet is closed and uncounted.
			if (packet != null) {
				used.remove(client);
				// 这里加上一个计数器判断是否能被复用
				// 当错误计数超过警戒线，放弃复用
				if (client.getError() > 0) {
					// 抛弃该节点
					incClientError(client.getUrl());
					client.release();
				} else if (this.running) {
					resetClientError(client.getUrl());
					cache.add(client);
				} else {
					decClientCreated(client.getUrl());
					client.release();
				}
				// Wakes getClient waiters, because either an idle packet or a free slot is now
				// available.
				lock.notifyAll();
			} else {
				// A packet not found in used, for example one released twice, is just closed and
				// the counters are left alone.
				if (client != null) {
					// 若连接池里面已经没有，直接关闭这个连接
					client.release();
				}
			}
		}
	}

	/**
	 * Closes only the idle packets. Checked-out packets are closed when they are released, because
	 * releaseClient then takes its non-running branch. notifyAll makes blocked getClient callers
	 * see running false and throw.
	 */
	public void destroy() {
		synchronized (lock) {
			this.running = false;
			for (ClientPacket packet : cache) {
				packet.release();
				decClientCreated(packet.getUrl());
			}
			cache.clear();
			clientCount.clear();
			lock.notifyAll();
		}
	}

	/**
	 * Every 60 seconds this closes at most one idle packet, and only when the idle count was above
	 * initConnection at both this check and the previous one. With initConnection 2, idle counts
	 * of 5 then 4 remove one packet.
	 */
	class ClientCleaner implements Runnable {

		private int lastAvaliable;

		public ClientCleaner() {
			lastAvaliable = cache.size();
		}

		@Override
		public void run() {
			while (running) {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int avaliable = cache.size();
				if (lastAvaliable > initConnection && avaliable > initConnection) {
					if (clientCount.size() == 1) {
						synchronized (lock) {
							// Checked again under lock, because the earlier size was read without
							// the lock and may be stale.
							if (cache.size() > initConnection) {
								ClientPacket packet = cache.poll();
								packet.release();
								decClientCreated(packet.getUrl());
							}
							lastAvaliable = cache.size();
						}
					} else {
						synchronized (lock) {
							if (cache.size() > initConnection) {
								// With several URLs, the packet removed belongs to the URL that
								// has the most live clients.
								String url = getMaxClientUrl();
								for (ClientPacket packet : cache) {
									if (packet.getUrl().equals(url)) {
										cache.remove(packet);
										packet.release();
										decClientCreated(packet.getUrl());
										break;
									}
								}
							}
							lastAvaliable = cache.size();
						}
					}
				} else {
					// When nothing is removed, the current idle count becomes the baseline for the
					// next check.
					lastAvaliable = avaliable;
				}
			}
		}
	}

}
