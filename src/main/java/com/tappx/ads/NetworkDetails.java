/*
 * Bundles connection and operator details into an immutable value, filled once by the constructor.
 * SIM fields and network fields are stored separately, so a SIM country can differ from the
 * network country.
 */
package com.tappx.ads;

/**
 * The connection and the SIM and network operators; a field is null when it is unknown.
 */
public final class NetworkDetails {
    public final String connectionName;
    public final String connectionType;
    public final String simOperator;
    public final String simOperatorName;
    public final String simCountryIso;
    public final String operator;
    public final String operatorName;
    public final String countryIso;

    /**
     * Arguments are assigned in declaration order, and since all eight are strings, passing two of
     * them in the wrong order still compiles.
     */
    public NetworkDetails(String connectionName, String connectionType, String simOperator,
            String simOperatorName, String simCountryIso, String operator, String operatorName,
            String countryIso) {
        this.connectionName = connectionName;
        this.connectionType = connectionType;
        this.simOperator = simOperator;
        this.simOperatorName = simOperatorName;
        this.simCountryIso = simCountryIso;
        this.operator = operator;
        this.operatorName = operatorName;
        this.countryIso = countryIso;
    }
}
