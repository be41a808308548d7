/*
 * Fetches, verifies and caches small PNG logos named by their sha256 hex. manifest takes the
 * hashes the server lists, decodes any found in the disk cache on a worker thread and asks the
 * server for the rest. data reassembles the chunked replies. decodeAndUpload checks hash, size and
 * PNG header off the render thread, then posts to the client thread to register a texture under
 * voxelmap:overlay_icons/<hash>. Worker code never edits the maps directly and posts every pending
 * update through Minecraft.execute. clearTransfers resets in-flight state and leaves loaded
 * textures alone.
 */
package com.zalmeren.voxelmap.overlay;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.multiloader.MultiLoaderManager;
import com.zalmeren.voxelmap.persistent.ThreadManager;
import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;
import com.mojang.blaze3d.platform.NativeImage;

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

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * Client cache for overlay logos. Requests only the icon hashes named by the server's manifest,
 * and rejects any whose sha256 does not match or that exceed the limits below.
 */
public final class OverlayIcons {
    /**
     * Encoded size cap, checked when a transfer announces its length and again before decoding.
     */
    public static final int MAX_ICON_BYTES = 32 * 1024;
    /**
     * Pixel limit that applies to both width and height.
     */
    public static final int MAX_ICON_SIZE = 64;
    /**
     * 16 MiB budget for all cached .png files; store evicts the files with the oldest modification
     * time once it is exceeded.
     */
    public static final long CACHE_BUDGET_BYTES = 16L * 1024 * 1024;
    /** Upper bound on loaded icons; further manifest entries are ignored once it is reached. */
    private static final int MAX_LOADED = 4096;
    /** Concurrent icon transfers tracked at once. */
    private static final int MAX_ASSEMBLIES = 64;
    /** How long an icon request may go unanswered before it is reissued. */
    private static final long REQUEST_TIMEOUT = 30_000L;
    /**
     * Exactly 64 lowercase hex characters, the form sha256 produces, so a hash in upper case never
     * validates.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    /**
     * Maps hash to registered texture id; nothing in this class ever removes entries.
     */
    private static final Map<String, Identifier> loaded = new HashMap<>();
    /** Incoming chunk buffers, keyed by hash. */
    private static final Map<String, Assembly> assemblies = new HashMap<>();
    /**
     * Maps hash to the time its request was sent; data ignores chunks for hashes missing from this
     * map.
     */
    private static final Map<String, Long> requested = new HashMap<>();
    /** Hashes currently being requested, read from disk or decoded. */
    private static final Set<String> pending = new HashSet<>();

    private OverlayIcons() {
    }

    public static boolean isValidHash(String hash) {
        return HASH.matcher(hash).matches();
    }

    public static Identifier get(String hash) {
        return loaded.get(hash);
    }

    /** Requests any manifest icons not already loaded. */
    static void manifest(List<String> hashes) {
        // Icons already on disk are decoded directly; only the rest go over the wire.
        List<String> missing = new ArrayList<>();
        for (String hash : hashes) {
            // Invalid hashes are skipped before they can be used in a file name.
            if (!isValidHash(hash) || loaded.containsKey(hash)) {
                continue;
            }
            // Skip hashes already in flight unless their request has timed out.
            if (pending.contains(hash) && System.currentTimeMillis() - requested.getOrDefault(hash, 0L) < REQUEST_TIMEOUT) {
                continue;
            }
            // The cap is checked per hash, and hashes already collected in missing are still
            // requested after the break.
            if (loaded.size() >= MAX_LOADED) {
                break;
            }
            File file = cacheFile(hash);
            // Set for both the disk and the network path; decodeAndUpload clears it on the client
            // thread whether decoding succeeds or fails.
            pending.add(hash);
            if (file.isFile()) {
                ThreadManager.executorService.execute(() -> {
                    try {
                        byte[] bytes = Files.readAllBytes(file.toPath());
                        file.setLastModified(System.currentTimeMillis()); // Refresh for LRU eviction
                        // persist is false because the file is already on disk.
                        decodeAndUpload(hash, bytes, false);
                    } catch (IOException e) {
                        // Unreadable or removed cache file: fetch it from the server instead.
                        Minecraft.getInstance().execute(() -> {
                            // Runs on the client thread, so pending is changed where the other map
                            // updates happen. The request time is recorded because data only
                            // accepts chunks for requested hashes.
                            pending.remove(hash);
                            requested.put(hash, System.currentTimeMillis());
                            requestIcons(List.of(hash));
                        });
                    }
                });
            } else {
                missing.add(hash);
                // This timestamp both controls the timeout retry above and lets data accept
                // incoming chunks for the hash.
                requested.put(hash, System.currentTimeMillis());
            }
        }
        // An empty list sends nothing.
        requestIcons(missing);
    }

