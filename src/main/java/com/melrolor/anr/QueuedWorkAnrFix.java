/*
 * Swaps a static pending-finisher collection inside android.app.QueuedWork, found by reflection,
 * for a subclass that forwards add and remove to the collection it replaced but reports isEmpty as
 * true and poll as null. install picks the field by API level: sPendingWorkFinishers, a
 * ConcurrentLinkedQueue, below API 26 (O), and sFinishers, a LinkedList, from 26 on. A static flag
 * checked under the class lock makes repeat calls return true without wrapping twice. Any
 * throwable during lookup or swap is logged and yields false, with the flag left unset.
 */
package com.melrolor.anr;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Replaces the pending-finisher collection of {@code android.app.QueuedWork} with a
 * wrapper that always reports itself empty and never hands out work, so code waiting
 * on pending finishers returns immediately. Additions and removals still go to the
 * original collection.
 */
public final class QueuedWorkAnrFix {
    private static final String TAG = "QueuedWorkAnrFix";

    /**
     * Set only after the swap succeeds, so a failed attempt can be retried by a later call.
     */
    private static boolean sInstalled = false;

    private QueuedWorkAnrFix() {
    }

    public static synchronized boolean install() {
        if (sInstalled) return true;
        try {
            Class<?> qw = Class.forName("android.app.QueuedWork");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                installPre26(qw);
            } else {
                install26Plus(qw);
            }
            sInstalled = true;
            Log.i(TAG, "installed, api=" + Build.VERSION.SDK_INT);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "install failed, keeping stock behavior: " + t);
            return false;
        }
    }

    /**
     * f.get(null) reads the static field; the cast checks the raw collection type at runtime, so a
     * field of another type throws ClassCastException before set and is caught in install.
     */
    private static void installPre26(Class<?> queuedWorkClass) throws Exception {
        Field f = queuedWorkClass.getDeclaredField("sPendingWorkFinishers");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        ConcurrentLinkedQueue<Runnable> original =
                (ConcurrentLinkedQueue<Runnable>) f.get(null);
        f.set(null, new NoPollConcurrentQueue(original));
    }

    private static void install26Plus(Class<?> queuedWorkClass) throws Exception {
        Field f = queuedWorkClass.getDeclaredField("sFinishers");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        LinkedList<Runnable> original = (LinkedList<Runnable>) f.get(null);
        f.set(null, new NoPollLinkedList(original));
    }

    /**
     * Inherited methods not overridden here, such as size, iterator or offer, act on this object's
     * own storage, which the four overrides never fill; only add and remove reach the original
     * queue.
     */
    private static final class NoPollConcurrentQueue
            extends ConcurrentLinkedQueue<Runnable> {
        private final ConcurrentLinkedQueue<Runnable> original;

        NoPollConcurrentQueue(ConcurrentLinkedQueue<Runnable> original) {
            this.original = original;
        }

        @Override
        public boolean add(Runnable r) {
            return original.add(r);
        }

        @Override
        public boolean remove(Object o) {
            return original.remove(o);
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public Runnable poll() {
            return null;
        }
    }

    /**
     * Same delegation as NoPollConcurrentQueue, for the LinkedList field read from API 26 on.
     */
    private static final class NoPollLinkedList extends LinkedList<Runnable> {
        private final LinkedList<Runnable> original;

        NoPollLinkedList(LinkedList<Runnable> original) {
            this.original = original;
        }

        @Override
        public boolean add(Runnable r) {
            return original.add(r);
        }

        @Override
        public boolean remove(Object o) {
            return original.remove(o);
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public Runnable poll() {
            return null;
        }
    }
}
