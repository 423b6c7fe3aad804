/*
 * Holds the service reply as Jackson reads it. Any JSON property without its own setter goes
 * through @JsonAnySetter into attrs, and a later property of the same name replaces the earlier
 * one.
 */
package com.lanvilio.dataservice.client.util;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnySetter;

/*服务端返回结果: ret < 0 为失败, msg 说明原因; 其余命名字段 (如 total) 由 getAttr 取得
 * */
public class Result
{
	private long ret;
	private String msg;
	private Object data;
	/**
	 * This map is created up front, so getAttr on a name that was never set returns null instead
	 * of failing.
	 */
	private Map<String, Object> attrs = new HashMap<String, Object>();

	public long getRet()
	{
		return ret;
	}

	public void setRet(long ret)
	{
		this.ret = ret;
	}

	public String getMsg()
	{
		return msg;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	public Object getAttr(String name)
	{
		return attrs.get(name);
	}

	@JsonAnySetter
	public void setAttr(String name, Object value)
	{
		attrs.put(name, value);
	}
}
