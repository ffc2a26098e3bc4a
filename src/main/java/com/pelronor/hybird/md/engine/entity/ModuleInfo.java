/*
 * Two strings with no defaults, both null until set.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 模块配置：js 中的模块名与实现类
 */
public class ModuleInfo {
    public String name;
    public String className;
}
