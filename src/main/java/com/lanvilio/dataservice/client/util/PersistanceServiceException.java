/*
 * A ServiceException subtype that marks failures reported by the data service. Each constructor
 * forwards its message and cause unchanged to the superclass.
 */
package com.lanvilio.dataservice.client.util;

/*数据服务端异常
 * */
public class PersistanceServiceException extends ServiceException
{

	private static final long serialVersionUID = -8005139886346560046L;
	public PersistanceServiceException()
	{
		super();
	}

	public PersistanceServiceException(String message, Throwable cause)
	{
		super(message,cause);
	}

	public PersistanceServiceException(String message)
	{
		super(message);
	}

	public PersistanceServiceException(Throwable cause)
	{
		super(cause);
	}

}
