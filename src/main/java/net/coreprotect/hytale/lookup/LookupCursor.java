/*
 * Keyset position after the last row shown on a page of a columnar lookup: that row's time,
 * source table order and id, the page and its size, and the row total counted with the first
 * page. It lets the next page of the same size continue without an offset.
 */
package net.coreprotect.hytale.lookup;

record LookupCursor(long loggedAtUtc, int sourceOrder, long rowId, int page, int rowsPerPage, long totalRows) {
}
