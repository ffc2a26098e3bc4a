/*
 * Prompt title, message, prefilled text, input type and button labels; buttons starts empty.
 */
package com.pelronor.hybird.md.engine.entity;

import java.util.ArrayList;
import java.util.List;

public class UIPromptParam {
    public String title;
    public String msg;
    public String text;
    public String type;
    public List<String> buttons = new ArrayList<>();
}
