/*
 * Holds one sort field and its direction; toMap() turns new OrderBy("age", false) into {age=-1}.
 */
package com.lanvilio.dataservice.client.util;

import java.util.HashMap;
import java.util.Map;

/*排序项: {field: 1} 升序, {field: -1} 降序
 * */
public class OrderBy
{
	private String field;
	private boolean asc;

	public OrderBy(String field, boolean asc)
	{
		this.field = field;
		this.asc = asc;
	}

	public Map<String, Integer> toMap()
	{
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put(field, asc ? 1 : -1);
		return map;
	}
}
