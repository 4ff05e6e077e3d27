/*
 * Which rows a lookup keeps by rollback state: all, only rolled-back ones (#rolledback), or only
 * ones not rolled back (#restored).
 */
package net.coreprotect.hytale.lookup;

enum LookupRollbackState {
    ANY,
    ROLLED_BACK,
    NOT_ROLLED_BACK
}
