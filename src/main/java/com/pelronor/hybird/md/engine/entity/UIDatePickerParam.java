/*
 * Picker settings that default to type date, with no initial value or title.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * type 为 date、time 或 date_time；date 为初始值，如 2016-01-01 12:00
 */
public class UIDatePickerParam {
    public String type = "date";
    public String date;
    public String title;
}
