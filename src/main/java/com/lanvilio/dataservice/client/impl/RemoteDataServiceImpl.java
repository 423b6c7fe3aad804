/*
 * Sends entity create, update, delete, count and query calls as JSON HTTP requests to a remote
 * data service, and can optionally send high-volume inserts through a message queue instead. Each
 * method that makes an HTTP call itself follows the same steps: check the arguments, borrow a
 * ClientPacket from the ConnectionManager, build a WebTarget from one of the interface's path
 * constants plus the entity name, send the request, read the Result, and hand the client back in a
 * finally block. In every such method except deleteOne, a negative Result ret is treated as a
 * server error; otherwise ret is returned as a count or used to decide how to read the data. The
 * ConnectionManager must be injected before any call, and the MQ sender is optional.
 */
package com.lanvilio.dataservice.client.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvilio.dataservice.client.ClientPacket;
import com.lanvilio.dataservice.client.ConnectionManager;
import com.lanvilio.dataservice.client.IMQSender;
import com.lanvilio.dataservice.client.IRemoteDataService;
import com.lanvilio.dataservice.client.util.OrderBy;
import com.lanvilio.dataservice.client.util.Pager;
import com.lanvilio.dataservice.client.util.PersistanceServiceException;
import com.lanvilio.dataservice.client.util.Result;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the injected collaborators, the class keeps no state between calls, and each call
 * borrows its own ClientPacket. Concurrent calls therefore share only the manager, the mapper and
 * the sender.
 */
public class RemoteDataServiceImpl implements IRemoteDataService {

  private final static Logger logger = LoggerFactory
      .getLogger(RemoteDataServiceImpl.class);

  /**
   * Supplies pooled ClientPacket instances. getClient is called outside each try block, so this
   * field must be set first, and a failure inside getClient is neither wrapped nor followed by
   * releaseClient.
   */
  private ConnectionManager connectionManager;
  /**
   * Shared Jackson mapper, used only to turn cond maps and order lists into JSON strings for query
   * parameters; request bodies are serialized by the JAX-RS client instead.
   */
  private ObjectMapper objectMapper = new ObjectMapper();
  
  /**
   * Optional; when null, largeConcurrentInsert falls back to a synchronous insertOne.
   */
  private IMQSender mqSender;

  public void setConnectionManager(ConnectionManager connectionManager) {
    this.connectionManager = connectionManager;
  }
  
  public void setMqSender(IMQSender mqSender) {
    this.mqSender = mqSender;
  }

  /**
   * POSTs one entity as JSON to SINGLE_PATH plus the entity name and returns the server's
   * non-negative ret; for example, entityName "user" posts to SINGLE_PATH + "user". The argument
   * checks run before a client is borrowed, so an IllegalArgumentException leaves nothing to
   * release.
   */
  @Override
  public long insertOne(String entityName, Object entity) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    if(entity == null) 
      throw new IllegalArgumentException("Entity can not be null");
    
