/*
 * Numbers and text of one message; the number list starts empty and silent starts off.
 */
package com.pelronor.hybird.md.engine.entity;

import java.util.ArrayList;
import java.util.List;

public class SmsParam {
    public List<String> numbers = new ArrayList<>();
    public String text;
    public boolean silent;
}
