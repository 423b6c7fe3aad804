/*
 * Contract for a query condition node. toMap renders the node, and Filter's nodes call it on their
 * children to build nested maps.
 */
package com.lanvilio.dataservice.client.util;

import java.util.Map;

/*查询条件项对象接口
 * */
public interface ConditionItem {
    Map<String, Object> toMap();
}
