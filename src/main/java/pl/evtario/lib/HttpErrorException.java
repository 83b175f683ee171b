/*
 * Checked exception carrying an HTTP status code with an optional description and response body;
 * the description also becomes the exception message.
 */
package pl.evtario.lib;

public class HttpErrorException extends Exception {
	
	private static final long serialVersionUID = 2982472446280722984L;

	private final int httpErrorCode;
	
	private final String httpErrorDescription;
	
	private final String httpErrorData;
	
	public HttpErrorException(int errorCode, String errorDescription, String errorData) {
		// getMessage() returns the same description, possibly null.
		super(errorDescription);
		this.httpErrorCode = errorCode;
		this.httpErrorDescription = errorDescription;
		this.httpErrorData = errorData;
	}
	
	/**
	 * @return Http code.
	 */
	public int getErrorCode() {
		return httpErrorCode;
	}
	
	/**
	 * @return Description or null
	 */
	public String getErrorDescription() {
		return httpErrorDescription;
	}
	
	/**
	 * @return Data or null
	 */
	public String getErrorData() {
		return httpErrorData;
	}
}
