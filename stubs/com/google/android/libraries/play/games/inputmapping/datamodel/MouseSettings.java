// Stand-in for the Play Games PC host's input data model: the mouse options of a map.
package com.google.android.libraries.play.games.inputmapping.datamodel;

public record MouseSettings(boolean adjustable, boolean inverted) {
    public static MouseSettings create(boolean adjustable, boolean inverted) {
        return new MouseSettings(adjustable, inverted);
    }
}
