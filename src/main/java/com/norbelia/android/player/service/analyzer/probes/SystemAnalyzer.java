/*
 * Builds a "System" Data node from Build.VERSION, other Build fields and JVM system properties,
 * one named string child per fact.
 */
package com.norbelia.android.player.service.analyzer.probes;

import android.os.Build;

import com.norbelia.android.player.service.analyzer.Data;

/**
 * Operating system facts: Android release and API level, build, kernel and VM.
 */
public final class SystemAnalyzer {

    public Data analyze() {
        Data system = new Data();
        system.setName("System");
        add(system, "release", Build.VERSION.RELEASE);
        add(system, "sdk", String.valueOf(Build.VERSION.SDK_INT));
        add(system, "build", Build.DISPLAY);
        add(system, "fingerprint", Build.FINGERPRINT);
        // String concatenation writes "null" for a missing property, giving a value such as "Linux
        // 4.14.190" or "null null".
        add(system, "kernel", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        add(system, "vm", System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
        return system;
    }

    private static void add(Data parent, String name, String value) {
        Data child = new Data();
        child.setName(name);
        child.setValue(String.valueOf(value));
        parent.setValue(child);
    }
}
