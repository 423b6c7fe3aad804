/*
 * Wraps one JAX-RS Client tied to a base URL, together with a last-use timestamp and an error
 * count that ConnectionManager reads when the packet is handed back. Request targets are built
 * either by appending a path to the base URL or from a complete URI.
 */
package com.lanvilio.dataservice.client;

import java.net.URI;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientPacket {
	private static final Logger logger = LoggerFactory.getLogger(ClientPacket.class);
	private String url;
	private Client client;
	/**
	 * Milliseconds timestamp, set when the packet is created and again each time it is checked
	 * out.
	 */
	private long hit;
	// 错误
	private int error;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Client getClient() {
		return this.client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public long getHit() {
		return hit;
	}

	public void setHit(long hit) {
		this.hit = hit;
	}

	public int getError() {
		return error;
	}

	/**
	 * Any value above zero makes ConnectionManager.releaseClient discard this packet instead of
	 * returning it to the idle cache.
	 */
	public void setError(int error) {
		this.error = error;
	}

	public WebTarget getWebTarget(String path) {
		UriBuilder uri = UriBuilder.fromUri(this.url);
		uri.path(path);
		return this.client.target(uri);
	}

	public WebTarget getWebTarget(URI uri) {
		return this.client.target(uri);
	}

	/**
	 * Calling this twice is harmless, because client is nulled in finally even when close throws.
	 * A close failure is only logged, never rethrown.
	 */
	public void release() {
		if (client != null) {
			try {
				client.close();
			} catch (Throwable t) {
				logger.error("Close client " + url + " error.", t);
			} finally {
				client = null;
			}
		}
	}
}
