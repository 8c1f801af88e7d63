// Stand-in for the Play Games PC host's input data model: the map's version and id.
package com.google.android.libraries.play.games.inputmapping.datamodel;

public record InputIdentifier(String version, long id) {
    public static InputIdentifier create(String version, long id) {
        return new InputIdentifier(version, id);
    }
}