    /** Sends icon requests in batches of at most 256 hashes. */
    private static void requestIcons(List<String> hashes) {
        // 600 hashes go out as three packets of 256, 256 and 88.
        for (int start = 0; start < hashes.size(); start += 256) {
            List<String> slice = hashes.subList(start, Math.min(hashes.size(), start + 256));
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // Layout: a leading byte, a VarInt count, then each hash as a UTF string.
            buf.writeByte(1);
            buf.writeVarInt(slice.size());
            for (String hash : slice) {
                buf.writeUtf(hash);
            }
            // Copies only the bytes that were written out of the growable buffer.
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            // With no bridge installed, the request is dropped while its requested timestamp
            // stays.
            if (MultiLoaderManager.getPacketBridge() != null) {
                MultiLoaderManager.getPacketBridge().sendIconRequest(data);
            }
        }
    }

    static void data(String hash, int totalLength, int offset, byte[] chunk) {
        // These checks run before any allocation, so an unrequested or oversized length costs
        // nothing.
        if (!isValidHash(hash) || loaded.containsKey(hash) || !requested.containsKey(hash)
                || totalLength <= 0 || totalLength > MAX_ICON_BYTES) {
            return; // Unsolicited, already-handled or oversized transfer: drop without allocating
        }
        // Checks offset + chunk.length <= totalLength using subtraction: with a total of 1000 and
        // a 200-byte chunk, offset 900 fails since 900 > 800, and the partial assembly is
        // discarded.
        if (offset < 0 || offset > totalLength - chunk.length) {
            assemblies.remove(hash);
            return;
        }
        Assembly asm = assemblies.get(hash);
        // A totalLength that differs from an earlier chunk's restarts the assembly with a fresh
        // buffer.
        if (asm == null || asm.data.length != totalLength) {
            if (assemblies.size() >= MAX_ASSEMBLIES) {
                return; // Never evict an in-flight transfer
            }
            asm = new Assembly(new byte[totalLength]);
            assemblies.put(hash, asm);
        }
        System.arraycopy(chunk, 0, asm.data, offset, chunk.length);
        // Chunks may arrive in any order, since each is copied to its own offset, and completion
        // is judged by the sum of chunk lengths.
        asm.received += chunk.length;
        if (asm.received >= totalLength) {
            assemblies.remove(hash);
            // Once the request entry is removed, later chunks for this hash fail the first check.
            requested.remove(hash);
            byte[] bytes = asm.data;
            pending.add(hash);
            // Hash check and decode run off the render thread.
            ThreadManager.executorService.execute(() -> decodeAndUpload(hash, bytes, true));
        }
    }

