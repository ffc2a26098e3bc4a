/*
 * Bean for one contact in a group query result, with private fields behind accessors. Nothing is
 * validated or derived; each getter returns its field as stored.
 */
package com.pelronor.hybird.module.contact;

/**
 * 分组中的联系人
 */
public class QueryByGroupIdParams {
    /**
     * An int, so an id that was never set reads as 0; groupId behaves the same way.
     */
    private int id;
    private String fullName;
    /**
     * phones is held as a single String rather than a collection.
     */
    private String phones;
    private String email;
    private int groupId;
    private String groupName;
    private String firstName;
    private String lastName;
    private String middleName;
    private String prefix;
    private String suffix;
    /**
     * From company through note, this class has getters only, so they can't be set through its
     * accessors.
     */
    private String company;
    private String title;
    private String city;
    private String country;
    private String state;
    private String street;
    private String zip;
    private String note;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getCompany() {
        return company;
    }

    public String getTitle() {
        return title;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getStreet() {
        return street;
    }

    /**
     * The getter is named getZIP while the field is zip, so JavaBeans introspection reports the
     * property as ZIP, not zip.
     */
    public String getZIP() {
        return zip;
    }

    public String getNote() {
        return note;
    }
}
