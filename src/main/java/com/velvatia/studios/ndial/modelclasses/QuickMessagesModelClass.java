/*
 * Holds one quick message entry as a String id and two ints. The message itself is an int rather
 * than text, so callers turn it into words; the class stores values without checks.
 */
package com.velvatia.studios.ndial.modelclasses;

public class QuickMessagesModelClass {
    String uuid;
    /**
     * An int, not a String, so the message text comes from elsewhere.
     */
    int quickMessage;
    int icon;

    public QuickMessagesModelClass() {
    }

    public QuickMessagesModelClass(String uuid, int quickMessage, int icon) {
        this.uuid = uuid;
        this.quickMessage = quickMessage;
        this.icon = icon;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getQuickMessage() {
        return quickMessage;
    }

    public void setQuickMessage(int quickMessage) {
        this.quickMessage = quickMessage;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
