/*
 * Icons pass through three states keyed by their SHA-256 hex name: requested (asked of the server,
 * with a time), pending (being read, downloaded or decoded) and loaded (registered as a texture).
 * manifest either reads a cached file or calls requestIcons, and data gathers the server's chunks
 * into an Assembly. Both paths end in decodeAndUpload on the worker executor, which validates the
 * bytes and posts texture registration back to the client thread. Only downloaded icons are
 * written to the cache by store, which evicts the least recently modified files.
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
import net.minecraft.resources.ResourceLocation;

/**
 * The server-supplied overlay icons: assembly of chunked transfers, the
 * content-addressed cache on disk, and their registered textures.
 *
 * Icon hashes are sent by the server but the bytes are not trusted from it: a
 * cache file is re-verified against its own name, and a download must hash to
 * the requested name, before anything is uploaded or stored.
 */
public final class OverlayIcons {
    /**
     * Caps a whole icon file in bytes; it is checked on the announced transfer length and again on
     * the assembled bytes.
     */
    public static final int MAX_ICON_BYTES = 32768;
    public static final int MAX_ICON_SIZE = 64;
    /**
     * 16 MiB, that is 16,777,216 bytes of cached PNG files.
     */
    public static final long CACHE_BUDGET_BYTES = 16L * 1024 * 1024;
    /**
     * Matches 64 lowercase hex digits, the form sha256 produces, so only digest-shaped names are
     * accepted or used as file names.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    /** Hash to registered texture. */
    private static final Map<String, ResourceLocation> loaded = new HashMap<>();
    /**
     * Holds hashes whose cache read, download or decode is under way; every outcome removes the
     * hash, so a later manifest can retry it.
     */
    private static final Set<String> pending = new HashSet<>();
    /** In-flight transfers by hash. */
    private static final Map<String, Assembly> assemblies = new HashMap<>();
    /** Requested hashes and their request times. */
    private static final Map<String, Long> requested = new HashMap<>();
    /**
     * Caps registered textures and concurrent assemblies; REQUEST_TIMEOUT is how long, in
     * milliseconds, a request blocks asking again.
     */
    private static final int MAX_LOADED = 4096;
    private static final int MAX_ASSEMBLIES = 64;
    private static final long REQUEST_TIMEOUT = 30_000L;

    private OverlayIcons() {
    }

    public static boolean isValidHash(String hash) {
        return HASH.matcher(hash).matches();
    }

    public static ResourceLocation get(String hash) {
        return loaded.get(hash);
    }

    /** Loads the listed icons from the cache or requests them from the server. */
    static void manifest(List<String> hashes) {
        List<String> missing = new ArrayList<>();
        for (String hash : hashes) {
            // A pending hash is skipped only while its recorded request time is under 30 s old;
            // after that it is tried again.
            if (!isValidHash(hash) || loaded.containsKey(hash) || (pending.contains(hash) && System.currentTimeMillis() - requested.getOrDefault(hash, 0L) < REQUEST_TIMEOUT)) {
                continue;
            }
            // Once 4096 textures are registered, the rest of this list is not processed at all.
            if (loaded.size() >= MAX_LOADED) {
                break;
            }
            File file = cacheFile(hash);
            pending.add(hash);
            if (file.isFile()) {
                ThreadManager.executorService.execute(() -> {
                    try {
                        byte[] bytes = Files.readAllBytes(file.toPath());
                        // Refresh the mtime so the cache eviction keeps recently used icons.
                        file.setLastModified(System.currentTimeMillis());
                        decodeAndUpload(hash, bytes, false);
                    } catch (IOException e) {
                        // A failed read falls back to the server, done on the client thread. The
                        // request time is recorded because data only accepts chunks for requested
                        // hashes.
                        Minecraft.getInstance().execute(() -> {
                            pending.remove(hash);
                            requested.put(hash, System.currentTimeMillis());
                            requestIcons(List.of(hash));
                        });
                    }
                });
            } else {
                missing.add(hash);
                // Recording the time lets data accept the reply and starts the 30 s window.
                requested.put(hash, System.currentTimeMillis());
            }
        }
        // Sent once after the loop so missing icons share as few packets as possible; an empty
        // list sends nothing.
        requestIcons(missing);
    }

