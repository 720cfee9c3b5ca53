/*
 * Gathers CPU facts into a Data node named "CPU". Each "key : value" line of /proc/cpuinfo goes
 * into an insertion-ordered map, and the JVM's os.arch and processor count are added after it.
 * Every map entry then becomes one named child. A failure to open or read the file is stored as an
 * "error" entry rather than thrown.
 */
package com.norbelia.android.player.service.analyzer.probes;

import com.norbelia.android.player.service.analyzer.Data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * CPU facts from /proc/cpuinfo: one child per "key : value" line, first occurrence of each key
 * (the per-core blocks repeat the same keys). DeviceCompat looks in this text for the ARM
 * architecture and the neon/vfp features.
 */
public final class CpuAnalyzer {

    public Data analyze() {
        Data cpu = new Data();
        cpu.setName("CPU");
        // LinkedHashMap keeps the file's first-seen key order, so the children come out in the
        // same order as the lines.
        LinkedHashMap<String, String> facts = new LinkedHashMap<String, String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // A line with no colon, such as the blank line between core blocks, or one that
                // starts with a colon, has no key and is skipped.
                if (colon > 0) {
                    String key = line.substring(0, colon).trim();
                    // Keys repeat once per core: after "processor : 0", a later "processor : 1" is
                    // ignored, so only the first core's values remain.
                    if (!facts.containsKey(key)) {
                        facts.put(key, line.substring(colon + 1).trim());
                    }
                }
            }
        } catch (IOException e) {
            // Facts read before the failure stay in the map.
            facts.put("error", e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // These two entries are added even when the file could not be read. put replaces any
        // cpuinfo key with the same name, and String.valueOf writes "null" for an absent property.
        facts.put("os.arch", String.valueOf(System.getProperty("os.arch")));
        facts.put("processors", String.valueOf(Runtime.getRuntime().availableProcessors()));
        for (Iterator<Map.Entry<String, String>> it = facts.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> fact = it.next();
            Data child = new Data();
            child.setName(fact.getKey());
            child.setValue(fact.getValue());
            cpu.setValue(child);
        }
        return cpu;
    }
}
