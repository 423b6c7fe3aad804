/*
 * Unchecked exception whose four constructors pass message and cause straight to RuntimeException,
 * so callers need not declare it.
 */
package com.lanvilio.dataservice.client.util;

/*客户端服务异常基类
 * */
public class ServiceException extends RuntimeException
{
	private static final long serialVersionUID = 3279471522937474711L;

	public ServiceException()
	{
		super();
	}

	public ServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(Throwable cause)
	{
		super(cause);
	}
}
