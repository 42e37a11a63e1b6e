/*
 * Holds one contact's details as thirteen nullable Strings and lets them travel between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel read and write the fields
 * in the same fixed sequence, and CREATOR hands the Parcel constructor to the framework. Every
 * value, including the favourite flag and birthday, is kept as text with no checks.
 */
package com.velvatia.studios.ndial.modelclasses;

import android.os.Parcel;
import android.os.Parcelable;

public class AddContactsModelClass implements Parcelable {
    String contactId;
    String contactFirstName;
    String contactLastName;
    String contactPhoneNumber;
    String secondContactNumber;
    /**
     * A String, not an image: whatever reference the caller stores is returned unchanged.
     */
    String contactProfileImage;
    String contactEmailAddress;
    /**
     * Favourite state is a String rather than a boolean, so callers must agree on the values they
     * compare against.
     */
    String contactIsFavoriteOrNot;
    String contactOccupation;
    String contactNote;
    String contactBirthday;
    String contactAddress;
    String contactRelationship;


    /**
     * Leaves every field null; the setters fill it in afterwards.
     */
    public AddContactsModelClass() {
    }

    /**
     * Arguments follow the declaration order of the fields, so thirteen adjacent Strings can be
     * swapped without any compiler error.
     */
    public AddContactsModelClass(String contactId, String contactFirstName, String contactLastName, String contactPhoneNumber, String secondContactNumber, String contactProfileImage, String contactEmailAddress, String contactIsFavoriteOrNot, String contactOccupation, String contactNote, String contactBirthday, String contactAddress, String contactRelationship) {
        this.contactId = contactId;
        this.contactFirstName = contactFirstName;
        this.contactLastName = contactLastName;
        this.contactPhoneNumber = contactPhoneNumber;
        this.secondContactNumber = secondContactNumber;
        this.contactProfileImage = contactProfileImage;
        this.contactEmailAddress = contactEmailAddress;
        this.contactIsFavoriteOrNot = contactIsFavoriteOrNot;
        this.contactOccupation = contactOccupation;
        this.contactNote = contactNote;
        this.contactBirthday = contactBirthday;
        this.contactAddress = contactAddress;
        this.contactRelationship = contactRelationship;
    }


    /**
     * Reads must follow exactly the order writeToParcel uses; Parcel values carry no names, so
     * adding, removing or reordering a field on one side only shifts every later value into the
     * wrong field. Null strings written by writeToParcel come back as null.
     */
    protected AddContactsModelClass(Parcel in) {
        contactId = in.readString();
        contactFirstName = in.readString();
        contactLastName = in.readString();
        contactPhoneNumber = in.readString();
        secondContactNumber = in.readString();
        contactProfileImage = in.readString();
        contactEmailAddress = in.readString();
        contactIsFavoriteOrNot = in.readString();
        contactOccupation = in.readString();
        contactNote = in.readString();
        contactBirthday = in.readString();
        contactAddress = in.readString();
        contactRelationship = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order the Parcel constructor reads; keep both lists in step when
        // fields change.
        dest.writeString(contactId);
        dest.writeString(contactFirstName);
        dest.writeString(contactLastName);
        dest.writeString(contactPhoneNumber);
        dest.writeString(secondContactNumber);
        dest.writeString(contactProfileImage);
        dest.writeString(contactEmailAddress);
        dest.writeString(contactIsFavoriteOrNot);
        dest.writeString(contactOccupation);
        dest.writeString(contactNote);
        dest.writeString(contactBirthday);
        dest.writeString(contactAddress);
        dest.writeString(contactRelationship);
    }

    /**
     * The framework looks up this public static final field by the exact name CREATOR to rebuild
     * objects from a Parcel.
     */
    public static final Creator<AddContactsModelClass> CREATOR = new Creator<AddContactsModelClass>() {
        @Override
        public AddContactsModelClass createFromParcel(Parcel in) {
            return new AddContactsModelClass(in);
        }

        @Override
        public AddContactsModelClass[] newArray(int size) {
            // Gives an array of the requested size with every slot null, for the framework to
            // fill.
            return new AddContactsModelClass[size];
        }
    };

    public String getContactId() {
        return contactId;
    }

    public String getContactFirstName() {
        return contactFirstName;
    }

    public String getContactLastName() {
        return contactLastName;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public String getSecondContactNumber() {
        return secondContactNumber;
    }

    public String getContactProfileImage() {
        return contactProfileImage;
    }

    public String getContactEmailAddress() {
        return contactEmailAddress;
    }

    public String getContactIsFavoriteOrNot() {
        return contactIsFavoriteOrNot;
    }

    public String getContactOccupation() {
        return contactOccupation;
    }

    public String getContactNote() {
        return contactNote;
    }

    public String getContactBirthday() {
        return contactBirthday;
    }

    public String getContactAddress() {
        return contactAddress;
    }

    public String getContactRelationship() {
        return contactRelationship;
    }

    /**
     * Setters store the value as given, null included, with no validation.
     */
    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setContactFirstName(String contactFirstName) {
        this.contactFirstName = contactFirstName;
    }

    public void setContactLastName(String contactLastName) {
        this.contactLastName = contactLastName;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }

    public void setSecondContactNumber(String secondContactNumber) {
        this.secondContactNumber = secondContactNumber;
    }

    public void setContactProfileImage(String contactProfileImage) {
        this.contactProfileImage = contactProfileImage;
    }

    public void setContactEmailAddress(String contactEmailAddress) {
        this.contactEmailAddress = contactEmailAddress;
    }

    public void setContactIsFavoriteOrNot(String contactIsFavoriteOrNot) {
        this.contactIsFavoriteOrNot = contactIsFavoriteOrNot;
    }

    public void setContactOccupation(String contactOccupation) {
        this.contactOccupation = contactOccupation;
    }

    public void setContactNote(String contactNote) {
        this.contactNote = contactNote;
    }

    public void setContactBirthday(String contactBirthday) {
        this.contactBirthday = contactBirthday;
    }

    public void setContactAddress(String contactAddress) {
        this.contactAddress = contactAddress;
    }

    public void setContactRelationship(String contactRelationship) {
        this.contactRelationship = contactRelationship;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0;
    }
}
