package com.velvatia.studios.ndial.modelclasses;

/**
 * One blocked contact: the id it was stored under, its name and its number. The no-arg
 * constructor leaves all three null until the setters run.
 */
public class BlacklistModelClass {
    String blacklistUniqueId;
    String contactName;
    String contactNumber;

    public BlacklistModelClass() {
    }

    public BlacklistModelClass(String blacklistUniqueId, String contactName, String contactNumber) {
        this.blacklistUniqueId = blacklistUniqueId;
        this.contactName = contactName;
        this.contactNumber = contactNumber;
    }

    public String getBlacklistUniqueId() {
        return blacklistUniqueId;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setBlacklistUniqueId(String blacklistUniqueId) {
        this.blacklistUniqueId = blacklistUniqueId;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }
}
