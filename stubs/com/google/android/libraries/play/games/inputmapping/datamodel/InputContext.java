// Stand-in for the Play Games PC host's input data model: a named context and its active groups.
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public record InputContext(String name, int id, List<InputGroup> groups) {
    public static InputContext create(String name, int id, List<InputGroup> groups) {
        return new InputContext(name, id, groups);
    }
}
