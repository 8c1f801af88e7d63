// Stand-in for the Play Games PC host's input SDK (not served by the registry): the host holds one
// client, which keeps the input map provider and the current context it was given.
package com.google.android.libraries.play.games.inputmapping;

import android.app.Activity;

public final class Input {
    private static final InputMappingClient sClient = new InputMappingClient();

    private Input() {}

    public static InputMappingClient getInputMappingClient(Activity activity) {
        return sClient;
    }
}
