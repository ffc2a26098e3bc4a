/*
 * Each disabled group pairs a type with its permission names; both lists start empty instead of
 * null.
 */
package com.pelronor.hybird.md.engine.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打包时配置的权限：unSelect 为未启用的权限组
 */
public class PermissonParams {
    public List<permissonItem> unSelect = new ArrayList<>();

    public static class permissonItem {
        public String type;
        public List<String> permissions = new ArrayList<>();
    }
}
