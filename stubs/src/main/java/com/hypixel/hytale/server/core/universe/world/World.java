/*
 * Stand-in for the Hytale server API (not the real server): one world, with its entity and chunk
 * stores and its own thread. Tasks handed to execute run on that thread in order, and so do the
 * world's ticks (twenty a second once startTicking is called).
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class World implements Executor {
    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private final ExecutorService thread;
    private final EntityStore entityStore;
    private final ChunkStore chunkStore;
    private volatile boolean ticking;

    public World(String name) {
        this.name = name;
        this.thread = Executors.newSingleThreadExecutor(runnable -> {
            Thread worker = new Thread(runnable, "World-" + name);
            worker.setDaemon(true);
            return worker;
        });
        this.entityStore = new EntityStore(this);
        this.chunkStore = new ChunkStore(this);
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    @Override
    public void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                e.printStackTrace(System.out);
            }
        });
    }

    /** Runs a task on the world thread and waits for it. */
    public void run(Runnable task) {
        CompletableFuture.runAsync(task, thread).join();
    }

    /** One tick: the chunk systems, then the entity systems. */
    public void tick() {
        chunkStore.getStore().tick(0.05F);
        entityStore.getStore().tick(0.05F);
    }

    public void startTicking() {
        ticking = true;
        Thread ticker = new Thread(() -> {
            while (ticking) {
                execute(this::tick);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "World-" + name + "-ticker");
        ticker.setDaemon(true);
        ticker.start();
    }

    public void shutdown() throws InterruptedException {
        ticking = false;
        thread.shutdown();
        thread.awaitTermination(10, TimeUnit.SECONDS);
    }
}
