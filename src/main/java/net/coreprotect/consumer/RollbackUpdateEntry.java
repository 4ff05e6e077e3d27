/*
 * Describes one rollback update: a table name, a fixed list of row ids, two ints and a future that
 * callers can wait on. Code in this package settles the future through `complete` or
 * `completeExceptionally`.
 */
package net.coreprotect.consumer;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class RollbackUpdateEntry {

    private final String tableName;
    private final List<Long> rowIds;
    private final int expected;
    private final int next;
    private final CompletableFuture<Void> completion;
    private final UUID storageToken;

    public RollbackUpdateEntry(String tableName, List<Long> rowIds, int expected, int next) {
        this.tableName = Objects.requireNonNull(tableName, "tableName");
        // The list is copied, so later changes to the caller's list don't affect this entry.
        // `List.copyOf` also throws on null elements.
        this.rowIds = List.copyOf(Objects.requireNonNull(rowIds, "rowIds"));
        this.expected = expected;
        this.next = next;
        this.completion = new CompletableFuture<>();
        // Each entry gets its own random token.
        this.storageToken = UUID.randomUUID();
    }

    public String tableName() {
        return tableName;
    }

    public List<Long> rowIds() {
        return rowIds;
    }

    public int expected() {
        return expected;
    }

    public int next() {
        return next;
    }

    public CompletableFuture<Void> completion() {
        return completion;
    }

    public UUID storageToken() {
        return storageToken;
    }

    /**
     * Package-private, so only this package settles the future. A second completion of either kind
     * has no effect.
     */
    void complete() {
        completion.complete(null);
    }

    void completeExceptionally(Throwable failure) {
        completion.completeExceptionally(Objects.requireNonNull(failure, "failure"));
    }
}
