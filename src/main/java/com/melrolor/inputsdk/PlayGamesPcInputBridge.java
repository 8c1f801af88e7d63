/*
 * Builds one input map with two groups that share the W, A, S and D keys and hands it to the Play
 * Games input-mapping client through a provider. The game then picks which group is active by
 * passing a context index to setContext. install must run first: it fills sContexts and sClient,
 * and setContext does nothing while sClient is null. Both methods synchronize on the class. A
 * failed install leaves sClient null, so a later call can retry.
 */
package com.melrolor.inputsdk;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.libraries.play.games.inputmapping.Input;
import com.google.android.libraries.play.games.inputmapping.InputMappingClient;
import com.google.android.libraries.play.games.inputmapping.InputMappingProvider;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputAction;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputContext;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputControls;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputGroup;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputIdentifier;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;
import com.google.android.libraries.play.games.inputmapping.datamodel.MouseSettings;

import java.util.Arrays;
import java.util.Collections;

/**
 * Registers a Play Games PC input map with WASD movement groups for the battle and
 * base views, and switches between the menu, battle and base input contexts.
 */
public final class PlayGamesPcInputBridge {
    private static final String TAG = "PlayGamesPcInput";
    private static final String MAP_VERSION = "1.0.0";
    private static final long MAP_ID = 1L;
    private static final long BATTLE_GROUP_ID = 10L;
    private static final long BASE_GROUP_ID = 20L;

    public static final int CONTEXT_MENU = 0;
    public static final int CONTEXT_BATTLE = 1;
    public static final int CONTEXT_BASE = 2;

    /**
     * Non-null only after a fully successful install; it serves both as the installed flag and as
     * the guard in setContext.
     */
    private static InputMappingClient sClient;
    /**
     * Indexed by the CONTEXT_ constants, so the entries must stay in the order of their values 0,
     * 1 and 2.
     */
    private static InputContext[] sContexts;

    private PlayGamesPcInputBridge() {
    }

    public static synchronized boolean install(final Activity activity) {
        if (sClient != null) return true;
        try {
            // Group ids 10 and 20 leave room for each group's four action ids, 11 to 14 and 21 to
            // 24, without overlap.
            InputGroup battle = movementGroup("Saucer", BATTLE_GROUP_ID);
            InputGroup base = movementGroup("Base camera", BASE_GROUP_ID);
            // The same group objects go into the map and into the contexts below, so every context
            // refers only to groups the map declares.
            final InputMap inputMap = InputMap.create(
                    Arrays.asList(battle, base),
                    MouseSettings.create(false, false),
                    InputIdentifier.create(MAP_VERSION, MAP_ID),
                    2,
                    Collections.emptyList());

            // The menu context carries an empty group list, while battle and base each activate
            // exactly one movement group.
            sContexts = new InputContext[] {
                    InputContext.create("Menu", CONTEXT_MENU, Collections.<InputGroup>emptyList()),
                    InputContext.create("Battle", CONTEXT_BATTLE, Collections.singletonList(battle)),
                    InputContext.create("Base", CONTEXT_BASE, Collections.singletonList(base))
            };

            InputMappingClient client = Input.getInputMappingClient(activity);
            client.setInputMappingProvider(new InputMappingProvider() {
                @Override
                public InputMap onProvideInputMap() {
                    return inputMap;
                }
            });
            // sClient is assigned only after this call returns, so a throw here leaves the bridge
            // uninstalled and setContext inert.
            client.setInputContext(sContexts[CONTEXT_MENU]);
            sClient = client;
            Log.i(TAG, "installed");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "install failed", t);
            return false;
        }
    }

    public static synchronized void setContext(int context) {
        // Out-of-range indices are ignored silently; for example, setContext(3) returns without
        // touching the client. sContexts is non-null whenever sClient is, because install assigns
        // it earlier.
        if (sClient == null || context < 0 || context >= sContexts.length) return;
        try {
            // Client failures are logged, not thrown, so callers get no signal that the switch did
            // not happen.
            sClient.setInputContext(sContexts[context]);
        } catch (Throwable t) {
            Log.w(TAG, "setInputContext failed", t);
        }
    }

    // Action ids follow the group id: +1 up, +2 left, +3 down, +4 right.
    private static InputGroup movementGroup(String name, long actionStart) {
        // With actionStart 20 this gives Up 21 on W, Left 22 on A, Down 23 on S and Right 24 on D,
        // and the group itself takes id 20.
        return InputGroup.create(
                name,
                Arrays.asList(
                        key("Up", actionStart + 1L, KeyEvent.KEYCODE_W),
                        key("Left", actionStart + 2L, KeyEvent.KEYCODE_A),
                        key("Down", actionStart + 3L, KeyEvent.KEYCODE_S),
                        key("Right", actionStart + 4L, KeyEvent.KEYCODE_D)),
                actionStart,
                2);
    }

    /**
     * Binds the single key code with an empty second control list, so each action has exactly one
     * key and nothing else.
     */
    private static InputAction key(String name, long id, int keyCode) {
        return InputAction.create(
                name,
                id,
                InputControls.create(Collections.singletonList(keyCode), Collections.emptyList()),
                2);
    }
}
