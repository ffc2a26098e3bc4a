package com.pelronor;

/**
 * Local broadcast actions of the engine.
 */
public class LocalActions {
    /** The page asked to remove the launch view (md.removeLaunchView). */
    public static final String ACTION_LOADED = "com.pelronor.manualclose";
}
