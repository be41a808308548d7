/*
 * Fetches and caches small PNG icons named by the lowercase SHA-256 hex of their bytes. manifest
 * skips hashes already loaded, reads cached files on a worker thread and asks the server for the
 * rest; data reassembles the chunked replies, and decodeAndUpload checks digest, byte size and
 * dimensions before registering a texture. Workers hand every map change back to the client thread
 * through execute, and store trims the disk cache to CACHE_BUDGET_BYTES by deleting the least
 * recently modified files.
 */
package com.zalmeren.voxelmap.overlay;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.multiloader.MultiLoaderManager;
import com.zalmeren.voxelmap.persistent.ThreadManager;
import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.class_1011;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class OverlayIcons {
    public static final int MAX_ICON_BYTES = 32 * 1024;
    public static final int MAX_ICON_SIZE = 64;
    public static final long CACHE_BUDGET_BYTES = 16L * 1024 * 1024;
    /**
     * Matches exactly the lowercase 64-digit hex that sha256 produces.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");

    /**
     * Hash to registered texture id; a hash present here is never requested or decoded again.
     */
    private static final Map<String, class_2960> loaded = new HashMap<>();
    /**
     * Hashes with a disk read, request or decode in flight, used to suppress duplicate work.
     */
    private static final Set<String> pending = new HashSet<>();
    /**
     * Partial transfers keyed by hash, at most MAX_ASSEMBLIES at once.
     */
    private static final Map<String, Assembly> assemblies = new HashMap<>();
    /**
     * Time each hash was asked from the server; data accepts chunks only for hashes listed here.
     */
    private static final Map<String, Long> requested = new HashMap<>();

    private static final int MAX_LOADED = 4096;
    private static final int MAX_ASSEMBLIES = 64;
    private static final long REQUEST_TIMEOUT = 30_000L;

    private OverlayIcons() {
    }

    public static boolean isValidHash(String hash) {
        return HASH.matcher(hash).matches();
    }

    public static class_2960 get(String hash) {
        return loaded.get(hash);
    }

    static void manifest(List<String> hashes) {
        List<String> missing = new ArrayList<>();
        for (String hash : hashes) {
            if (!isValidHash(hash) || loaded.containsKey(hash)) continue;
            // A pending hash is retried once REQUEST_TIMEOUT has passed since its request time,
            // with the default 0 used when no time is recorded.
            if (pending.contains(hash) && System.currentTimeMillis() - requested.getOrDefault(hash, 0L) < REQUEST_TIMEOUT) continue;
            // Ends the whole batch, not just this hash, once MAX_LOADED textures exist.
            if (loaded.size() >= MAX_LOADED) break;

            File file = cacheFile(hash);
            pending.add(hash);
            if (file.isFile()) {
                ThreadManager.executorService.execute(() -> {
                    try {
                        byte[] bytes = Files.readAllBytes(file.toPath());
                        // A cached file whose digest does not match is deleted and fetched again.
                        if (!hash.equals(sha256(bytes))) {
                            file.delete();
                            throw new IOException("Cached icon does not match its hash");
                        }
                        // Touching the file marks it recently used, so the oldest-first eviction
                        // in store keeps it.
                        file.setLastModified(System.currentTimeMillis());
                        decodeAndUpload(hash, bytes, false);
                    } catch (IOException ignored) {
                        class_310.method_1551().execute(() -> {
                            pending.remove(hash);
                            requested.put(hash, System.currentTimeMillis());
                            requestIcons(List.of(hash));
                        });
                    }
                });
            } else {
                missing.add(hash);
                requested.put(hash, System.currentTimeMillis());
            }
        }
        requestIcons(missing);
    }

    private static void requestIcons(List<String> hashes) {
        // Requests go out in groups of at most 256 hashes; e.g. 600 hashes send groups of 256, 256
        // and 88.
        for (int start = 0; start < hashes.size(); start += 256) {
            List<String> part = hashes.subList(start, Math.min(hashes.size(), start + 256));
            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.method_52997(1);
            buf.method_10804(part.size());
            for (String hash : part) buf.method_10814(hash);

            byte[] data = new byte[buf.readableBytes()];
            buf.method_52979(data);
            // Nothing is sent when no packet bridge is present.
            if (MultiLoaderManager.getPacketBridge() != null) MultiLoaderManager.getPacketBridge().sendIconRequest(data);
        }
    }

    static void data(String hash, int totalLength, int offset, byte[] chunk) {
        // Drops chunks unless the hash was requested and is not yet loaded and the declared total
        // is 1..MAX_ICON_BYTES.
        if (!isValidHash(hash) || loaded.containsKey(hash) || !requested.containsKey(hash) || totalLength <= 0 || totalLength > MAX_ICON_BYTES) return;
        // Keeps offset + chunk length inside the total without adding them; e.g. total 100 with a
        // 40-byte chunk allows offsets 0..60. A chunk out of range discards the whole partial
        // transfer.
        if (offset < 0 || offset > totalLength - chunk.length) {
            assemblies.remove(hash);
            return;
        }

        Assembly assembly = assemblies.get(hash);
        // A different declared total restarts the assembly; new transfers are refused while
        // MAX_ASSEMBLIES are open.
        if (assembly == null || assembly.data.length != totalLength) {
            if (assemblies.size() >= MAX_ASSEMBLIES) return;
            assembly = new Assembly(new byte[totalLength]);
            assemblies.put(hash, assembly);
        }
        System.arraycopy(chunk, 0, assembly.data, offset, chunk.length);
        assembly.received += chunk.length;

        // Completion is judged by the byte count received; the digest check in decodeAndUpload
        // then decides whether the bytes are usable.
        if (assembly.received >= totalLength) {
            assemblies.remove(hash);
            requested.remove(hash);
            byte[] bytes = assembly.data;
            // Pending stops a manifest during decoding from asking again, and removing requested
            // makes further chunks for this hash ignored.
            pending.add(hash);
            ThreadManager.executorService.execute(() -> decodeAndUpload(hash, bytes, true));
        }
    }

    private static void decodeAndUpload(String hash, byte[] bytes, boolean store) {
        // Runs on a worker thread; every rejection clears pending on the client thread so a later
        // manifest can try the hash again.
        if (!hash.equals(sha256(bytes)) || bytes.length > MAX_ICON_BYTES) {
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": hash mismatch or too large");
            class_310.method_1551().execute(() -> pending.remove(hash));
            return;
        }
        // The header check reads the dimensions before decoding, so an oversized image is refused
        // without being built.
        if (!pngSizeOk(bytes)) {
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": not a PNG of at most 64x64");
            class_310.method_1551().execute(() -> pending.remove(hash));
            return;
        }

        class_1011 image;
        try {
            image = class_1011.method_49277(bytes);
        } catch (IOException | RuntimeException e) {
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": not a PNG");
            class_310.method_1551().execute(() -> pending.remove(hash));
            return;
        }

        // The decoded dimensions are checked again, independent of the header values.
        if (image.method_4307() > MAX_ICON_SIZE || image.method_4323() > MAX_ICON_SIZE) {
            image.close();
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": larger than 64x64");
            class_310.method_1551().execute(() -> pending.remove(hash));
            return;
        }
        // Only server downloads are written to disk; cache reads pass store false.
        if (store) store(hash, bytes);

        // Texture registration and the loaded entry are made on the client thread; the id contains
        // the hash, so each icon gets its own texture.
        class_310.method_1551().execute(() -> {
            pending.remove(hash);
            class_2960 id = class_2960.method_60655("voxelmap", "overlay_icons/" + hash);
            ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap server icon", image);
            texture.setSampler(RenderUtils.getSampler(true, false));
            class_310.method_1551().method_1531().method_4616(id, texture);
            loaded.put(hash, id);
        });
    }

    /**
     * Synchronized so that stores from several worker threads write and evict one at a time.
     */
    private static synchronized void store(String hash, byte[] bytes) {
        File dir = cacheDir();
        try {
            Files.createDirectories(dir.toPath());
            Files.write(cacheFile(hash).toPath(), bytes);
        } catch (IOException e) {
            VoxelConstants.getLogger().warn("Could not cache server icon " + hash, e);
            return;
        }

        File[] files = dir.listFiles((parent, name) -> name.endsWith(".png"));
        if (files == null) return;
        long total = Arrays.stream(files).mapToLong(File::length).sum();
        // Oldest modification first, so files are deleted until the summed length fits
        // CACHE_BUDGET_BYTES.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= CACHE_BUDGET_BYTES) break;
            total -= file.length();
            file.delete();
        }
    }

    private static File cacheDir() {
        return new File(class_310.method_1551().field_1697, "voxelmap/cache/icons");
    }

    private static File cacheFile(String hash) {
        return new File(cacheDir(), hash + ".png");
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops buffered transfers. */
    static void clearTransfers() {
        // Only in-flight transfer state is dropped; loaded textures and the disk cache remain.
        assemblies.clear();
        requested.clear();
        pending.clear();
    }

    /**
     * Checks the first PNG signature bytes and that the first chunk is IHDR, then reads width and
     * height as big-endian 32-bit values at offsets 16 and 20.
     */
    private static boolean pngSizeOk(byte[] bytes) {
        if (bytes.length < 24
                || (bytes[0] & 0xFF) != 0x89 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G'
                || bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R') {
            return false;
        }
        // The top byte is widened to long so a set high bit stays positive and fails the size
        // limit; e.g. bytes 00 00 00 40 give 64.
        long width = ((long) (bytes[16] & 0xFF) << 24) | ((bytes[17] & 0xFF) << 16) | ((bytes[18] & 0xFF) << 8) | (bytes[19] & 0xFF);
        long height = ((long) (bytes[20] & 0xFF) << 24) | ((bytes[21] & 0xFF) << 16) | ((bytes[22] & 0xFF) << 8) | (bytes[23] & 0xFF);
        return width > 0 && height > 0 && width <= MAX_ICON_SIZE && height <= MAX_ICON_SIZE;
    }

    /**
     * One transfer: a buffer of the declared total and a running count of bytes copied into it.
     */
    private static final class Assembly {
        private final byte[] data;
        private int received;

        private Assembly(byte[] data) {
            this.data = data;
        }
    }
}
