/*
 * Labels for a sheet; buttons has no default and may be null.
 */
package com.pelronor.hybird.md.engine.entity;

import java.util.List;

public class UIActionSheetParam {
    public String title;
    public String cancelTitle;
    public String destructiveTitle;
    public List<String> buttons;
}
