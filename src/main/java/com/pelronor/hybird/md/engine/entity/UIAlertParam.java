/*
 * Alert text and button labels; buttons starts empty, and the alert is cancelable unless set
 * otherwise.
 */
package com.pelronor.hybird.md.engine.entity;

import java.util.ArrayList;
import java.util.List;

public class UIAlertParam {
    public String title;
    public String msg;
    public List<String> buttons = new ArrayList<>();
    public boolean cancelAble = true;
}
