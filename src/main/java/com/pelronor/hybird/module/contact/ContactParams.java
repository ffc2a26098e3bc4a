/*
 * Plain data holder whose public fields are read as given, with no checks or defaults.
 */
package com.pelronor.hybird.module.contact;

/**
 * 新增联系人的参数（电话与分组由 Contact 另行读取）
 */
public class ContactParams {
    public String lastName;
    public String firstName;
    public String email;
    public String company;
}
