/*
 * Under Robolectric, checks that install swaps the private static finisher list of
 * android.app.QueuedWork for a wrapper. Finishers added and removed through QueuedWork still reach
 * the original list. waitToFinish no longer runs them. A repeated install keeps the same wrapper
 * in the field.
 */
package com.melrolor.anr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueuedWorkAnrFixTest {

    @Test
    public void installSwapsFinishersSoWaitReturnsAtOnce() throws Exception {
        Class<?> queuedWork = Class.forName("android.app.QueuedWork");
        // The field is private and static, so it is opened with setAccessible and read with
        // get(null).
        Field field = queuedWork.getDeclaredField("sFinishers");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        LinkedList<Runnable> original = (LinkedList<Runnable>) field.get(null);

        assertTrue(QueuedWorkAnrFix.install());
        @SuppressWarnings("unchecked")
        LinkedList<Runnable> wrapper = (LinkedList<Runnable>) field.get(null);
        // Identity comparison: the field must now hold a different object from the one read before
        // install.
        assertTrue(wrapper != original);

        // A finisher added after the swap reaches the original list, yet waiting does not run it.
        final boolean[] ran = {false};
        Runnable finisher = () -> ran[0] = true;
        queuedWork.getMethod("addFinisher", Runnable.class).invoke(null, finisher);
        assertTrue(original.contains(finisher));
        queuedWork.getMethod("waitToFinish").invoke(null);
        // The finisher sits in the original list, yet waitToFinish returned without running it.
        assertFalse(ran[0]);
        queuedWork.getMethod("removeFinisher", Runnable.class).invoke(null, finisher);
        assertFalse(original.contains(finisher));

        // A second call keeps the one wrapper.
        assertTrue(QueuedWorkAnrFix.install());
        // The second install returns true but leaves the first wrapper in place rather than
        // wrapping it again.
        assertSame(wrapper, field.get(null));
    }
}
