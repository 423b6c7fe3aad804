/*
 * Sends one JSON GET per client from the connection manager to the thread pool and merges the
 * replies into one map keyed by each node's host:port. Both the connection manager and the thread
 * pool must be injected through the setters before any query runs. Each query method submits every
 * task before it waits on any future, so the nodes are queried in parallel and then collected in
 * submission order. A node that fails still gets an entry, carrying its error text instead of
 * data. A node whose future itself fails is logged and left out.
 */
package com.lanvilio.dataservice.client.impl;

import com.lanvilio.dataservice.client.ClientPacket;
import com.lanvilio.dataservice.client.ConnectionManager;
import com.lanvilio.dataservice.client.IRemoteSystemService;
import com.lanvilio.dataservice.client.util.Result;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteSystemServiceImpl implements IRemoteSystemService
{
	private static final Logger logger = LoggerFactory.getLogger(RemoteSystemServiceImpl.class);
	
	private ConnectionManager connectionManager;
	
	private ExecutorService threadPool;

	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}

	public void setThreadPool(ExecutorService threadPool) {
		this.threadPool = threadPool;
	}
	
	/**
	 * Task for one client. It GETs the path as JSON into a Result. On any exception it builds a
	 * substitute Result with ret -2 and the exception message, so the caller can tell failures by
	 * a negative ret.
	 */
	class ClientExecutor implements Callable<Map<String, Result> >
	{
		private ClientPacket client;
		private String path;
		
		public ClientExecutor(ClientPacket client, String path)
		{
			this.client = client;
			this.path = path;
		}

		@Override
		public Map<String, Result>  call() throws Exception {
			Map<String, Result> ret = new HashMap<String, Result>();
			
			try
			{
				WebTarget target=client.getWebTarget(path);
				Result r = target.request(MediaType.APPLICATION_JSON_TYPE).get(Result.class);
				
				// The key comes from the resolved target URI. If that URI has no explicit port,
				// getPort returns -1, giving a key such as "host:-1".
				URI uri = target.getUri();
				ret.put(uri.getHost() + ":" + uri.getPort(), r);
			}
			catch (Exception e) 
			{
				// The failure key is parsed from the client's base URL, because the target may
				// never have been built. That keeps a failed node under the same host:port style
				// of key.
				URI uri = UriBuilder.fromUri(client.getUrl()).build();
				Result r = new Result();
				
				r.setRet(-2);
				r.setMsg(e.getMessage());
				ret.put(uri.getHost() + ":" + uri.getPort(), r);
				
				logger.error("Invoke " + client.getUrl() + path + " error.", e);
			}
			finally
			{
				// The client goes back to the manager whether the request succeeded or not.
				// Without this, a failing node would never be released.
				connectionManager.releaseClient(client);
			}
			

			return ret;
		}
		
	}

	/**
	 * A negative ret stores the message. Otherwise String.valueOf of the data is stored, so null
	 * data becomes the text "null". If two clients share a host:port, the later future's entry
	 * overwrites the earlier one.
	 */
	@Override
	public Map<String, String> querySystemRunInfo() 
	{			
		Map<String, String> result = new HashMap<String, String>();
		
		List<ClientPacket> clients = connectionManager.getEachClient();
		List<Future<Map<String, Result>> > futures = new ArrayList<Future<Map<String, Result>> >();		
		
		for (ClientPacket client : clients)
		{
			// Submitting everything before the first get lets the requests overlap. The total wait
			// is roughly the slowest node, not the sum of all of them.
			futures.add(threadPool.submit(new ClientExecutor(client, "System/RuntimeInfo" )));
		}
		
		for (Future<Map<String, Result>> f : futures)
		{
			try 
			{
				Map<String, Result> ret = f.get();
				for (Map.Entry<String, Result> entry : ret.entrySet())
				{
					Result r = entry.getValue();
					// The -2 set by ClientExecutor lands here. So does any negative code returned
					// by the remote side.
					if (r.getRet() < 0)
						result.put(entry.getKey(), r.getMsg());
					else
						result.put(entry.getKey(), String.valueOf(r.getData()));
				}
			} 
			catch (InterruptedException | ExecutionException e) 
			{
				// This restores the interrupt flag that InterruptedException clears, so callers up
				// the stack can still see the interrupt. The failed future is skipped and the loop
				// goes on.
				if (e instanceof InterruptedException)
					Thread.currentThread().interrupt();
				logger.error("querySystemRunInfo exception:",e);
			}
		}
		
		return result;
	}

	/**
	 * On failure a node gets a one-entry map {"exception": message}, so every value has the same
	 * map shape.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Map<String, Object> > queryDataServiceRunInfo() 
	{
		Map<String, Map<String, Object> > result = new HashMap<>();
		
		List<ClientPacket> clients = connectionManager.getEachClient();
		List<Future<Map<String, Result>> > futures = new ArrayList<Future<Map<String, Result>> >();		
		
		for (ClientPacket client : clients)
		{
			futures.add(threadPool.submit(new ClientExecutor(client, "System/DataServiceRunInfo" )));
		}
		
		for (Future<Map<String, Result>> f : futures)
		{
			try 
			{
				Map<String, Result> ret = f.get();
				for (Map.Entry<String, Result> entry : ret.entrySet())
				{
					Result r = entry.getValue();
					if (r.getRet() < 0)
					{
						Map<String, Object> map = new HashMap<>();
						map.put("exception", r.getMsg());
						result.put(entry.getKey(), map);
					}
					else
					{
						// Only the raw Map type is checked at runtime. The key and value types are
						// taken on trust from the deserialized data.
						result.put(entry.getKey(), (Map<String, Object>) r.getData());
					}
				}
			} 
			catch (InterruptedException | ExecutionException e) 
			{
				if (e instanceof InterruptedException)
					Thread.currentThread().interrupt();
				logger.error("queryDataServiceRunInfo exception:",e);
			}
		}
		
		return result;
	}

	/**
	 * Each node maps to a list of log entries. On failure the node gets a one-element list holding
	 * {"exception": message}, so callers can iterate every value the same way.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, List<Map<String, Object>>> queryLogInfos() 
	{
		Map<String, List<Map<String, Object>>> result = new HashMap<>();
		
		List<ClientPacket> clients = connectionManager.getEachClient();
		List<Future<Map<String, Result>> > futures = new ArrayList<Future<Map<String, Result>> >();		
		
		for (ClientPacket client : clients)
		{
			futures.add(threadPool.submit(new ClientExecutor(client, "System/LogFile" )));
		}
		
		for (Future<Map<String, Result>> f : futures)
		{
			try 
			{
				Map<String, Result> ret = f.get();
				for (Map.Entry<String, Result> entry : ret.entrySet())
				{
					Result r = entry.getValue();
					if (r.getRet() < 0)
					{
						Map<String, Object> map = new HashMap<>();
						map.put("exception", r.getMsg());
						
						List<Map<String, Object>> list = new ArrayList<>();
						list.add(map);						
						result.put(entry.getKey(), list);
					}
					else
						result.put(entry.getKey(), (List<Map<String, Object>>) r.getData());
				}
			} 
			catch (InterruptedException | ExecutionException e) 
			{
				if (e instanceof InterruptedException)
					Thread.currentThread().interrupt();
				logger.error("queryLogInfo exception:",e);
			}
		}
		
		return result;
	}

	/**
	 * Same flow as querySystemRunInfo against the log-level path. A failed node's value is its
	 * error message, otherwise the data rendered as a string.
	 */
	@Override
	public Map<String, String> queryLogLevel() 
	{
		Map<String, String> result = new HashMap<>();
		
		List<ClientPacket> clients = connectionManager.getEachClient();
		List<Future<Map<String, Result>> > futures = new ArrayList<Future<Map<String, Result>> >();		
		
		for (ClientPacket client : clients)
		{
			futures.add(threadPool.submit(new ClientExecutor(client, "System/LogLevel" )));
		}
		
		for (Future<Map<String, Result>> f : futures)
		{
			try 
			{
				Map<String, Result> ret = f.get();
				for (Map.Entry<String, Result> entry : ret.entrySet())
				{
					Result r = entry.getValue();
					if (r.getRet() < 0)
						result.put(entry.getKey(), r.getMsg());
					else
						result.put(entry.getKey(), String.valueOf(r.getData()));
				}
			}
			catch (InterruptedException | ExecutionException e) 
			{
				if (e instanceof InterruptedException)
					Thread.currentThread().interrupt();
				logger.error("queryLogLevel exception:",e);
			}
		}
		
		return result;
	}
	
}
