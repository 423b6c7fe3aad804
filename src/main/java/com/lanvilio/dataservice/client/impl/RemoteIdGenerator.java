/*
 * Fetches new identifiers and an identifier count from the remote service's "/IdGenerator/"
 * endpoints over HTTP GET. It borrows a ClientPacket from the injected ConnectionManager, sends
 * the request and releases the client, the same cycle the data service client uses. For nextId
 * only a positive ret is accepted as an id, while countAll accepts zero.
 */
package com.lanvilio.dataservice.client.impl;

import com.lanvilio.dataservice.client.ClientPacket;
import com.lanvilio.dataservice.client.ConnectionManager;
import com.lanvilio.dataservice.client.IIdGenerator;
import com.lanvilio.dataservice.client.util.PersistanceServiceException;
import com.lanvilio.dataservice.client.util.Result;

import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteIdGenerator implements IIdGenerator {

  private static final String PATH_ID = "/IdGenerator/";

  private final static Logger logger = LoggerFactory
      .getLogger(RemoteIdGenerator.class);

  /**
   * Must be set before any call; getClient runs before the try, so nothing is released if it
   * fails.
   */
  private ConnectionManager connectionManager;

  public void setConnectionManager(ConnectionManager connectionManager) {
    this.connectionManager = connectionManager;
  }

  /**
   * Integer id types get an 'l' suffix; for example, idType 3 requests "/IdGenerator/3l". A ret of
   * 0 or less throws with the server message, and that exception is then logged and wrapped again
   * by the Throwable clause.
   */
  @Override
  public Long nextId(Integer idType) {
    ClientPacket client = connectionManager.getClient();
    try {
      WebTarget target = client.getWebTarget(PATH_ID + idType + "l");
      Result ret = target.request(MediaType.APPLICATION_JSON).get(
          Result.class);
      if (ret.getRet() > 0) {
        return ret.getRet();
      } else {
        throw new PersistanceServiceException(ret.getMsg());
      }

    } catch (ResponseProcessingException e) {
      // Flags the client with error code 2 before the finally block hands it back, without
      // logging.
      client.setError(2);
      throw new PersistanceServiceException("Get idGenerator nextId error", e);
    }catch (Throwable t) {
      logger.error("Get idGenerator nextId error", t);
      throw new PersistanceServiceException("Get idGenerator nextId error", t);
    } finally{
      connectionManager.releaseClient(client);
    }
  }

  /**
   * String id types are appended as they are; for example, "order" requests "/IdGenerator/order".
   * Otherwise the same as the Integer overload.
   */
  @Override
  public Long nextId(String idType) {
    ClientPacket client = connectionManager.getClient();
    try {
      WebTarget target = client.getWebTarget(PATH_ID + idType);
      Result ret = target.request(MediaType.APPLICATION_JSON).get(
          Result.class);
      if (ret.getRet() > 0) {
        return ret.getRet();
      } else {
        throw new PersistanceServiceException(ret.getMsg());
      }
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("Get idGenerator nextId error", e);
    }catch (Throwable t) {
      logger.error("Get idGenerator nextId error", t);
      throw new PersistanceServiceException("Get idGenerator nextId error", t);
    } finally{
      connectionManager.releaseClient(client);
    }
  }

  /**
   * Unlike nextId, a ret of 0 is a valid count here; only negative values raise an error.
   */
  @Override
  public long countAll() {
    ClientPacket client = connectionManager.getClient();
    try {
      WebTarget target = client.getWebTarget(PATH_ID + "count");
      Result ret = target.request(MediaType.APPLICATION_JSON).get(
          Result.class);
      if(ret.getRet() < 0 )
        throw new PersistanceServiceException(ret.getMsg());
      else
        return ret.getRet();
    } catch (ResponseProcessingException e) {
      client.setError(2);
      throw new PersistanceServiceException("Get idGenerator count fail", e);
    }catch (Throwable t) {
      logger.error("Get idGenterator count fail", t);
      throw new PersistanceServiceException("Get idGenterator count fail", t);
    } finally{
      connectionManager.releaseClient(client);
    }
  }
}