    /**
     * Asks the server for the given icons, at most 256 hashes per packet.
     */
    private static void requestIcons(List<String> hashes) {
        // Splits the list into packets of up to 256 hashes, so 600 hashes become packets of 256,
        // 256 and 88. Each body is the byte 1, a VarInt count, then each hash as a UTF string.
        for (int from = 0; from < hashes.size(); from += 256) {
            List<String> part = hashes.subList(from, Math.min(hashes.size(), from + 256));
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeByte(1);
            buf.writeVarInt(part.size());
            for (String hash : part) {
                buf.writeUtf(hash);
            }
            // The buffer is copied into a plain array for the loader's packet bridge; with no
            // bridge, the request is dropped.
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            if (MultiLoaderManager.getPacketBridge() != null) {
                MultiLoaderManager.getPacketBridge().sendIconRequest(data);
            }
        }
    }

    /** Assembles a chunked transfer and, once complete, decodes it. */
    static void data(String hash, int totalLength, int offset, byte[] chunk) {
        // Chunks for unrequested or already loaded hashes are ignored. Completion removes the hash
        // from requested, so late chunks of a finished transfer are dropped too.
        if (!isValidHash(hash) || loaded.containsKey(hash) || !requested.containsKey(hash)) {
            return;
        }
        if (totalLength <= 0 || totalLength > MAX_ICON_BYTES) {
            return;
        }
        // Written as a subtraction so offset + chunk.length cannot overflow. With totalLength 1000
        // and a 200-byte chunk, offset 800 fits and 801 does not; a misplaced chunk discards the
        // whole partial transfer.
        if (offset < 0 || offset > totalLength - chunk.length) {
            assemblies.remove(hash);
            return;
        }
        Assembly assembly = assemblies.get(hash);
        // A changed totalLength replaces the buffer with a fresh one; no new buffer is made while
        // 64 transfers are in flight.
        if (assembly == null || assembly.data.length != totalLength) {
            if (assemblies.size() >= MAX_ASSEMBLIES) {
                return;
            }
            assembly = new Assembly(new byte[totalLength]);
            assemblies.put(hash, assembly);
        }
        System.arraycopy(chunk, 0, assembly.data, offset, chunk.length);
        // Counts bytes copied, not distinct ranges, so the hash check in decodeAndUpload decides
        // whether the buffer really is the icon.
        assembly.received += chunk.length;
        if (assembly.received >= totalLength) {
            assemblies.remove(hash);
            requested.remove(hash);
            byte[] bytes = assembly.data;
            pending.add(hash);
            // Hashing and decoding run off the client thread; store is true so a verified download
            // is written to the cache.
            ThreadManager.executorService.execute(() -> decodeAndUpload(hash, bytes, true));
        }
    }

