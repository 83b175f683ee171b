/*
 * Shared constants for traffic directions and traffic type codes.
 */
package pl.gov.tornetix.utils;

public class Constants {
    public static final String TRAFFIC_DIRECTION_FROM = "from";
    public static final String TRAFFIC_DIRECTION_TO = "to";

    /**
     * -1 means no type is chosen. The real types run from 0 to 2, which TRAFFIC_TYPES_COUNT of 3
     * covers.
     */
    public static final int TRAFFIC_TYPE_NOT_SELECTED = -1;
    public static final int TRAFFIC_TYPE_CAR = 0;
    public static final int TRAFFIC_TYPE_TRUCK = 1;
    public static final int TRAFFIC_TYPE_BUS = 2;
    public static final int TRAFFIC_TYPES_COUNT = 3;
}
