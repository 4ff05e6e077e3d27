/*
 * How a lookup reports its rows: one line each, only their count, or a per-actor summary.
 */
package net.coreprotect.hytale.lookup;

enum LookupOutputMode {
    DETAIL,
    COUNT,
    SUMMARY
}