    /** Decodes and uploads an icon off the render thread. Both the server and the disk cache are untrusted. */
    private static void decodeAndUpload(String hash, byte[] bytes, boolean persist) {
        // Disk reads pass through here too, so a cache file whose content does not match its name
        // is rejected.
        if (!hash.equals(sha256(bytes)) || bytes.length > MAX_ICON_BYTES) {
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": hash mismatch or too large");
            if (!persist) {
                // A damaged cache file is removed so the icon can be fetched again.
                cacheFile(hash).delete();
            }
            Minecraft.getInstance().execute(() -> {
                pending.remove(hash);
                if (!persist) {
                    requested.put(hash, System.currentTimeMillis());
                    requestIcons(List.of(hash));
                }
            });
            return;
        }
        // Reject oversized PNGs by header before decoding: NativeImage allocates the full
        // decoded dimensions up front, so a tiny file claiming a huge size would allocate a
        // huge buffer.
        if (!pngSizeOk(bytes)) {
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": not a PNG of at most " + MAX_ICON_SIZE + "x" + MAX_ICON_SIZE);
            Minecraft.getInstance().execute(() -> pending.remove(hash));
            return;
        }
        NativeImage image;
        try {
            // Unchecked exceptions from the decoder also count as a rejection.
            image = NativeImage.read(bytes);
        } catch (IOException | RuntimeException e) {
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": not a PNG");
            Minecraft.getInstance().execute(() -> pending.remove(hash));
            return;
        }
        // A second check against the decoded dimensions, after the header check.
        if (image.getWidth() > MAX_ICON_SIZE || image.getHeight() > MAX_ICON_SIZE) {
            image.close();
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": larger than " + MAX_ICON_SIZE + "x" + MAX_ICON_SIZE);
            Minecraft.getInstance().execute(() -> pending.remove(hash));
            return;
        }
        if (persist) {
            // The disk write happens on the worker before the texture is registered; store is
            // synchronized because several workers may finish at once.
            store(hash, bytes);
        }
        // Texture creation and map updates are posted to the client thread, and the image is
        // passed to the texture without being closed here.
        Minecraft.getInstance().execute(() -> {
            pending.remove(hash);
            // The id depends only on the hash, so one icon always maps to the same texture path.
            Identifier id = Identifier.fromNamespaceAndPath("voxelmap", "overlay_icons/" + hash);
            ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap server icon", image);
            texture.setSampler(RenderUtils.getSampler(true, false));
            Minecraft.getInstance().getTextureManager().register(id, texture);
            loaded.put(hash, id);
        });
    }

    /** Writes an icon to the disk cache, then evicts the oldest files beyond the byte budget. */
    private static synchronized void store(String hash, byte[] data) {
        File dir = cacheDir();
        try {
            Files.createDirectories(dir.toPath());
            Files.write(cacheFile(hash).toPath(), data);
        } catch (IOException e) {
            VoxelConstants.getLogger().warn("Could not cache server icon " + hash, e);
            return;
        }
        // Only .png files count toward the budget.
        File[] files = dir.listFiles((File d, String name) -> name.endsWith(".png"));
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // Oldest modification time first, so files refreshed by disk-cache reads in manifest are
        // kept longest.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            // With 17 MiB in total and the two oldest files at 400 KiB and 700 KiB, deleting both
            // leaves about 15.9 MiB and the loop stops.
            if (total <= CACHE_BUDGET_BYTES) {
                break;
            }
            total -= file.length();
            // The result of delete is ignored, and total is reduced anyway.
            file.delete();
        }
    }

    private static File cacheDir() {
        // One directory under the game directory; files are named by content hash, so one icon
        // maps to one file.
        return new File(Minecraft.getInstance().gameDirectory, "voxelmap/cache/icons");
    }

    private static File cacheFile(String hash) {
        return new File(cacheDir(), hash + ".png");
    }

    static String sha256(byte[] bytes) {
        try {
            // Lowercase hex, 64 characters, the form HASH accepts.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Drops in-flight icon transfers and pending requests. */
    static void clearTransfers() {
        // Loaded textures and the disk cache are left as they are.
        assemblies.clear();
        requested.clear();
        pending.clear();
    }

    /**
     * Reads the width/height from a PNG's IHDR chunk and bounds both to {@link #MAX_ICON_SIZE},
     * without decoding. Buffers are allocated from these declared dimensions before any pixel data
     * is read, so they must be validated up front or a small file triggers a huge allocation.
     */
    private static boolean pngSizeOk(byte[] bytes) {
        // 24 bytes covers the 8-byte signature, the 4-byte chunk length, the IHDR type and both
        // 4-byte dimensions; only the first four signature bytes are checked.
        if (bytes.length < 24
                || (bytes[0] & 0xFF) != 0x89 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G'
                || bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R') {
            return false;
        }
        // Big-endian unsigned 32-bit read; the top byte is widened to long so a set high bit gives
        // a large positive value, and bytes 00 00 00 40 give 64.
        long width = ((long) (bytes[16] & 0xFF) << 24) | ((bytes[17] & 0xFF) << 16) | ((bytes[18] & 0xFF) << 8) | (bytes[19] & 0xFF);
        long height = ((long) (bytes[20] & 0xFF) << 24) | ((bytes[21] & 0xFF) << 16) | ((bytes[22] & 0xFF) << 8) | (bytes[23] & 0xFF);
        // Zero dimensions are rejected along with oversized ones.
        return width > 0 && height > 0 && width <= MAX_ICON_SIZE && height <= MAX_ICON_SIZE;
    }

    /**
     * Receive buffer for one icon, sized once to the announced total length.
     */
    private static final class Assembly {
        private final byte[] data;
        /**
         * Sum of chunk lengths copied so far, compared with data.length to decide completion.
         */
        private int received;

        private Assembly(byte[] data) {
            this.data = data;
        }
    }
}
