/*
 * Keeps every chunk column and chunk section touched by a set of block positions loaded, runs a
 * mutation on the world's executor once all are loaded, then unpins them. Each distinct column and
 * section starts an asynchronous reference load. Its callback, also on the world executor, marks
 * the component keep-loaded and records the matching release. All loads are joined with allOf. The
 * mutation runs only if no load failed, while the releases run in every case, so a failure does
 * not leave a chunk pinned.
 */
package net.coreprotect.hytale.rollback;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.coreprotect.rollback.model.BlockPosKey;

final class RollbackSectionLoader {

    private RollbackSectionLoader() {
    }

    /**
     * The returned future completes after the mutation and the releases have run. It fails with a
     * load error or with the mutation's own exception. An empty position collection joins nothing
     * and runs the mutation at once.
     */
    static CompletableFuture<Void> run(World world, Collection<BlockPosKey> positions, Runnable mutation) {
        ChunkStore chunkStore;
        // A missing store or a throwing getter yields a failed future rather than an exception
        // thrown to the caller, and nothing has been pinned yet.
        try {
            chunkStore = world.getChunkStore();
            if (chunkStore == null) {
                throw new IllegalStateException("Rollback chunk store is unavailable");
            }
        } catch (Exception error) {
            return CompletableFuture.failedFuture(error);
        }
        // Every touched chunk column and section is kept loaded until the mutation has run.
        List<Runnable> releases = new ArrayList<>();
        List<CompletableFuture<Void>> loads = new ArrayList<>();
        // Many positions share one column or section, and each must be pinned once so that every
        // addKeepLoaded has exactly one matching removeKeepLoaded.
        Set<Long> columns = new HashSet<>();
        Set<BlockPosKey> sections = new HashSet<>();
        try {
            for (BlockPosKey pos : positions) {
                long column = ChunkUtil.indexChunkFromBlock(pos.x(), pos.z());
                if (columns.add(column)) {
                    loads.add(chunkStore.getChunkReferenceAsync(column).thenAcceptAsync(ref -> {
                        requireReference(ref);
                        WorldChunk chunk = ref.getStore().getComponent(ref, WorldChunk.getComponentType());
                        if (chunk == null) {
                            throw new IllegalStateException("Rollback chunk column is unavailable");
                        }
                        // Pinning before recording the release means the release list only ever
                        // holds components that were actually pinned.
                        chunk.addKeepLoaded();
                        releases.add(chunk::removeKeepLoaded);
                    }, world));
                }
                // Section coordinates come from an arithmetic shift by 5, i.e. floor division by
                // 32 on each axis. x=70 gives 2 and x=-1 gives -1, so negative coordinates fall
                // into the section below zero, not section 0.
                BlockPosKey section = new BlockPosKey(pos.x() >> 5, pos.y() >> 5, pos.z() >> 5);
                if (sections.add(section)) {
                    loads.add(chunkStore.getChunkSectionReferenceAsync(section.x(), section.y(), section.z())
                            .thenAcceptAsync(ref -> {
                                requireReference(ref);
                                ChunkSection component = ref.getStore().getComponent(ref,
                                        ChunkSection.getComponentType());
                                if (component == null) {
                                    throw new IllegalStateException("Rollback chunk section is unavailable");
                                }
                                component.addKeepLoaded();
                                releases.add(component::removeKeepLoaded);
                            }, world));
                }
            }
        } catch (Exception error) {
            // A synchronous throw while starting loads becomes a failed entry. Loads already
            // started still finish, and their pins are released below.
            loads.add(CompletableFuture.failedFuture(error));
        }
        // allOf completes only after every load has finished, even when one failed early, so by
        // then every successful pin is in releases.
        return CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new))
                .handleAsync((ignored, error) -> {
                    try {
                        if (error != null) {
                            // Rethrowing wrapped makes the returned future fail with the load
                            // error while the finally block still releases.
                            throw new CompletionException(error);
                        }
                        mutation.run();
                        return null;
                    } finally {
                        // Releases run in reverse order of acquisition, both after the mutation
                        // and after a failure.
                        for (int i = releases.size() - 1; i >= 0; i--) {
                            releases.get(i).run();
                        }
                    }
                }, world);
    }

    /**
     * Rejects a null or invalid reference, so a failed load surfaces as an exception in that
     * load's own future.
     */
    private static void requireReference(Ref<ChunkStore> ref) {
        if (ref == null || !ref.isValid()) {
            throw new IllegalStateException("Rollback chunk could not be loaded");
        }
    }
}
