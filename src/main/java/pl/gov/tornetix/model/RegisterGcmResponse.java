/*
 * Read-only holder for a device token string and an integer push status.
 */
package pl.gov.tornetix.model;

public class RegisterGcmResponse {
	private String device_token;
	private int push_status;
	
	public String getDeviceToken() {
		return device_token;
	}
	
	public int getPushStatus() {
		return push_status;
	}
	

}
