// Stand-in for the Play Games PC host's input data model: the keys and mouse buttons of an action.
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public record InputControls(List<Integer> keyCodes, List<Integer> mouseButtons) {
    public static InputControls create(List<Integer> keyCodes, List<Integer> mouseButtons) {
        return new InputControls(keyCodes, mouseButtons);
    }
}
