/*
 * Collects connection and SIM or network operator details into a NetworkDetails value, using one
 * process-wide instance bound to the application context. Connection fields are filled only when
 * the network-state permission is held and an active network exists. Telephony fields are read one
 * by one, each guarded against exceptions, and blank values are turned into null.
 */
package com.tappx.ads;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkInfoProvider {

    public static volatile NetworkInfoProvider instance;

    public final Context context;

    public NetworkInfoProvider(final Context context) {
        this.context = context;
    }

    public static final NetworkInfoProvider getInstance(final Context context) {
        // The application context is kept so no Activity is held. Only the first caller's context
        // is used; later calls return the existing instance.
        final Context appContext = context.getApplicationContext();
        if (instance == null) {
            // Double-checked locking on the volatile field means concurrent first calls create
            // only one instance.
            synchronized (NetworkInfoProvider.class) {
                if (instance == null) {
                    instance = new NetworkInfoProvider(appContext);
                }
            }
        }
        return instance;
    }

    public final NetworkDetails getNetworkInfo() {
        // connection info
        String connectionName = null;
        String connectionType = null;
        if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, both connection fields stay null.
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                connectionName = activeNetworkInfo.getTypeName();
                connectionType = activeNetworkInfo.getSubtypeName();
            }
        }

        // SIM/Network info
        String simOperator = null;
        String simOperatorName = null;
        String simCountryIso = null;
        String operator = null;
        String operatorName = null;
        String countryIso = null;
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, all six operator fields stay null.
        if (null != manager) {
            // Each getter has its own try, so one failure leaves only that field null and the
            // remaining fields are still read.
            try {
                simOperator = manager.getSimOperator();
            } catch (Exception ignored) {}
            simOperator = emptyToNull(simOperator);

            try {
                simOperatorName = manager.getSimOperatorName();
            } catch (Exception ignored) {}
            simOperatorName = emptyToNull(simOperatorName);

            try {
                simCountryIso = manager.getSimCountryIso();
            } catch (Exception ignored) {}
            simCountryIso = emptyToNull(simCountryIso);

            try {
                operator = manager.getNetworkOperator();
            } catch (Exception ignored) {}
            operator = emptyToNull(operator);

            try {
                operatorName = manager.getNetworkOperatorName();
            } catch (Exception ignored) {}
            operatorName = emptyToNull(operatorName);

            try {
                countryIso = manager.getNetworkCountryIso();
            } catch (Exception ignored) {}
            countryIso = emptyToNull(countryIso);
        }

        return new NetworkDetails(
            connectionName,
            connectionType,
            simOperator,
            simOperatorName,
            simCountryIso,
            operator,
            operatorName,
            countryIso
        );
    }

    public static String emptyToNull(final String value) {
        // Whitespace-only strings become null, so " " gives null. Non-blank values such as " 21 "
        // are returned untrimmed, and null passes through unchanged.
        if (value != null && value.trim().isEmpty()) {
            return null;
        }
        return value;
    }
}
