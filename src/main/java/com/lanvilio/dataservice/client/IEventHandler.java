package com.lanvilio.dataservice.client;

import com.lanvilio.dataservice.client.util.Event;

/**
 * 
 * @Title: IEventHandler.java
 * @Description: Message 接口
 */
public interface IEventHandler {
	/**
	 * 获取订阅的主题
	 *
	 * @return
	 */
	public String getTopic();

	/**
	 * 当接收到符合的Message之后, 这里进行回调处理.
	 *
	 * @param event
	 */
	public void onEvent(Event event);
}
