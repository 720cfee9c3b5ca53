/*
 * Builds a "Hardware" Data node with one named child for each Build field, the joined ABI list and
 * the MemTotal figure from /proc/meminfo. Every value passes through add, which stores it as a
 * string.
 */
package com.norbelia.android.player.service.analyzer.probes;

import android.os.Build;

import com.norbelia.android.player.service.analyzer.Data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device facts: maker, model, board, ABIs and the memory total from /proc/meminfo.
 */
public final class HardwareAnalyzer {

    public Data analyze() {
        Data hardware = new Data();
        hardware.setName("Hardware");
        add(hardware, "manufacturer", Build.MANUFACTURER);
        add(hardware, "model", Build.MODEL);
        add(hardware, "device", Build.DEVICE);
        add(hardware, "board", Build.BOARD);
        add(hardware, "hardware", Build.HARDWARE);
        // Joins the ABIs in Build's order, for example "arm64-v8a,armeabi-v7a".
        add(hardware, "abis", String.join(",", Build.SUPPORTED_ABIS));
        add(hardware, "memory", readMemTotal());
        return hardware;
    }

    /**
     * Returns the text after the "MemTotal:" label: "MemTotal:  3891234 kB" gives "3891234 kB". It
     * returns "unknown" when no line matches and the exception text when the file cannot be read.
     */
    private static String readMemTotal() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    return line.substring("MemTotal:".length()).trim();
                }
            }
            return "unknown";
        } catch (IOException e) {
            return e.toString();
        } finally {
            // The finally block also runs after the returns in the try, so the reader is closed on
            // every path.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * String.valueOf turns a null Build field into the text "null", so every child gets a non-null
     * value.
     */
    private static void add(Data parent, String name, String value) {
        Data child = new Data();
        child.setName(name);
        child.setValue(String.valueOf(value));
        parent.setValue(child);
    }
}
