/*
 * Three plain constants with no column string; InventoryResult carries one in its source field.
 */
package net.coreprotect.api;

/** Source of an inventory result row. */
public enum InventorySource {
    CONTAINER,
    ENTITY_CONTAINER,
    ITEM
}
