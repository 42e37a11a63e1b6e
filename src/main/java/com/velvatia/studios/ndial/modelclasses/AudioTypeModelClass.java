/*
 * Pairs an int icon value with a display name for one audio option, in a mutable holder with no
 * checks.
 */
package com.velvatia.studios.ndial.modelclasses;

public class AudioTypeModelClass {
    int audioTypeIcon;
    String audioTypeName;

    /**
     * Leaves the icon at 0 and the name null until the setters run.
     */
    public AudioTypeModelClass() {
    }

    public AudioTypeModelClass(int audioTypeIcon, String audioTypeName) {
        this.audioTypeIcon = audioTypeIcon;
        this.audioTypeName = audioTypeName;
    }

    public int getAudioTypeIcon() {
        return audioTypeIcon;
    }

    public void setAudioTypeIcon(int audioTypeIcon) {
        this.audioTypeIcon = audioTypeIcon;
    }

    public String getAudioTypeName() {
        return audioTypeName;
    }

    public void setAudioTypeName(String audioTypeName) {
        this.audioTypeName = audioTypeName;
    }
}
