/*
 * Pairs a phone number with one free-text note, as a mutable holder. Both values may be null, as
 * the no-arg constructor leaves them.
 */
package com.velvatia.studios.ndial.modelclasses;

public class QuickNotesModelClass {
    String contactNumber;
    String quickNote;

    public QuickNotesModelClass() {
    }

    public QuickNotesModelClass(String contactNumber, String quickNote) {
        this.contactNumber = contactNumber;
        this.quickNote = quickNote;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getQuickNote() {
        return quickNote;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public void setQuickNote(String quickNote) {
        this.quickNote = quickNote;
    }
}
