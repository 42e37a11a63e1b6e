/*
 * Holds one contact as seven string fields and flattens them to and from an Android Parcel so the
 * object can travel inside a Bundle or Intent. writeToParcel writes the fields in a fixed order
 * and the Parcel constructor reads them back in that same order; CREATOR is the hook the platform
 * uses to call that constructor and to build typed arrays. All fields start as null with the empty
 * constructor, and callers fill them through the setters.
 */
package com.velvatia.studios.ndial;

import android.os.Parcel;
import android.os.Parcelable;

public class NewContactsModelClass implements Parcelable {
    private String contactId;
    private String contactProfileUri;
    private String contactFirstName;
    private String contactLastName;
    private String contactPhoneNumber;
    /**
     * Optional second number; the contact fetcher in this program fills it only once
     * contactPhoneNumber is already set, and keeps at most two numbers per contact.
     */
    private String secondContactNumber;
    /**
     * Kept as a String rather than a boolean; the contact fetcher stores the text "true" or
     * "false" here, so readers must compare strings.
     */
    private String isContactFavorite;

    // Default constructor
    public NewContactsModelClass() {
    }

    /**
     * Argument order follows the field order, which is also the order the parcel methods use.
     */
    public NewContactsModelClass(String contactId, String contactProfileUri, String contactFirstName, String contactLastName, String contactPhoneNumber, String secondContactNumber, String isContactFavorite) {
        this.contactId = contactId;
        this.contactProfileUri = contactProfileUri;
        this.contactFirstName = contactFirstName;
        this.contactLastName = contactLastName;
        this.contactPhoneNumber = contactPhoneNumber;
        this.secondContactNumber = secondContactNumber;
        this.isContactFavorite = isContactFavorite;
    }

    // Parcelable constructor
    protected NewContactsModelClass(Parcel in) {
        // Reads must follow writeToParcel exactly, since a Parcel carries no field names; swapping
        // two lines would silently put, for example, the last name into the first-name field.
        contactId = in.readString();
        contactProfileUri = in.readString();
        contactFirstName = in.readString();
        contactLastName = in.readString();
        contactPhoneNumber = in.readString();
        secondContactNumber = in.readString();
        isContactFavorite = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means writing it here and reading it in the Parcel constructor at the
        // same position, or every later field shifts by one.
        dest.writeString(contactId);
        dest.writeString(contactProfileUri);
        dest.writeString(contactFirstName);
        dest.writeString(contactLastName);
        dest.writeString(contactPhoneNumber);
        dest.writeString(secondContactNumber);
        dest.writeString(isContactFavorite);
    }

    @Override
    public int describeContents() {
        // Zero says the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this field by reflection, so it must stay public, static, final and named
     * CREATOR.
     */
    public static final Creator<NewContactsModelClass> CREATOR = new Creator<NewContactsModelClass>() {
        @Override
        public NewContactsModelClass createFromParcel(Parcel in) {
            return new NewContactsModelClass(in);
        }

        @Override
        public NewContactsModelClass[] newArray(int size) {
            // Returns an array of nulls of the given size, which Parcel fills when reading a typed
            // array.
            return new NewContactsModelClass[size];
        }
    };

    // Getters and Setters
    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getContactProfileUri() {
        return contactProfileUri;
    }

    public void setContactProfileUri(String contactProfileUri) {
        this.contactProfileUri = contactProfileUri;
    }

    public String getContactFirstName() {
        return contactFirstName;
    }

    public void setContactFirstName(String contactFirstName) {
        this.contactFirstName = contactFirstName;
    }

    public String getContactLastName() {
        return contactLastName;
    }

    public void setContactLastName(String contactLastName) {
        this.contactLastName = contactLastName;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public String getSecondContactNumber() {
        return secondContactNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }

    public void setSecondContactNumber(String secondContactNumber) {
        this.secondContactNumber = secondContactNumber;
    }

    public String getIsContactFavorite() {
        return isContactFavorite;
    }

    public void setIsContactFavorite(String isContactFavorite) {
        this.isContactFavorite = isContactFavorite;
    }
}
