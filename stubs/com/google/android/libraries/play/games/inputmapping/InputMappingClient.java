// Stand-in for the Play Games PC host's input mapping client: it holds what the game registered.
package com.google.android.libraries.play.games.inputmapping;

import com.google.android.libraries.play.games.inputmapping.datamodel.InputContext;

public final class InputMappingClient {
    private InputMappingProvider mProvider;
    private InputContext mContext;

    /**
     * Only stored here; the real client hands it to the host.
     */
    public void setInputMappingProvider(InputMappingProvider provider) {
        mProvider = provider;
    }

    public void setInputContext(InputContext context) {
        mContext = context;
    }

    public InputMappingProvider getInputMappingProvider() {
        return mProvider;
    }

    public InputContext getInputContext() {
        return mContext;
    }
}
