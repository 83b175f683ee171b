/*
 * Stand-in for the Google Play services Wearable API (no registry serves it here): a message
 * from a paired node.
 */
package com.google.android.gms.wearable;

public class MessageEvent {
    private final String path;
    private final String sourceNodeId;

    public MessageEvent(String path, String sourceNodeId) {
        this.path = path;
        this.sourceNodeId = sourceNodeId;
    }

    public String getPath() {
        return path;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }
}
