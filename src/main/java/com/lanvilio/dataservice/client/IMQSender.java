package com.lanvilio.dataservice.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lanvilio.dataservice.client.util.Event;

import javax.jms.JMSException;

/**
 * 
 * @Title: IMQSender.java
 * @Description: 消息推送接口
 */
public interface IMQSender {
	/**
	 * 推送队列消息
	 *
	 * @param queueName 队列名称
	 * @param msg       推送消息
	 * @param delaytime 发送延迟时间，单位：ms
	 * @throws JsonProcessingException
	 * @throws JMSException
	 */
	void sendQueueMessage(String queueName, Object msg, Long delaytime) throws JsonProcessingException, JMSException;

	/**
	 * 推送事件
	 *
	 * @param event
	 */
	void publishEvent(Event event);
}
