/*
 * Holds an event with topic, source, operation, resource id, time and free-form extra values, and
 * copies it to and from a JMS MapMessage. Source, operation, eventTime and resourceId travel under
 * those fixed names. Every other message entry goes into the extra-value map. Topic is neither
 * written by toMessage nor read by fromMessage, so it must be set separately on each side.
 */
package com.lanvilio.dataservice.client.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/*事件对象
 * */
public class Event {
	public static final String TOPIC_ORG_SERVICE="OrgService";		//组织架构事件
	public static final String TOPIC_FILE_SERVICE="FileService";	//文件服务事件
	public static final String TOPIC_OTHER="OtherService";			//其他服务事件
	
	private String topic;					//服务主题
	private String source;					//服务名称
	private String operation;			//事件操作码
	private Object resourceId;		//主事件数据标识
	private Map<String, Object> exValue;	//扩展数据
	private long eventTime;					//事件发生时间

	public String getTopic()
	{
		return topic;
	}

	public void setTopic( String topic )
	{
		this.topic = topic;
	}

	public String getSource()
	{
		return source;
	}
	
	public void setSource( String source )
	{
		this.source = source;
	}
	
	public String getOperation()
	{
		return operation;
	}
	
	public void setOperation( String operation )
	{
		this.operation = operation;
	}
	
	public long getEventTime()
	{
		return eventTime;
	}
	
	public Object getResourceId()
	{
		return resourceId;
	}

	public void setResourceId( Object resourceId )
	{
		this.resourceId = resourceId;
	}

	public Map<String, Object> getExValue()
	{
		return exValue;
	}

	public void setExValue( Map<String, Object> exValue )
	{
		this.exValue = exValue;
	}
	
	/**
	 * Creates the map on first use, so putExValue works on a fresh Event where exValue is still
	 * null.
	 */
	public void putExValue( String key, Object value )
	{
		if ( exValue == null )
		{
			exValue = new HashMap<>();
		}
		
		exValue.put( key, value );
	}
	
	public void setEventTime(long eventTime)
	{
		this.eventTime = eventTime;
	}
	
	/*从消息体中导入数据
	 * */
	public void fromMessage( MapMessage msg ) throws JMSException
	{
		// Entries are added to any existing exValue without clearing it. Fixed fields missing from
		// the message keep their previous values. A "topic" entry in the message ends up in
		// exValue, not in topic.
		if ( exValue == null )
		{
			exValue = new HashMap<>();
		}
		
		Enumeration<String> e = msg.getMapNames();
		while( e.hasMoreElements() )
		{
			String key = e.nextElement();
			switch( key )
			{
				case "source":
					source = msg.getString( "source" );
					break;
				case "operation":
					operation = msg.getString( "operation" );
					break;
				case "eventTime":
					eventTime = msg.getLong( "eventTime" );
					break;
				case "resourceId":
					resourceId = msg.getObject("resourceId");
					break;
				default:
					exValue.put( key, msg.getObject( key ) );
					break;
			}
		}
	}
	
	/*将数据保存到消息体中
	 * */
	public void toMessage( MapMessage msg ) throws JMSException
	{
		// The fixed fields are written first and exValue last. An extra entry named "source" or
		// "operation" therefore replaces the fixed value in the message. JMS setObject accepts
		// only primitive wrappers, String and byte[], so other values in exValue raise
		// MessageFormatException.
		msg.setString( "source", getSource() );
		msg.setString( "operation", getOperation() );
		// eventTime is a primitive long, so an Event whose time was never set sends 0.
		msg.setLong( "eventTime", getEventTime() );
		msg.setObject( "resourceId", getResourceId() );
		if(exValue != null && exValue.size() > 0)
		{
			for( Map.Entry<String, Object> entry : exValue.entrySet())
			{
				msg.setObject(entry.getKey(), entry.getValue());
			}
		}	
	}
}
