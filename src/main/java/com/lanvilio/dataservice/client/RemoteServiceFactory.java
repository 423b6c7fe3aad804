/*
 * Builds and holds the client's shared services as one eagerly created instance. Its constructor
 * runs init(), which reads ClientConfig and sizes a thread pool. init() then starts the
 * web-service ConnectionManager and wires an EventDispatcher with configured handlers into an
 * MQConnectionManager before starting it. The synchronized getters create each remote service
 * once, on first use, and give it the shared connection manager and, where needed, the thread pool
 * or MQ sender. destroy() stops both connection managers and shuts the pool down.
 */
package com.lanvilio.dataservice.client;

import com.lanvilio.dataservice.client.impl.RemoteDataManageServiceImpl;
import com.lanvilio.dataservice.client.impl.RemoteDataServiceImpl;
import com.lanvilio.dataservice.client.impl.RemoteIdGenerator;
import com.lanvilio.dataservice.client.impl.RemoteSystemServiceImpl;
import com.lanvilio.dataservice.client.util.ClientConfig;
import com.lanvilio.dataservice.client.util.PersistanceServiceException;
import com.lanvilio.dataservice.client.util.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.JMSException;

/**
 * 服务工厂类
 */
public class RemoteServiceFactory {
	/**
	 * Created during class initialization, so an exception thrown inside init(), such as a bad
	 * handler class, surfaces as a class initialization error on first use.
	 */
	private static final RemoteServiceFactory INSTANCE = new RemoteServiceFactory();

	private IRemoteDataService remoteDataService;
	private IRemoteDataManageService remoteDataManageService;
	private IRemoteSystemService remoteSystemService;
	private IIdGenerator idGenerator;
	private ConnectionManager connectionManager;
	private MQConnectionManager mqConnectionManager;
	private ClientConfig config;
	private ExecutorService threadPool;
	private EventDispatcher eventDispatcher;

	private RemoteServiceFactory() {
		init();
	}

	public void init() {
		config = new ClientConfig();
		config.readConfig();
		String poolSize = config.getConfig("threadpool.size");
		// The default pool size of 3 applies both when threadpool.size is absent and when it does
		// not parse; for example, "abc" gives 3.
		int size = 3;
		if (poolSize != null) {
			try {
				size = Integer.parseInt(poolSize);
			} catch (Exception e) {
				size = 3;
			}
		}
		threadPool = Executors.newFixedThreadPool(size);
		
		connectionManager = new ConnectionManager();
		String maxStr = config.getConfig("ws.max_connection");
		// The limit is set only when the key exists. An unparsable value such as "x" falls back to
		// 20, while a missing key leaves the ConnectionManager's own default.
		if (maxStr != null) {
			int maxConnection = 0;
			try {
				maxConnection = Integer.parseInt(maxStr);
			} catch (Exception e) {
				maxConnection = 20;
			}
			connectionManager.setMaxConnection(maxConnection);
		}

		String initStr = config.getConfig("ws.init_connection");
		// Same pattern as above, with 2 as the fallback for an unparsable value.
		if (initStr != null) {
			int initConnection = 0;
			try {
				initConnection = Integer.parseInt(initStr);
			} catch (Exception e) {
				initConnection = 2;
			}
			connectionManager.setInitConnection(initConnection);
		}

		String servers = config.getConfig("ws.services");
		if (servers != null) {
			// A comma-separated value becomes the server prefixes; for example, "a,b" gives two
			// entries. Spaces around commas are kept.
			String[] urlPrefix = servers.split(",");
			connectionManager.setUrlPrefix(urlPrefix);
		}
		connectionManager.start();

		mqConnectionManager = new MQConnectionManager();
		// Missing MQ keys leave these fields null, which keeps MQ off in start().
		mqConnectionManager.setMqUrl(config.getConfig("mq.url"));
		mqConnectionManager.setMqUser(config.getConfig("mq.user"));
		mqConnectionManager.setMqPwd(config.getConfig("mq.password"));
		mqConnectionManager.setMqQueueName(config.getConfig("mq.queue.name"));

		eventDispatcher = new EventDispatcher();
		eventDispatcher.setThreadPool(threadPool);
		String handlers = config.getConfig("event.handlers");
		if (handlers != null && handlers.length() > 0) {
			try {
				// Each name must be a class implementing IEventHandler with an accessible
				// no-argument constructor. Any single failure aborts init with
				// PersistanceServiceException.
				String clsNames[] = handlers.split(",");
				if (clsNames.length > 0) {
					List<IEventHandler> handlerList = new ArrayList<IEventHandler>();
					Class clazz;
					for (String clsName : clsNames) {
						clazz = Class.forName(clsName);
						handlerList.add((IEventHandler) clazz.newInstance());
					}
					eventDispatcher.setEventHandlers(handlerList);
				}
			} catch (Throwable t) {
				throw new PersistanceServiceException(
						"Can not init event handlers", t);
			}
		}

		// The dispatcher must be attached before start(), because start() hands a session only to
		// a dispatcher that is already set.
		mqConnectionManager.setEventDispatcher(eventDispatcher);
		mqConnectionManager.start();

	}

