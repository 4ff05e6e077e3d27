/*
 * Stand-in for the Hytale server API (not the real server): the handle of one registered listener.
 */
package com.hypixel.hytale.event;

public final class EventRegistration<K, E> {
    private final Runnable unregister;

    public EventRegistration(Runnable unregister) {
        this.unregister = unregister;
    }

    public void unregister() {
        unregister.run();
    }
}
