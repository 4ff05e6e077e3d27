/*
 * Contract for components that attach their handlers to the platform EventRegistry when register
 * is called.
 */
package net.coreprotect.hytale;

import com.hypixel.hytale.event.EventRegistry;

public interface HytaleEventListener {
    void register(EventRegistry registry);
}
