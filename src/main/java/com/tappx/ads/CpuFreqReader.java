/*
 * Reads the maximum and minimum frequency of each CPU from the Linux sysfs cpufreq files and
 * caches each result by CPU index. A value is read from disk only on the first request for that
 * CPU. Every later call returns the stored value, including a 0 stored after a failed read, so
 * failures are not retried.
 */
package com.tappx.ads;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class CpuFreqReader {
    public static volatile CpuFreqReader instance;
    public final HashMap maxFreqCache;
    public final HashMap minFreqCache;
    public int cpuCount;

    public CpuFreqReader() {
        this.cpuCount = 0;
        this.maxFreqCache = new HashMap();
        this.minFreqCache = new HashMap();
    }

    /**
     * Returns the file value unchanged, in kHz as the kernel writes it, for example 1800000 for a
     * 1.8 GHz core.
     */
    public final float getMaxFreq(int cpu) {
        if (this.maxFreqCache.containsKey(cpu)) {
            Float cached = (Float) this.maxFreqCache.get(cpu);
            return cached != null ? cached : 0.0f;
        }
        float frequency = readFloatFromFile("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_max_freq");
        this.maxFreqCache.put(cpu, frequency);
        return frequency;
    }

    public final float getMinFreq(int cpu) {
        if (this.minFreqCache.containsKey(cpu)) {
            Float cached = (Float) this.minFreqCache.get(cpu);
            return cached != null ? cached : 0.0f;
        }
        float frequency = readFloatFromFile("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_min_freq");
        this.minFreqCache.put(cpu, frequency);
        return frequency;
    }

    /**
     * Parses only the first line. A missing or unreadable file, an empty line, or text that is not
     * a number all give 0.
     */
    public static float readFloatFromFile(String path) {
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileInputStream = new FileInputStream(path);
            inputStreamReader = new InputStreamReader(fileInputStream);
            bufferedReader = new BufferedReader(inputStreamReader, 1024);
            String readLine = bufferedReader.readLine();
            if (!TextUtils.isEmpty(readLine)) {
                return Float.parseFloat(readLine);
            }
            return 0.0f;
        } catch (Throwable e) {
            return 0.0f;
        } finally {
            // Each wrapper is closed on its own, so a failure partway through construction still
            // closes whatever was opened.
            closeQuietly(fileInputStream);
            closeQuietly(inputStreamReader);
            closeQuietly(bufferedReader);
        }
    }

    /**
     * Close failures are printed and swallowed, so cleanup never throws.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
