/*
 * Builds a snapshot of device state for ad requests: locale, maker, screen size and orientation,
 * advertising id, battery, RAM, storage, CPU frequency load and sensor count. A single
 * process-wide instance, created lazily on the application context, owns the helper providers.
 * collectDeviceInfo queries each provider afresh on every call. Failures while reading battery or
 * CPU data are caught and reported as zero or default values instead of being thrown.
 */
package com.tappx.ads;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DeviceInfoProvider {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    public static volatile DeviceInfoProvider instance;

    public final Context context;
    public final AdvertisingIdProvider advertisingIdProvider;
    public final BatteryProvider batteryProvider;
    public final MemoryInfoProvider memoryInfoProvider;
    public final CpuFreqReader cpuInfoProvider;
    public final SensorProvider sensorProvider;

    public DeviceInfoProvider(Context context) {
        AdvertisingIdProvider idProvider = new AdvertisingIdProvider(context);
        BatteryProvider batteryProvider = new BatteryProvider(context);
        MemoryInfoProvider memoryInfoProvider = new MemoryInfoProvider(context);
        CpuFreqReader cpuInfoProvider;
        // The CPU reader is shared across the process through its own lazily created instance,
        // which is created under a lock on its class.
        if (CpuFreqReader.instance != null) {
            cpuInfoProvider = CpuFreqReader.instance;
        } else {
            synchronized (CpuFreqReader.class) {
                if (CpuFreqReader.instance == null) {
                    CpuFreqReader.instance = new CpuFreqReader();
                }
                cpuInfoProvider = CpuFreqReader.instance;
            }
        }
        SensorProvider sensorProvider = new SensorProvider(context);

        this.context = context;
        this.advertisingIdProvider = idProvider;
        this.batteryProvider = batteryProvider;
        this.memoryInfoProvider = memoryInfoProvider;
        this.cpuInfoProvider = cpuInfoProvider;
        this.sensorProvider = sensorProvider;
    }

    public static final DeviceInfoProvider getInstance(Context context) {
        // The application context is stored so the singleton does not hold an Activity; any
        // context passed after the first call is ignored.
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (DeviceInfoProvider.class) {
                if (instance == null) {
                    instance = new DeviceInfoProvider(appContext);
                }
            }
        }
        return instance;
    }

    public final DeviceInfo collectDeviceInfo() {
        Locale locale = Locale.getDefault();
        // Falls back to en-us when no default locale is available.
        String lang = locale != null ? locale.getLanguage() : "en-us";
        String manufacturer = Build.MANUFACTURER;

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // 0 means square, 1 means taller than wide and 2 means wider than tall; for example, 1080
        // by 2400 gives 1.
        int orientation = screenWidth == screenHeight ? 0 :
                (screenWidth < screenHeight ? 1 : 2);
        String density = String.valueOf(metrics.scaledDensity);

        String advertisingId = advertisingIdProvider.getId();

        BatteryStatus battery = null;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without keeping any registration.
            Intent batteryIntent = batteryProvider.context.registerReceiver(null, filter);
            if (batteryIntent != null) {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Example: level 45 and scale 50 give 90. Missing or invalid extras give -1.
                // Charging and full both count as charging.
                int percent = level >= 0 && scale > 0 ? Math.round(level * 100.0F / scale) : -1;
                int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                battery = new BatteryStatus(percent, charging);
            }
        } catch (Exception ignored) {
        }
        // Without a battery intent the level is 0 and charging is false; a battery intent without
        // valid extras still reports -1.
        float batteryLevel = battery != null ? battery.level : 0.0F;
        boolean isCharging = battery != null && battery.charging;
        boolean powerSave = batteryProvider.isPowerSaveMode();

        RamStats ram = MemoryInfoProvider.getRamStats();
        // Byte counts become whole MiB by integer division; for example, 3221225472 bytes gives
        // 3072.
        long totalMemory = ram.totalBytes / (1024 * 1024);
        long freeMemory = ram.availableBytes / (1024 * 1024);

        StorageStats disk = memoryInfoProvider.getStorageStats();
        long totalStorage = disk.totalBytes / (1024 * 1024);
        long freeStorage = disk.availableBytes / (1024 * 1024);

        float cpuLoad = 0.0f;
        try {
            CpuFreqReader cpuProvider = cpuInfoProvider;
            // A core count of zero or less means it is not yet known; it is then counted once and
            // cached on the shared reader.
            int cores = cpuProvider.cpuCount;
            if (cores <= 0) {
                try {
                    File cpuDir = new File("/sys/devices/system/cpu/");
                    File[] cpuFiles = cpuDir.listFiles();
                    cores = 0;
                    if (cpuFiles != null) {
                        int len = cpuFiles.length;
                        for (int i = 0; i < len; i++) {
                            File f = cpuFiles[i];
                            // Only names made of cpu followed by one digit count, which skips
                            // entries such as cpufreq and cpuidle.
                            if (Pattern.matches("cpu[0-9]", f.getName())) {
                                cores++;
                            }
                        }
                    }
                    if (cores <= 0) {
                        cores = Runtime.getRuntime().availableProcessors();
                    }
                } catch (Exception ignored) {
                    cores = Runtime.getRuntime().availableProcessors();
                }
                cpuProvider.cpuCount = cores;
            }

            // Frequencies are summed over all cores before the ratio is taken, so the load is the
            // position of the total current frequency within the total min-to-max range.
            float curTotal = 0.0f;
            float minTotal = 0.0f;
            float maxTotal = 0.0f;

            for (int i = 0; i < cores; i++) {
                float curKhz = CpuFreqReader.readFloatFromFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");
                float minKhz = cpuProvider.getMinFreq(i);
                float maxKhz = cpuProvider.getMaxFreq(i);

                curTotal += curKhz;
                minTotal += minKhz;
                maxTotal += maxKhz;
            }

            float totalRange = maxTotal - minTotal;
            // A range of zero or less, a negative max, or a NaN max (which fails the >= test)
            // gives 0. Example: two cores at 1000 and 2000 with mins of 500 and maxes of 2500 give
            // (3000 - 1000) / (5000 - 1000) = 0.5.
            if (totalRange <= 0.0f || !(maxTotal >= 0.0f)) {
                cpuLoad = 0.0f;
            } else {
                cpuLoad = (curTotal - minTotal) / totalRange;
            }
        } catch (Exception e) {
            cpuLoad = 0.0f;
        }

        int sensorCount = sensorProvider.getSensorCount();

        return new DeviceInfo(
                lang,
                manufacturer,
                screenWidth,
                screenHeight,
                orientation,
                density,
                advertisingId,
                batteryLevel,
                isCharging,
                powerSave,
                totalMemory,
                freeMemory,
                totalStorage,
                freeStorage,
                cpuLoad,
                sensorCount
        );
    }
}
