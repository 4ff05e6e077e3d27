/*
 * Pairs an item type with its serialized item data as one value-equality key.
 */
package net.coreprotect.hytale.container;

public record ContainerItemKey(String itemType, String itemData) {}
