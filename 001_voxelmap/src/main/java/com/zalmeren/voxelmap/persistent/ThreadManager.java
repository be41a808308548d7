package com.zalmeren.voxelmap.persistent;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The mod's worker threads: a pool for decoding and building, and one save thread that writes
 * files in the order they were queued, so a later save of a file always lands last.
 */
public final class ThreadManager {
    public static final ExecutorService executorService = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)), daemon("VoxelMap worker"));
    public static final ExecutorService saveExecutorService = Executors.newSingleThreadExecutor(daemon("VoxelMap save"));
    /** The newest queued save of each file. */
    private static final Map<Path, Future<?>> pendingSaves = new ConcurrentHashMap<>();

    private ThreadManager() {
    }

    private static ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + " " + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Queues a write of {@code file}, or of files in the folder {@code file}, on the save thread. */
    public static void submitSave(Path file, Runnable save) {
        Path key = file.toAbsolutePath().normalize();
        Future<?>[] self = new Future<?>[1];
        synchronized (pendingSaves) {
            self[0] = saveExecutorService.submit(() -> {
                try {
                    save.run();
                } finally {
                    synchronized (pendingSaves) {
                        pendingSaves.remove(key, self[0]);
                    }
                }
            });
            pendingSaves.put(key, self[0]);
        }
    }

    /**
     * Waits until the queued saves of {@code file}, and of the folder holding it, are written. On
     * the save thread it returns at once: saves queued before the running task are done, and
     * those behind it can't run until it ends.
     */
    public static void awaitSave(Path file) {
        if (Thread.currentThread().getName().startsWith("VoxelMap save")) {
            return;
        }
        Path key = file.toAbsolutePath().normalize();
        if (key.getParent() != null) {
            await(key.getParent());
        }
        await(key);
    }

    private static void await(Path key) {
        Future<?> save;
        synchronized (pendingSaves) {
            save = pendingSaves.get(key);
        }
        if (save == null) {
            return;
        }
        try {
            save.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // The save reports its own failure; the reader finds whatever is on disk.
        }
    }

    /** Writes a sibling temporary file and moves it over {@code path}, so readers never see half a file. */
    public static void writeAtomically(Path path, byte[] bytes) throws IOException {
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.write(temp, bytes);
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
