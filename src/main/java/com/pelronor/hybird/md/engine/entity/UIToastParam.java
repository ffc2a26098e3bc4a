/*
 * Toast settings that default to two seconds at the bottom.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * location 为 top、middle、bottom，duration 毫秒
 */
public class UIToastParam {
    public String msg;
    public int duration = 2000;
    public String location = "bottom";
}
