/*
 * Value key for a block position (or a section position); record equality makes it usable in
 * hash maps and sets.
 */
package net.coreprotect.rollback.model;

public record BlockPosKey(int x, int y, int z) {
}