    ClientPacket client = connectionManager.getClient();
    try {
      WebTarget target = client.getWebTarget(SINGLE_PATH + entityName);
      Result ret = target.request(MediaType.APPLICATION_JSON).post(
              Entity.entity(entity, MediaType.APPLICATION_JSON_TYPE),
          Result.class);
      // The PersistanceServiceException thrown here is caught by the Throwable clause below,
      // logged and wrapped again. Callers therefore see the generic message, with the server's
      // message on the cause.
      if (ret.getRet() < 0) {
        throw new PersistanceServiceException(ret.getMsg());
      } else
        return ret.getRet();
    } catch (ResponseProcessingException e) {
      // When the response cannot be read, the borrowed client is flagged with error code 2 before
      // the finally block returns it; this path is not logged.
      client.setError(2);
      throw new PersistanceServiceException("insert one entity error", e);
    }catch (Throwable t) {
      logger.error("insert one entity error", t);
      throw new PersistanceServiceException("insert one entity error", t);
    } finally{
      // Runs after success and after every failure inside the try, so each borrowed client is
      // handed back once.
      connectionManager.releaseClient(client);
    }
  }



  /**
   * Same flow as insertOne, but POSTs the whole collection as one JSON array to BATCH_PATH; an
   * empty collection is rejected just like null.
   */
  @Override
  public long insertMany(String entityName, Collection<?> entities) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    if(entities == null || entities.size() == 0) 
      throw new IllegalArgumentException("Entity can not be null");
    
    ClientPacket client = connectionManager.getClient();
    try {
      WebTarget target = client.getWebTarget(BATCH_PATH + entityName);
      Result ret = target.request(MediaType.APPLICATION_JSON).post(
          Entity.entity(entities, MediaType.APPLICATION_JSON_TYPE),
          Result.class);
      if (ret.getRet() < 0) {
        throw new PersistanceServiceException(ret.getMsg());
      } else
        return ret.getRet();
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("insert entities error", e);
    }catch (Throwable t) {
      logger.error("insert entities error", t);
      throw new PersistanceServiceException("insert entities error", t);
    } finally{
      connectionManager.releaseClient(client);
    }
  }

  /**
   * PUTs a body of the form {cond, toRemove, toAdd} to SUBDOC_PATH plus the entity name, leaving
   * out item maps that are null or empty. At least one of the two item maps must be non-empty; for
   * example, cond {_id:5} with only itemToAdd gives the body {cond:{_id:5}, toAdd:{...}}.
   */
  @Override
  public long updateArrayItem(String entityName, Map<String, ?> cond,
      Map<String, ?> itemToRemove, Map<String, ?> itemToAdd) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    if(cond == null || cond.size() == 0) 
      throw new IllegalArgumentException("Condition can not be null");
    if( ( (itemToRemove == null || itemToRemove.size() == 0) && (itemToAdd == null || itemToAdd.size() == 0)) )
      throw new IllegalArgumentException("Entity operation is null");
    
    ClientPacket client = connectionManager.getClient();
    try {
      StringBuilder path = new StringBuilder(SUBDOC_PATH);
      path.append(entityName);
      Map<String,Object> param = new HashMap<String,Object>();
      param.put("cond", cond);
      if(itemToRemove != null && itemToRemove.size()>0)
        param.put("toRemove", itemToRemove);
      if(itemToAdd != null && itemToAdd.size()>0)
        param.put("toAdd", itemToAdd);
        
      WebTarget target = client.getWebTarget(path.toString());
      Result ret = target.request(MediaType.APPLICATION_JSON).put(Entity.entity(param,
          MediaType.APPLICATION_JSON),Result.class);
      if(ret.getRet() < 0 )
        throw new PersistanceServiceException(ret.getMsg());
      else
        return ret.getRet();
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("Update one entity error", e);
    }catch (Throwable t) {
      logger.error("Update one entitiy error", t);
      throw new PersistanceServiceException("Update one entity error", t);
    }finally{
      connectionManager.releaseClient(client);
    }
  }

  /**
   * PUTs the replacement entity to SINGLE_PATH/entityName/id and returns the server's non-negative
   * ret.
   */
  @Override
  public long updateOne(String entityName, Object id, Object entity) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    if(id == null )
      throw new IllegalArgumentException("Entity primary key is null");
    if(entity == null)
      throw new IllegalArgumentException("entity is null");
    
    ClientPacket client = connectionManager.getClient();
    try {
      StringBuilder path = new StringBuilder(SINGLE_PATH);
      path.append(entityName);
      path.append("/");
      path.append(id);
      // Numeric ids get an 'l' suffix in the path, while other ids are appended as their string
      // form. For example, Integer 42 gives SINGLE_PATH + "user/42l" and "a1" gives SINGLE_PATH +
      // "user/a1"; deleteOne and queryOne use the same rule.
      if(id instanceof Number)
        path.append('l');
      
      WebTarget target = client.getWebTarget(path.toString());
      Result ret = target.request(MediaType.APPLICATION_JSON).put(Entity.entity(entity,
          MediaType.APPLICATION_JSON),Result.class);
      if(ret.getRet() < 0 )
        throw new PersistanceServiceException(ret.getMsg());
      else
        return ret.getRet();
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("Update one entity error", e);
    }catch (Throwable t) {
      logger.error("Update one entitiy error", t);
      throw new PersistanceServiceException("Update one entity error", t);
    }finally{
      connectionManager.releaseClient(client);
    }
  }

  /**
   * PUTs {cond, data} to SINGLE_PATH plus the entity name, with no id segment, unlike updateOne. A
   * null or empty cond is left out, so the body is then just {data: entity}.
   */
  @Override
  public long updateMany(String entityName, Map<String, ?> cond,
      Object entity) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    if(entity == null )
      throw new IllegalArgumentException("entity is null");
    
    ClientPacket client = connectionManager.getClient();
    try {
      StringBuilder path = new StringBuilder(SINGLE_PATH);
      path.append(entityName);
      Map<String,Object> param = new HashMap<String, Object>();
      if(cond != null && cond.size() > 0)
        param.put("cond", cond);
      param.put("data", entity);
      WebTarget target = client.getWebTarget(path.toString());
      Result ret = target.request(MediaType.APPLICATION_JSON).put(Entity.entity(param,
          MediaType.APPLICATION_JSON),Result.class);
      if(ret.getRet() < 0 )
        throw new PersistanceServiceException(ret.getMsg());
      else
        return ret.getRet();
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("Update entities error", e);
    }catch (Throwable t) {
      logger.error("Update one entitiy error", t);
      throw new PersistanceServiceException("Update entities error", t);
    }finally{
      connectionManager.releaseClient(client);
    }
  }

  /**
   * Sends DELETE to the same per-id path that updateOne uses. Here ret is returned without the
   * negative check the other methods apply, so a negative server code reaches the caller as a
   * return value rather than as an exception.
   */
  @Override
  public long deleteOne(String entityName, Object id) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    
    ClientPacket client = connectionManager.getClient();
    try {
      StringBuilder path = new StringBuilder(SINGLE_PATH);
      path.append(entityName);
      path.append("/");
      path.append(id);
      if(id instanceof Number)
        path.append('l');
      
      WebTarget target = client.getWebTarget(path.toString());
      Result ret = target.request(MediaType.APPLICATION_JSON).delete(Result.class);
      return ret.getRet();
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("Delete one entity error", e);
    }catch (Throwable t) {
      logger.error("Delete one entity error", t);
      throw new PersistanceServiceException("Delete one entity error", t);
    }finally{
      connectionManager.releaseClient(client);
    }
  }

  /**
   * Sends DELETE to BATCH_PATH plus the entity name, with the condition as a JSON string,
   * URL-encoded in UTF-8, in a query parameter, since the JAX-RS delete call takes no entity. A
   * null cond sends no cond parameter, while an empty map is still sent as "{}".
   */
  @Override
  public long deleteMany(String entityName, Map<String, ?> cond) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    
    ClientPacket client = connectionManager.getClient();
    try {
      // Unlike the calls that send a body, the query-style methods build an absolute URI from
      // client.getUrl() so UriBuilder can attach parameters, then pass that URI to getWebTarget.
      UriBuilder uriBuilder = UriBuilder.fromUri( client.getUrl() + BATCH_PATH + entityName );
      if( cond != null )
        uriBuilder.queryParam("cond", URLEncoder.encode(objectMapper.writeValueAsString(cond),"utf-8"));
      
      WebTarget target = client.getWebTarget(uriBuilder.build());
      Result ret = target.request(MediaType.APPLICATION_JSON).delete(Result.class);
      if(ret.getRet() < 0 )
        throw new PersistanceServiceException(ret.getMsg());
      else
        return ret.getRet();
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("Delete entities error", e);
    }catch (Throwable t) {
      logger.error("Delete entities error", t);
      throw new PersistanceServiceException("Delete entities error", t);
    }finally{
      connectionManager.releaseClient(client);
    }
  }

  /**
   * Fetches one page of rows and writes them into the given Pager, which is changed in place and
   * returned; a null pager is replaced by a new one after the request. Skip, limit and orders come
   * from the pager, and autoCount is always sent, as true or false, whenever a pager is given.
   */
  @Override
  public Pager<Map<String, ?>> query(String entityName,
      String columns, Pager<Map<String, ?>> pager, Map<String, ?> cond) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    
    ClientPacket client = connectionManager.getClient();
    try {
      UriBuilder uriBuilder = UriBuilder.fromUri( client.getUrl() + SINGLE_PATH + entityName );
      if( columns != null && columns.length() > 0)
        uriBuilder.queryParam("columns", columns);
      if(pager != null){
        if(pager.getSkip() != null) 
          uriBuilder.queryParam("skip", pager.getSkip());
        if(pager.getLimit() != null) 
          uriBuilder.queryParam("limit", pager.getLimit());
        if(pager.isAutoCount()){
          uriBuilder.queryParam("autoCount", true);
          
        }else{
          uriBuilder.queryParam("autoCount", false);
        }
        // Each OrderBy is turned into a map by toMap, and the whole list is sent as one JSON array
        // in the order parameter.
        if(pager.getOrderbys() != null && pager.getOrderbys().size() > 0){
          List<Map<String,Integer>> orders = new ArrayList<Map<String,Integer>>();
          for(OrderBy o : pager.getOrderbys()){
            orders.add(o.toMap());
          }
          uriBuilder.queryParam("order", URLEncoder.encode(objectMapper.writeValueAsString(orders),"utf-8") );
        }
      }
      if(cond != null)
        uriBuilder.queryParam("cond", URLEncoder.encode(objectMapper.writeValueAsString(cond),"utf-8"));
      URI uri = uriBuilder.build();

      WebTarget target = client.getWebTarget(uri);
      Result ret = target.request(MediaType.APPLICATION_JSON).get( Result.class );
      if(ret.getRet() < 0){
        throw new PersistanceServiceException(ret.getMsg());
      }else {
        if(pager == null)
          pager = new Pager<Map<String,?>>();
        // A positive ret means rows were found: list data is stored directly, and any other
        // payload is wrapped in a one-element list. A ret of 0 gives an empty list rather than
        // null.
        if(ret.getRet() > 0 ){
          if(ret.getData() instanceof List){
            pager.setData((List<Map<String,?>>) ret.getData());
          }else{
            List list = new ArrayList();
            list.add( ret.getData() );
            pager.setData( list );
          }
        }
        else
          pager.setData(new ArrayList<Map<String,?>>());
        
        // The total comes from the Result attribute "total", either as a Number or as a numeric
        // string; for example, Long 120 and "120" both give 120. A missing attribute leaves the
        // pager's total unchanged, and a non-numeric string throws NumberFormatException, which is
        // wrapped below.
        if(pager.isAutoCount()){
          Object total = ret.getAttr("total");
          if(total != null)
            if(total instanceof Number){
              pager.setTotal(((Number)total).intValue());
            }else{
              pager.setTotal( Integer.parseInt(String.valueOf( total )) );
            }
        }
      }
      return pager;
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("query page entities error", e);
    }catch (Throwable t) {
      logger.error("query page entities error", t);
      throw new PersistanceServiceException("query page entities error", t);
    }finally{
      connectionManager.releaseClient(client);
    }
  }

  /**
   * GETs COUNT_PATH plus the entity name with an optional JSON cond and returns ret as the count.
   */
  @Override
  public long queryCount(String entityName, Map<String, ?> cond) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    
    ClientPacket client = connectionManager.getClient();
    try {
      UriBuilder uriBuilder = UriBuilder.fromUri( client.getUrl() + COUNT_PATH + entityName );
      if(cond != null)
        uriBuilder.queryParam("cond", URLEncoder.encode(objectMapper.writeValueAsString(cond),"utf-8"));
      URI uri = uriBuilder.build();

      WebTarget target = client.getWebTarget(uri);
      Result ret = target.request(MediaType.APPLICATION_JSON).get( Result.class );
      if(ret.getRet() < 0){
        throw new PersistanceServiceException(ret.getMsg());
      }else 
        return ret.getRet();
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("query page entities error", e);
    }catch (Throwable t) {
      logger.error("query page entities error", t);
      throw new PersistanceServiceException("query page entities error", t);
    }finally{
      connectionManager.releaseClient(client);
    }
  }
  
  
  /**
   * Returns all matching rows as a plain list with no paging metadata; skip 0 and autoCount false
   * are always sent.
   */
  @Override
  public List<Map<String, Object>> query(String entityName, String columns,
      Map<String, ?> cond) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    
    ClientPacket client = connectionManager.getClient();
    try {
      UriBuilder uriBuilder = UriBuilder.fromUri( client.getUrl() + SINGLE_PATH + entityName );
      if( columns != null && columns.length() > 0)
        uriBuilder.queryParam("columns", columns);
      if(cond != null)
        uriBuilder.queryParam("cond", URLEncoder.encode(objectMapper.writeValueAsString(cond),"utf-8"));
      // skip is fixed at 0 and no limit is set, so the server's default bounds the result.
      uriBuilder.queryParam("skip", 0);
      uriBuilder.queryParam("autoCount", false);

      WebTarget target = client.getWebTarget(uriBuilder.build());
      Result ret = target.request(MediaType.APPLICATION_JSON).get( Result.class );
      if(ret.getRet() < 0)
        throw new PersistanceServiceException(ret.getMsg());
      List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
      // A collection payload is copied into a new list. A single payload is added only when ret is
      // positive, so ret 0 with a non-collection payload gives an empty list.
      if(ret.getData() instanceof Collection)
        list.addAll( (Collection<Map<String, Object>>) ret.getData() );
      else if(ret.getRet() > 0)
        list.add( (Map<String, Object>) ret.getData() );
      return list;
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("query entities error", e);
    }catch (Throwable t) {
      logger.error("query entities error", t);
      throw new PersistanceServiceException("query entities error", t);
    }finally{
      connectionManager.releaseClient(client);
    }
  }

  /**
   * Looks up one row and returns it as a map, or null when ret is 0. A cond holding only a
   * non-null "_id" entry uses the direct per-id path, and any other cond runs a filtered query
   * limited to one row.
   */
  @Override
  public Map<String, Object> queryOne(String entityName, String columns,
      Map<String, ?> condMap) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    if(condMap == null )
      throw new IllegalArgumentException("Filter can not be null");
    
    ClientPacket client = connectionManager.getClient();
    try {
      Object id = condMap.get("_id");
      // For example, {_id: 7} takes the per-id branch as SINGLE_PATH + entityName + "/7l", while
      // {_id: 7, state: 1} or {name: "x"} take the filtered branch.
      if(condMap.size() != 1 || id == null ){
        UriBuilder uriBuilder = UriBuilder.fromUri( client.getUrl() + SINGLE_PATH + entityName );
        uriBuilder.queryParam("skip", 0);
        uriBuilder.queryParam("limit", 1);
        uriBuilder.queryParam("autoCount", false);
        if( columns != null && columns.length() > 0)
          uriBuilder.queryParam("columns", columns);
        if(condMap != null){
          // Serialization failures get a message that includes the condition, but the outer
          // Throwable clause still wraps them again under the generic find-one message.
          try {
            uriBuilder.queryParam("cond", URLEncoder.encode(objectMapper.writeValueAsString(condMap),"utf-8"));
          } catch (JsonProcessingException | UnsupportedEncodingException e) {
            throw new PersistanceServiceException("Bad filter condition"+condMap, e);
          }
        }
        WebTarget target = client.getWebTarget(uriBuilder.build());
        Result ret = target.request(MediaType.APPLICATION_JSON).get( Result.class);
        if(ret.getRet() > 0 ){
          // If the server returns a collection even with limit 1, the first element is taken.
          if( ret.getData() instanceof Collection )
             return (Map<String, Object>) ( (Collection) ret.getData() ).iterator().next();
          else
            return (Map<String, Object>) ret.getData();
        }else if(ret.getRet() == 0){
          return null;
        }else 
          throw new PersistanceServiceException(ret.getMsg());
      }else{
        StringBuilder path = new StringBuilder( client.getUrl() );
        path.append(SINGLE_PATH);
        path.append(entityName);
        path.append("/");
        path.append(id);
        if(id instanceof Number)
          path.append('l');
        
        UriBuilder uriBuilder = UriBuilder.fromUri(path.toString());
        if( columns != null && columns.length() > 0)
          uriBuilder.queryParam("columns", columns);

        WebTarget target = client.getWebTarget(uriBuilder.build());
        Result ret = target.request(MediaType.APPLICATION_JSON).get( Result.class );
        if(ret.getRet() > 0 )
          return (Map<String, Object>) ret.getData();
        else if(ret.getRet() == 0)
          return null;
        else
          throw new PersistanceServiceException(ret.getMsg());
      }
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("Find one entity error", e);
    }catch (Throwable t) {
      logger.error("Find one entity error", t);
      throw new PersistanceServiceException("Find one entity error", t);
    }finally{
      connectionManager.releaseClient(client);
    }
  }
  

  /**
   * When a sender is configured, hands the entity to the message queue, with the entity name as
   * the first argument and null as the third, and returns without any server count. Without a
   * sender it calls insertOne and discards the result; this method never borrows a client
   * directly.
   */
  @Override
  public void largeConcurrentInsert(String entityName, Object entity) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    if(entity == null) 
      throw new IllegalArgumentException("Entity can not be null");
    
    try {
      if(mqSender != null)
        mqSender.sendQueueMessage(entityName, entity, null);
      else 
        insertOne(entityName , entity);
    } catch (JsonProcessingException | JMSException e) {
      // Only the sender's JSON and JMS exceptions are caught here; a PersistanceServiceException
      // from insertOne passes through unchanged.
      logger.error("large concurrent insert error", e);
      throw new PersistanceServiceException("large concurrent insert error",e);
    }
  }

  /**
   * Same request as insertMany, except that it uses PUT instead of POST on BATCH_PATH; returns the
   * server's non-negative ret.
   */
  @Override
  public long saveOrUpdate(String entityName, Collection<?> entities) {
    if(entityName == null || entityName.trim().equals("")) 
      throw new IllegalArgumentException("Entity name can not be null");
    if(entities == null || entities.size() == 0) 
      throw new IllegalArgumentException("Entity can not be null");
    
    ClientPacket client = connectionManager.getClient();
    try {
      WebTarget target = client.getWebTarget(BATCH_PATH + entityName);
      Result ret = target.request(MediaType.APPLICATION_JSON).put(
          Entity.entity(entities, MediaType.APPLICATION_JSON_TYPE),
          Result.class);
      if (ret.getRet() < 0) {
        throw new PersistanceServiceException(ret.getMsg());
      } else
        return ret.getRet();
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("saveOrUpdate entities error", e);
    }catch (Throwable t) {
      logger.error("saveOrUpdate entities error", t);
      throw new PersistanceServiceException("saveOrUpdate entities error", t);
    } finally{
      connectionManager.releaseClient(client);
    }
  }
}
