/*
 * Stand-in for the Hytale server API (not the real server): the kind of a player interaction.
 */
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary,
    Secondary,
    Use,
    Pick,
    Pickup
}
