/*
 * Describes one index as sent to and read back from the service; the Jackson annotations on both
 * key accessors map the keys field to the JSON property key.
 */
package com.lanvilio.dataservice.client.util;

import java.util.LinkedHashMap;

import com.fasterxml.jackson.annotation.JsonProperty;

/*索引信息: {name, unique, ns, key}, key 按字段顺序 {field: 1 或 -1}
 * */
public class Index
{
	private String name;
	private boolean unique;
	private String ns;
	/**
	 * A LinkedHashMap keeps fields in the order they were put, which is the field order of a
	 * compound index.
	 */
	private LinkedHashMap<String, Integer> keys;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isUnique()
	{
		return unique;
	}

	public void setUnique(boolean unique)
	{
		this.unique = unique;
	}

	public String getNs()
	{
		return ns;
	}

	public void setNs(String ns)
	{
		this.ns = ns;
	}

	@JsonProperty("key")
	public LinkedHashMap<String, Integer> getKeys()
	{
		return keys;
	}

	@JsonProperty("key")
	public void setKeys(LinkedHashMap<String, Integer> keys)
	{
		this.keys = keys;
	}
}
