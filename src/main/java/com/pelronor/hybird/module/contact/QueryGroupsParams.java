/*
 * Mutable holder for one contact group, an int id and a name, read and written through plain
 * getters and setters.
 */
package com.pelronor.hybird.module.contact;

/**
 * 联系人分组
 */
public class QueryGroupsParams {
    private int groupId;
    private String groupName;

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
}
