/*
 * Stand-in for the Hytale server API (not the real server): the listeners a plug-in registered
 * for server events; dispatch hands an event to each listener of its class.
 */
package com.hypixel.hytale.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventRegistry {
    private record Listener(Class<?> type, Consumer<Object> consumer) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public <E> EventRegistration<Void, E> register(Class<E> type, Consumer<E> consumer) {
        Listener listener = new Listener(type, event -> consumer.accept(type.cast(event)));
        listeners.add(listener);
        return new EventRegistration<>(() -> listeners.remove(listener));
    }

    public void dispatch(Object event) {
        for (Listener listener : listeners) {
            if (listener.type().isInstance(event)) {
                listener.consumer().accept(event);
            }
        }
    }
}
