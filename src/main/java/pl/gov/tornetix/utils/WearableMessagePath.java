/*
 * Path constant for the message that asks for a data update.
 */
package pl.gov.tornetix.utils;

public class WearableMessagePath {
    public static final String REQUEST_UPDATE_DATA = "/request_update_data";
}
