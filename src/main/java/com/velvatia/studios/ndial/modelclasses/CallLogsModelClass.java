/*
 * Describes one call log row as eight Strings that can cross Android components as a Parcelable.
 * Timing, duration, call type, date in milliseconds and the per-entry count are all stored as
 * text, so any arithmetic or sorting needs callers to parse them first. Only the contact name has
 * a setter; every other field is fixed at construction.
 */
package com.velvatia.studios.ndial.modelclasses;

import android.os.Parcel;
import android.os.Parcelable;

public class CallLogsModelClass implements Parcelable {
    String contactName;
    String contactNumber;
    String lastCallTiming;
    String callTimeDay;
    String callDuration;
    String callType;
    String callDateMillis;
    /**
     * Per-entry count kept as a String; nothing here parses or checks it.
     */
    String particularCallLogSize;

    /**
     * The only public constructor, so every instance starts with all eight values supplied, in
     * field order.
     */
    public CallLogsModelClass(String contactName, String contactNumber, String lastCallTiming, String callTimeDay, String callDuration, String callType, String callDateMillis, String particularCallLogSize) {
        this.contactName = contactName;
        this.contactNumber = contactNumber;
        this.lastCallTiming = lastCallTiming;
        this.callTimeDay = callTimeDay;
        this.callDuration = callDuration;
        this.callType = callType;
        this.callDateMillis = callDateMillis;
        this.particularCallLogSize = particularCallLogSize;
    }

    /**
     * Reads in the exact order writeToParcel writes; a mismatch would shift each later value into
     * the wrong field.
     */
    protected CallLogsModelClass(Parcel in) {
        contactName = in.readString();
        contactNumber = in.readString();
        lastCallTiming = in.readString();
        callTimeDay = in.readString();
        callDuration = in.readString();
        callType = in.readString();
        callDateMillis = in.readString();
        particularCallLogSize = in.readString();
    }

    public static final Creator<CallLogsModelClass> CREATOR = new Creator<CallLogsModelClass>() {
        @Override
        public CallLogsModelClass createFromParcel(Parcel in) {
            return new CallLogsModelClass(in);
        }

        @Override
        public CallLogsModelClass[] newArray(int size) {
            return new CallLogsModelClass[size];
        }
    };

    public String getContactName() {
        return contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getLastCallTiming() {
        return lastCallTiming;
    }

    public String getCallTimeDay() {
        return callTimeDay;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public String getCallType() {
        return callType;
    }

    public String getCallDateMillis() {
        return callDateMillis;
    }

    public String getParticularCallLogSize() {
        return particularCallLogSize;
    }

    /**
     * The only mutator, letting a contact name be filled in after the row is built, for example
     * once a number is matched to a contact.
     */
    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor.
        dest.writeString(contactName);
        dest.writeString(contactNumber);
        dest.writeString(lastCallTiming);
        dest.writeString(callTimeDay);
        dest.writeString(callDuration);
        dest.writeString(callType);
        dest.writeString(callDateMillis);
        dest.writeString(particularCallLogSize);
    }
}
