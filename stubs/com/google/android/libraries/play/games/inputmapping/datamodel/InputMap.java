// Stand-in for the Play Games PC host's input data model: the whole map the game provides.
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public record InputMap(List<InputGroup> groups, MouseSettings mouse, InputIdentifier id, int remapping,
        List<?> reserved) {
    public static InputMap create(List<InputGroup> groups, MouseSettings mouse, InputIdentifier id, int remapping,
            List<?> reserved) {
        return new InputMap(groups, mouse, id, remapping, reserved);
    }
}
