/*
 * Selects which table an inspect lookup reads. A null mode is treated as BLOCK.
 */
package net.coreprotect.inspect;

public enum InspectMode {
    BLOCK,
    CONTAINER
}
