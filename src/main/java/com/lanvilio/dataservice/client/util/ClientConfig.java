/*
 * Loads every key of the "config.client" resource bundle into a Hashtable and serves lookups from
 * it. readConfig must run before getConfig returns anything. A missing bundle only logs a warning,
 * and every lookup then gives null.
 */
package com.lanvilio.dataservice.client.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*客户端配置对象
 * */
public class ClientConfig
{
	private static final Logger logger = LoggerFactory.getLogger(ClientConfig.class);
	/**
	 * Hashtable rejects null keys, so getConfig(null) throws NullPointerException rather than
	 * returning null.
	 */
	private Map<String, String> config=new Hashtable<String, String>();
	
	public void readConfig() 
	{
		try 
		{
			ResourceBundle bundle = ResourceBundle.getBundle("config.client");
			Enumeration<String> e = bundle.getKeys();
			while(e.hasMoreElements())
			{
				String key = e.nextElement();
				config.put(key, bundle.getString(key));
			}
				
		} 
		catch (Exception e) 
		{
			logger.warn("Init config exception!",e);
		}
				
	}
	
	public String getConfig(String key)
	{
		return config.get(key);
	}
}
