/*
 * Carries one paged query both ways: the caller fills skip, limit, autoCount and orderbys, and the
 * query fills data and total. Skip and limit are Integer and may be null, while total is a plain
 * int that stays 0 until setTotal is called.
 */
package com.lanvilio.dataservice.client.util;

import java.util.List;

/*分页对象: 请求的 skip, limit, autoCount, orderbys; 返回的 data 与 total
 * */
public class Pager<T>
{
	private Integer skip;
	private Integer limit;
	private boolean autoCount;
	private List<OrderBy> orderbys;
	private List<T> data;
	private int total;

	public Integer getSkip()
	{
		return skip;
	}

	public void setSkip(Integer skip)
	{
		this.skip = skip;
	}

	public Integer getLimit()
	{
		return limit;
	}

	public void setLimit(Integer limit)
	{
		this.limit = limit;
	}

	public boolean isAutoCount()
	{
		return autoCount;
	}

	public void setAutoCount(boolean autoCount)
	{
		this.autoCount = autoCount;
	}

	public List<OrderBy> getOrderbys()
	{
		return orderbys;
	}

	public void setOrderbys(List<OrderBy> orderbys)
	{
		this.orderbys = orderbys;
	}

	public List<T> getData()
	{
		return data;
	}

	public void setData(List<T> data)
	{
		this.data = data;
	}

	public int getTotal()
	{
		return total;
	}

	public void setTotal(int total)
	{
		this.total = total;
	}
}
