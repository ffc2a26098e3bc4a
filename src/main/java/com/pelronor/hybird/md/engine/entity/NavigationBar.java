/*
 * Title text and two color strings, all null until set.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 微应用窗口的导航栏
 */
public class NavigationBar {
    public String title;
    public String bgColor;
    public String color;
}
