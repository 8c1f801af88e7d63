// Stand-in for the Play Games PC host's input data model: a labelled group of actions.
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public record InputGroup(String name, List<InputAction> actions, long id, int remapping) {
    public static InputGroup create(String name, List<InputAction> actions, long id, int remapping) {
        return new InputGroup(name, actions, id, remapping);
    }
}
