/*
 * Plain data holder; id picks the contact to change, and the other public fields carry the values.
 */
package com.pelronor.hybird.module.contact;

/**
 * 修改联系人的参数（电话由 Contact 另行读取）
 */
public class ContactUpdateParams {
    public int id;
    public String email;
    public String firstName;
    public String company;
    public String note;
}
