package pl.evtario.lib;

/**Class intented to handle situations of some NEEDED connection is not allowed, is on wrong carrier, or some other reason.
 */
public class ConnectionNotAllowedException extends Exception {}
