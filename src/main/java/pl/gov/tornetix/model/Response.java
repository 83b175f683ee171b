/*
 * Generic reply holding a status, a code, a message, a typed payload and an optional list of
 * directions.
 */
package pl.gov.tornetix.model;

import java.util.List;

public class Response<T> {

	private int status;
	private String code;
	private String message;
	private T data;
	private List<String> directions;
	
	public Response(int status, String code, String message, T data) {
		super();
		this.status = status;
		this.code = code;
		this.message = message;
		this.data = data;
	}

	public int getStatus() {
		return status;
	}
	
	public String getCode()
	{
		return code;
	}

	public String getMessage() {
		return message;
	}

	public T getData() {
		return data;
	}
	
	/**
	 * Inclusive 2xx range: 204 gives true, 199 and 300 give false.
	 */
	public boolean isSuccess()
	{
		return (status>=200) && (status<=299);
	}
	
	/**
	 * True when code equals any argument. A null code, or a call with no arguments, gives false.
	 */
	public boolean codeIs(String ...codes)
	{
		if (null == code)
			return false;
		
		for(String c: codes)
			if (code.equals(c))
				return true;
		
		return false;
	}
	
	public void setStatus(int status )
	{
		this.status = status;
	}

	public List<String> getDirections() {
		return directions;
	}
	
	
}
