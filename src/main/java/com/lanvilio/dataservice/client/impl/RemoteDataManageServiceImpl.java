/*
 * Runs collection and index management calls against a remote REST service that takes and returns
 * JSON, using a ClientPacket borrowed from the ConnectionManager for each call. Every method
 * follows the same path: check its arguments, borrow a client, build a path from
 * PATH_MANAGE_COLLECTION or PATH_MANAGE_INDEX plus trimmed names, send the request, and read the
 * ret code of the returned Result. A positive ret means success, and a ret of zero means an empty
 * result for the queries. Every failure leaves as a PersistanceServiceException, and the finally
 * block returns the client to the manager. setConnectionManager must be called before any other
 * method.
 */
package com.lanvilio.dataservice.client.impl;

import com.lanvilio.dataservice.client.ClientPacket;
import com.lanvilio.dataservice.client.ConnectionManager;
import com.lanvilio.dataservice.client.IRemoteDataManageService;
import com.lanvilio.dataservice.client.util.Index;
import com.lanvilio.dataservice.client.util.PersistanceServiceException;
import com.lanvilio.dataservice.client.util.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteDataManageServiceImpl implements IRemoteDataManageService {

	private static final Logger logger = LoggerFactory.getLogger(RemoteDataManageServiceImpl.class);
	/**
	 * Source of pooled clients; each method takes one client and releases it in its finally block,
	 * so no client is held between calls.
	 */
	private ConnectionManager connectionManager;


	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/**
	 * A positive ret returns the data as a list of collection names (an unchecked cast), zero
	 * returns a new empty list, and a negative ret throws with the server's message.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<String> queryCollections() {
		ClientPacket client = connectionManager.getClient();
		try {
			WebTarget target = client.getWebTarget(PATH_MANAGE_COLLECTION);
			Result ret = target.request(MediaType.APPLICATION_JSON).get(Result.class);
			if(ret.getRet() > 0) {
				return (List<String>) ret.getData();
			} else if(ret.getRet() == 0) {
				return new ArrayList<String>();
			} else {
				throw new PersistanceServiceException(ret.getMsg());
			}
		} catch (ResponseProcessingException e) {
			// If the response body cannot be read, the client is flagged with error code 2 before
			// the finally block releases it, and the error is not logged here.
			client.setError(2);
			throw new PersistanceServiceException("List collections error", e);
		} catch (Throwable t) {
			logger.error("List collections error",t);
			throw new PersistanceServiceException("List collections error", t);
		} finally {
			// Runs on success and on every failure path, so the borrowed client always goes back
			// to the manager.
			connectionManager.releaseClient(client);
		}
	}

	@Override
	public void createCollection(String entityName) {
		// Rejected before a client is borrowed, so an IllegalArgumentException escapes unwrapped
		// and takes no client.
		if(entityName==null)
			throw new IllegalArgumentException("Data collection name can not be null");
		ClientPacket client = connectionManager.getClient();
		try {
			Map<String,Object> param = new HashMap<String,Object>();
			param.put("name", entityName);
			WebTarget target = client.getWebTarget(PATH_MANAGE_COLLECTION);
			Result ret = target.request(MediaType.APPLICATION_JSON).post(Entity.entity(param, MediaType.APPLICATION_JSON_TYPE), Result.class);
			// Any ret of zero or below is a failure. The exception thrown here is caught by the
			// Throwable handler, which logs it and wraps it under the generic message, so the
			// server's message survives only as the cause.
			if(ret.getRet() <= 0)
				throw new PersistanceServiceException(ret.getMsg());
		} catch (ResponseProcessingException e) {
			client.setError(2);
			throw new PersistanceServiceException("Create collection error", e);
		} catch (Throwable t) {
			logger.error("Create collection error",t);
			throw new PersistanceServiceException("Create collection error", t);
		} finally {
			connectionManager.releaseClient(client);
		}
	}

	@Override
	public void dropCollection(String entityName) {
		if(entityName==null)
			throw new IllegalArgumentException("Data collection name can not be null");
		ClientPacket client = connectionManager.getClient();
		try {
			StringBuilder path = new StringBuilder(PATH_MANAGE_COLLECTION);
			// The name is trimmed and added as a path segment; for example, " users " becomes
			// PATH_MANAGE_COLLECTION + "/users".
			path.append('/').append(entityName.trim());
			WebTarget target = client.getWebTarget(path.toString());
			Result ret = target.request(MediaType.APPLICATION_JSON).delete(Result.class);
			if(ret.getRet() <= 0)
				throw new PersistanceServiceException(ret.getMsg());
		} catch (ResponseProcessingException e) {
			client.setError(2);
			throw new PersistanceServiceException("Drop collection error", e);
		} catch (Throwable t) {
			logger.error("Drop collection error",t);
			throw new PersistanceServiceException("Drop collection error", t);
		} finally {
			connectionManager.releaseClient(client);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Index> queryIndex(String entityName) {
		if(entityName==null)
			throw new IllegalArgumentException("Data collection name can not be null");
		ClientPacket client = connectionManager.getClient();
		try {
			StringBuilder path = new StringBuilder(PATH_MANAGE_INDEX);
			path.append('/').append(entityName.trim());
			WebTarget target = client.getWebTarget(path.toString());
			Result ret = target.request(MediaType.APPLICATION_JSON).get(Result.class);
			if(ret.getRet() > 0) {
				// The data is expected to be a list of maps, one per index, and each map is turned
				// into an Index field by field, skipping absent fields.
				List<Map<String,Object>> list = (List<Map<String,Object>>)ret.getData();
				List<Index> idxs = new ArrayList<Index>();
				for(Map<String,Object> map : list) {
					Index idx = new Index();
					Object obj = map.get("name");
					if(obj!=null) {
						idx.setName(String.valueOf(obj));
					}
					obj = map.get("unique");
					if(obj!=null) {
						// Takes either a JSON boolean or its text form; "TRUE" parses to true, and
						// any other text, such as "yes", parses to false.
						if(obj instanceof Boolean)
							idx.setUnique((Boolean)obj);
						else
							idx.setUnique(Boolean.parseBoolean(String.valueOf(obj)));
					}
					obj = map.get("ns");
					if(obj!=null) {
						idx.setNs(String.valueOf(obj));
					}
					obj = map.get("key");
					// Key fields are copied into a LinkedHashMap, which keeps the response map's
					// iteration order. Numeric directions are cut to int (for example, -1.0
					// becomes -1). Other values are parsed as text, so a non-numeric value raises
					// NumberFormatException, which ends up wrapped in PersistanceServiceException.
					if(obj!=null && (obj instanceof Map<?,?>)) {
						LinkedHashMap<String,Integer> keys = new LinkedHashMap<String,Integer>();
						Map<String,Object> tmp = (Map<String,Object>)obj;
						for(Map.Entry<String,Object> entry : tmp.entrySet()) {
							if(entry.getValue() instanceof Number)
								keys.put(entry.getKey(), ((Number)entry.getValue()).intValue());
							else
								keys.put(entry.getKey(), Integer.parseInt(String.valueOf(entry.getValue())));
						}
						idx.setKeys(keys);
					}
					idxs.add(idx);
				}
				return idxs;
			} else if(ret.getRet() == 0) {
				return new ArrayList<Index>();
			} else {
				throw new PersistanceServiceException(ret.getMsg());
			}
		} catch (ResponseProcessingException e) {
			client.setError(2);
			throw new PersistanceServiceException("List " + entityName + "'s index error", e);
		} catch (Throwable t) {
			logger.error("List " + entityName + "'s index error",t);
			throw new PersistanceServiceException("List " + entityName + "'s index error", t);
		} finally {
			connectionManager.releaseClient(client);
		}
	}

	@Override
	public void createIndex(String entityName,Index index) {
		if(entityName==null)
			throw new IllegalArgumentException("Data collection name can not be null");
		// An index needs at least one key field, and an incomplete index is rejected before any
		// client is borrowed.
		if(index==null||index.getKeys()==null||index.getKeys().size()==0)
			throw new IllegalArgumentException("Index info is not complete.");
		ClientPacket client = connectionManager.getClient();
		try {
			StringBuilder path = new StringBuilder(PATH_MANAGE_INDEX);
			path.append('/').append(entityName.trim());
			WebTarget target = client.getWebTarget(path.toString());
			// The Index itself is sent as the JSON request body.
			Result ret = target.request(MediaType.APPLICATION_JSON).post(Entity.entity(index, MediaType.APPLICATION_JSON_TYPE), Result.class);
			if(ret.getRet() <= 0)
				throw new PersistanceServiceException(ret.getMsg());
		} catch (ResponseProcessingException e) {
			client.setError(2);
			throw new PersistanceServiceException("Create index error", e);
		} catch (Throwable t) {
			logger.error("Create index error",t);
			throw new PersistanceServiceException("Create index error", t);
		} finally {
			connectionManager.releaseClient(client);
		}
	}

	@Override
	public void dropIndex(String entityName, String idxName) {
		if(entityName==null)
			throw new IllegalArgumentException("Data collection name can not be null");
		if(idxName==null)
			throw new IllegalArgumentException("Index's name can not be null");
		ClientPacket client = connectionManager.getClient();
		try {
			StringBuilder path = new StringBuilder(PATH_MANAGE_INDEX);
			// Both names are trimmed into nested segments; for example, collection "users" and
			// index "age_1" give PATH_MANAGE_INDEX + "/users/age_1".
			path.append('/').append(entityName.trim()).append('/').append(idxName.trim());
			WebTarget target = client.getWebTarget(path.toString());
			Result ret = target.request(MediaType.APPLICATION_JSON).delete(Result.class);
			if(ret.getRet() <= 0)
				throw new PersistanceServiceException(ret.getMsg());
		} catch (ResponseProcessingException e) {
			client.setError(2);
			throw new PersistanceServiceException("Drop index error", e);
		} catch (Throwable t) {
			logger.error("Drop index error",t);
			throw new PersistanceServiceException("Drop index error", t);
		} finally {
			connectionManager.releaseClient(client);
		}
	}

}
