/*
 * Runs EngineStartTest through JUnit from a plain main method, prints "started" or the failures,
 * and exits with 0 on success or 1 on failure so a shell can test the result.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.EngineStartTest;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app under Robolectric (the launcher activity, its root window and first page) and
 * prints what was loaded: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.pelronor.Start
 */
public class Start {
    public static void main(String[] args) {
        // This must be set before runClasses, because Robolectric reads it when its runner starts;
        // false makes it instrument the Android classes at runtime instead of using
        // pre-instrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(EngineStartTest.class);
        System.out.println(result.wasSuccessful() ? "started" : "start failed: " + result.getFailures());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
