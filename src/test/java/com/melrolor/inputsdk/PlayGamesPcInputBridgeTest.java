/*
 * Under Robolectric, checks that install registers an input map with the Play Games input mapping
 * client of an activity. It also checks that setContext switches that client's active context
 * among menu, battle and base. The test reads the client back through Input.getInputMappingClient,
 * then its provider's map and its current context. The map holds two groups of four actions with
 * consecutive ids, bound to W, A, S and D. A setContext call before install, or with an index
 * outside the known contexts, leaves the current context as it was.
 */
package com.melrolor.inputsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.google.android.libraries.play.games.inputmapping.Input;
import com.google.android.libraries.play.games.inputmapping.InputMappingClient;
import com.google.android.libraries.play.games.inputmapping.InputMappingProvider;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputAction;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputGroup;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesPcInputBridgeTest {

    @Test
    public void installRegistersMapAndSwitchesContexts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InputMappingClient host = Input.getInputMappingClient(activity);

        // Before install a context switch reaches nothing.
        PlayGamesPcInputBridge.setContext(PlayGamesPcInputBridge.CONTEXT_BATTLE);
        // No map is registered yet, so the earlier switch left the host without any context.
        assertNull(host.getInputContext());

        assertTrue(PlayGamesPcInputBridge.install(activity));
        InputMappingProvider provider = host.getInputMappingProvider();
        InputMap map = provider.onProvideInputMap();
        assertEquals(2, map.groups().size());
        assertGroup(map.groups().get(0), "Saucer", 11);
        assertGroup(map.groups().get(1), "Base camera", 21);
        // Install also activates the menu context, which carries no groups.
        assertEquals("Menu", host.getInputContext().name());
        assertTrue(host.getInputContext().groups().isEmpty());

        PlayGamesPcInputBridge.setContext(PlayGamesPcInputBridge.CONTEXT_BATTLE);
        assertEquals("Battle", host.getInputContext().name());
        // The battle context holds the very group object from the registered map, not a copy.
        assertSame(map.groups().get(0), host.getInputContext().groups().get(0));
        PlayGamesPcInputBridge.setContext(PlayGamesPcInputBridge.CONTEXT_BASE);
        assertEquals("Base", host.getInputContext().name());
        // 3 and -1 lie outside the known contexts and are ignored, so Base stays active.
        PlayGamesPcInputBridge.setContext(3);
        PlayGamesPcInputBridge.setContext(-1);
        assertEquals("Base", host.getInputContext().name());

        // A second install keeps the registered map.
        assertTrue(PlayGamesPcInputBridge.install(activity));
        // The repeated install still returns true, and the provider registered first stays
        // registered.
        assertSame(provider, host.getInputMappingProvider());
    }

    /**
     * Collects each action's id and key codes in order; with firstAction 11 the ids must be 11,
     * 12, 13, 14 and the keys W, A, S, D, four in all.
     */
    private static void assertGroup(InputGroup group, String name, long firstAction) {
        assertEquals(name, group.name());
        List<Long> ids = new ArrayList<>();
        List<Integer> keys = new ArrayList<>();
        for (InputAction action : group.actions()) {
            ids.add(action.id());
            keys.addAll(action.controls().keyCodes());
        }
        assertEquals(Arrays.asList(firstAction, firstAction + 1, firstAction + 2, firstAction + 3), ids);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D), keys);
    }
}