    /**
     * Runs on the worker executor. Each rejection logs and posts the pending removal to the client
     * thread, as with the final registration.
     */
    private static void decodeAndUpload(String hash, byte[] bytes, boolean store) {
        // Both cache files and downloads must hash to exactly the requested name.
        if (!hash.equals(sha256(bytes)) || bytes.length > MAX_ICON_BYTES) {
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": hash mismatch or too large");
            if (!store) {
                // A bad cache file is removed and the icon is asked of the server again.
                cacheFile(hash).delete();
                Minecraft.getInstance().execute(() -> {
                    pending.remove(hash);
                    requested.put(hash, System.currentTimeMillis());
                    requestIcons(List.of(hash));
                });
                return;
            }
            Minecraft.getInstance().execute(() -> pending.remove(hash));
            return;
        }
        // Read only the IHDR header for the size cap - peeking lets us reject a
        // bomb without decoding it into a fully-inflated NativeImage (which would
        // allocate width*height*4 bytes even if we closed it right after).
        if (!pngSizeOk(bytes)) {
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": not a PNG of at most " + MAX_ICON_SIZE + "x" + MAX_ICON_SIZE);
            Minecraft.getInstance().execute(() -> pending.remove(hash));
            return;
        }
        NativeImage image;
        try {
            image = NativeImage.read(bytes);
        } catch (IOException | RuntimeException e) {
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": not a PNG");
            Minecraft.getInstance().execute(() -> pending.remove(hash));
            return;
        }
        // The decoded image's size is checked again after the header peek.
        if (image.getWidth() > MAX_ICON_SIZE || image.getHeight() > MAX_ICON_SIZE) {
            image.close();
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": larger than " + MAX_ICON_SIZE + "x" + MAX_ICON_SIZE);
            Minecraft.getInstance().execute(() -> pending.remove(hash));
            return;
        }
        // Only downloads are stored; a cache hit already has its file, and manifest refreshed its
        // mtime.
        if (store) {
            store(hash, bytes);
        }
        // Texture creation and registration happen on the client thread, and the image is handed
        // to the texture rather than closed here.
        Minecraft.getInstance().execute(() -> {
            pending.remove(hash);
            // Each hash gets its own texture at voxelmap:overlay_icons/<hash>, and get returns
            // that location.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("voxelmap", "overlay_icons/" + hash);
            ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap server icon", image);
            texture.setSampler(RenderUtils.getSampler(true, false));
            Minecraft.getInstance().getTextureManager().register(id, texture);
            loaded.put(hash, id);
        });
    }

    /** Writes an icon to the cache and keeps the cache inside its budget. */
    private static synchronized void store(String hash, byte[] bytes) {
        // store is synchronized because concurrent decode tasks can call it, and the write must
        // not interleave with the eviction pass.
        File dir = cacheDir();
        try {
            Files.createDirectories(dir.toPath());
            Files.write(cacheFile(hash).toPath(), bytes);
        } catch (IOException e) {
            VoxelConstants.getLogger().warn("Could not cache server icon " + hash, e);
            return;
        }
        // Only .png files count toward the budget; listFiles returns null if the directory cannot
        // be listed.
        File[] files = dir.listFiles((directory, name) -> name.endsWith(".png"));
        if (files == null) {
            return;
        }
        long total = Arrays.stream(files).mapToLong(File::length).sum();
        // Sorts oldest mtime first, so the file just written is evicted last. For example, at 16.5
        // MiB a 300 KiB oldest file is deleted, leaving about 16.2 MiB, and deletion continues
        // until at most 16 MiB remains.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= CACHE_BUDGET_BYTES) {
                break;
            }
            total -= file.length();
            file.delete();
        }
    }

    private static File cacheDir() {
        // The path is resolved under the game directory on every call.
        return new File(Minecraft.getInstance().gameDirectory, "voxelmap/cache/icons");
    }

    private static File cacheFile(String hash) {
        return new File(cacheDir(), hash + ".png");
    }

    static String sha256(byte[] bytes) {
        try {
            // HexFormat.of() writes lowercase digits, so the result always matches HASH.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets in-flight downloads. */
    static void clearTransfers() {
        // Registered textures stay in loaded; only in-flight state is dropped, so unfinished
        // transfers must be requested again.
        assemblies.clear();
        requested.clear();
        pending.clear();
    }

    /** Verifies the bytes are a PNG whose IHDR says at most 64x64, without decoding. */
    private static boolean pngSizeOk(byte[] bytes) {
        // 8-byte signature, then the first chunk: 4-byte length, the literal "IHDR",
        // then big-endian width (bytes 16-19) and height (bytes 20-23).
        if (bytes.length < 24 || (bytes[0] & 0xFF) != 0x89 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G'
                || bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R') {
            return false;
        }
        // The top byte is masked as a long so a set high bit stays positive rather than becoming a
        // negative int. Bytes 00 00 00 40 give 64 and pass; 00 00 00 41 give 65 and fail, as does
        // 0.
        long width = (bytes[16] & 0xFFL) << 24 | (bytes[17] & 0xFF) << 16 | (bytes[18] & 0xFF) << 8 | (bytes[19] & 0xFF);
        long height = (bytes[20] & 0xFFL) << 24 | (bytes[21] & 0xFF) << 16 | (bytes[22] & 0xFF) << 8 | (bytes[23] & 0xFF);
        return width > 0 && height > 0 && width <= MAX_ICON_SIZE && height <= MAX_ICON_SIZE;
    }

    /**
     * An Assembly is a partial download: a buffer sized to the announced total and a running count
     * of bytes copied into it.
     */
    private static final class Assembly {
        private final byte[] data;
        private int received;

        private Assembly(byte[] data) {
            this.data = data;
        }
    }

}