	/**
	 * 获取实例对象
	 * 
	 * @return
	 */
	public static final RemoteServiceFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * 获取数据相关服务
	 * 
	 * @return
	 */
	public synchronized IRemoteDataService getRemoteDataService() {
		// Created once under the instance lock. When MQ is off, the service receives a null
		// sender.
		if (remoteDataService == null) {
			remoteDataService = new RemoteDataServiceImpl();
			((RemoteDataServiceImpl) remoteDataService)
					.setConnectionManager(connectionManager);
			((RemoteDataServiceImpl) remoteDataService)
					.setMqSender(getMQSender());
		}
		return remoteDataService;
	}

	/**
	 * 获取数据管理相关服务
	 * 
	 * @return
	 */
	public synchronized IRemoteDataManageService getRemoteDataManageService() {
		if (remoteDataManageService == null) {
			remoteDataManageService = new RemoteDataManageServiceImpl();
			((RemoteDataManageServiceImpl) remoteDataManageService)
					.setConnectionManager(connectionManager);
		}
		return remoteDataManageService;
	}

	/**
	 * 获取系统相关服务
	 * 
	 * @return
	 */
	public synchronized IRemoteSystemService getRemoteSystemService() {
		if (remoteSystemService == null) {
			remoteSystemService = new RemoteSystemServiceImpl();
			((RemoteSystemServiceImpl) remoteSystemService)
					.setConnectionManager(connectionManager);
			((RemoteSystemServiceImpl) remoteSystemService)
					.setThreadPool(threadPool);
		}
		return remoteSystemService;
	}

	/**
	 * 获取id生成服务
	 * 
	 * @return
	 */
	public synchronized IIdGenerator getIdGenerator() {
		if (idGenerator == null) {
			idGenerator = new RemoteIdGenerator();
			((RemoteIdGenerator) idGenerator)
					.setConnectionManager(connectionManager);
		}
		return idGenerator;
	}

	/**
	 * MQ is torn down only if it was enabled. shutdown() lets already submitted tasks finish but
	 * accepts no new ones.
	 */
	public void destroy() {
		if (connectionManager.isRunning())
			connectionManager.destroy();
		if (mqConnectionManager.isUseMQ()) {
			mqConnectionManager.destroy();
		}
		threadPool.shutdown();
	}

	protected ConnectionManager getConnectionManager() {
		return this.connectionManager;
	}

	/**
	 * Returns null instead of a sender when MQ is off, so callers have to check.
	 */
	public IMQSender getMQSender() {
		if (mqConnectionManager.isUseMQ()) {
			return mqConnectionManager;
		}
		return null;
	}

	/**
	 * JMS failures from the dispatcher are rethrown unchecked as ServiceException.
	 */
	public void registEventHandler(IEventHandler eventHandler) {
		if (this.eventDispatcher != null) {
			try {
				this.eventDispatcher.registEventHandler(eventHandler);
			} catch (JMSException e) {
				throw new ServiceException("registEventHandler fail", e);
			}

		}
	}

	/**
	 * Mirrors registEventHandler, wrapping JMS failures in ServiceException.
	 */
	public void unRegistEventHandler(IEventHandler eventHandler) {
		if (this.eventDispatcher != null) {
			try {
				this.eventDispatcher.unRegistEventHandler(eventHandler);
			} catch (JMSException e) {
				throw new ServiceException("unRegistEventHandler fail", e);
			}
		}
	}

}
