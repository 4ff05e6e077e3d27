/*
 * Which rows a lookup keeps by rollback state: all of them, only rolled-back ones, or only ones
 * not rolled back.
 */
package net.coreprotect.api;

public enum RollbackState {
    ANY,
    ROLLED_BACK,
    NOT_ROLLED_BACK
}
