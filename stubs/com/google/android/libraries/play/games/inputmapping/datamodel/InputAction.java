// Stand-in for the Play Games PC host's input data model: one action and its controls.
package com.google.android.libraries.play.games.inputmapping.datamodel;

public record InputAction(String name, long id, InputControls controls, int remapping) {
    public static InputAction create(String name, long id, InputControls controls, int remapping) {
        return new InputAction(name, id, controls, remapping);
    }
}
