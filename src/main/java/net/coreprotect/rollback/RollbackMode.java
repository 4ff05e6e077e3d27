/*
 * Which way a rollback-style operation moves logged changes: ROLLBACK undoes them, RESTORE puts
 * rolled-back changes back.
 */
package net.coreprotect.rollback;

public enum RollbackMode {
    ROLLBACK,
    RESTORE
}
