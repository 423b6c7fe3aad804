/*
 * A ServiceException subtype that marks communication failures by type alone. Each constructor
 * passes its message and cause straight to the superclass.
 */
package com.lanvilio.dataservice.client.util;

/*客户端通信异常
 * */
public class CommunicateServiceException extends ServiceException
{

	private static final long serialVersionUID = -4966258161616105796L;

	public CommunicateServiceException()
	{
		super();
	}

	public CommunicateServiceException(String message, Throwable cause)
	{
		super(message,cause);
	}

	public CommunicateServiceException(String message)
	{
		super(message);
	}

	public CommunicateServiceException(Throwable cause)
	{
		super(cause);
	}

}
