/*
 * Stand-in for the Hytale server API (not the real server): one change to an item container.
 */
package com.hypixel.hytale.server.core.inventory.transaction;

public interface Transaction {
    boolean succeeded();
}
