/*
 * Holds the checkpoint id, message id, direction and traffic type of a push message to show. The
 * constructor sets them once, and there are getters but no setters.
 */
package pl.gov.tornetix.utils;

public class RequestShowPushMessage {
    private String checkpointId;
    private String messageId;
    private String direction;
    /**
     * Boxed, so it can be null.
     */
    private Integer trafficType;


    public RequestShowPushMessage(String checkpointId, String messageId,
                                  String direction, Integer trafficType) {
        this.checkpointId = checkpointId;
        this.messageId = messageId;
        this.direction = direction;
        this.trafficType = trafficType;
    }

    public String getCheckpointId() {
        return checkpointId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getDirection() {
        return direction;
    }

    public Integer getTrafficType() {
        return trafficType;
    }
}
