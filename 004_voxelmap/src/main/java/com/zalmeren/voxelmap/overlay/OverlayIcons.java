/*
 * Fetches, verifies, caches and registers small PNG icons that the server names by SHA-256 hash.
 * manifest loads icons already on disk on a background executor and asks the server for the rest
 * in batched packets. data reassembles the server's chunked replies, and decodeAndUpload checks
 * hash, size and dimensions, optionally writes the disk cache and registers a texture, after which
 * get returns its ResourceLocation. Background tasks hand their changes to pending and loaded back
 * through Minecraft.execute.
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

public final class OverlayIcons {
    /**
     * Checked against the announced length in data and again against the actual byte count in
     * decodeAndUpload.
     */
    public static final int MAX_ICON_BYTES = 32768;
    public static final int MAX_ICON_SIZE = 64;
    /**
     * 16 MiB budget for the on-disk icon cache, enforced after each write in store.
     */
    public static final long CACHE_BUDGET_BYTES = 16777216L;
    /**
     * Exactly 64 lower-case hex digits, the shape sha256 produces, so hashes used in file names
     * and packets have a fixed form.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    /**
     * loaded maps a hash to its registered texture; pending marks hashes being read, fetched or
     * decoded; assemblies holds partial transfers; requested keeps each request time and gates
     * which replies data accepts.
     */
    private static final Map<String, ResourceLocation> loaded = new HashMap<String, ResourceLocation>();
    private static final Set<String> pending = new HashSet<String>();
    private static final Map<String, Assembly> assemblies = new HashMap<String, Assembly>();
    private static final Map<String, Long> requested = new HashMap<String, Long>();
    private static final int MAX_LOADED = 4096;
    private static final int MAX_ASSEMBLIES = 64;
    private static final long REQUEST_TIMEOUT = 30000L;

    private OverlayIcons() {
    }

    public static boolean isValidHash(String hash) {
        return HASH.matcher(hash).matches();
    }

    public static ResourceLocation get(String hash) {
        return loaded.get(hash);
    }

    static void manifest(List<String> hashes) {
        List<String> missing = new ArrayList<String>();
        for (String hash : hashes) {
            // Skips malformed, already loaded, or pending hashes requested less than 30000 ms ago,
            // so an unanswered request is retried after that.
            if (!OverlayIcons.isValidHash(hash) || loaded.containsKey(hash) || pending.contains(hash) && System.currentTimeMillis() - requested.getOrDefault(hash, 0L) < REQUEST_TIMEOUT) continue;
            // No further icons are scheduled once 4096 are registered.
            if (loaded.size() >= MAX_LOADED) break;
            File file = OverlayIcons.cacheFile(hash);
            pending.add(hash);
            // Cached files are read on the executor; touching lastModified marks them recently
            // used for eviction in store, and a failed read or content not matching its hash falls
            // back to a server request on the client thread.
            if (file.isFile()) {
                ThreadManager.executorService.execute(() -> {
                    try {
                        byte[] bytes = Files.readAllBytes(file.toPath());
                        if (!hash.equals(OverlayIcons.sha256(bytes))) {
                            file.delete();
                            Minecraft.m_91087_().execute(() -> {
                                requested.put(hash, System.currentTimeMillis());
                                OverlayIcons.requestIcons(List.of(hash));
                            });
                            return;
                        }
                        file.setLastModified(System.currentTimeMillis());
                        OverlayIcons.decodeAndUpload(hash, bytes, false);
                    }
                    catch (IOException e) {
                        Minecraft.m_91087_().execute(() -> {
                            pending.remove(hash);
                            OverlayIcons.requestIcons(List.of(hash));
                        });
                    }
                });
                continue;
            }
            missing.add(hash);
            // The request time starts the retry timeout and lets data accept replies for this
            // hash.
            requested.put(hash, System.currentTimeMillis());
        }
        OverlayIcons.requestIcons(missing);
    }

    private static void requestIcons(List<String> missing) {
        // At most 256 hashes per packet: 600 missing hashes make packets of 256, 256 and 88, and
        // an empty list sends nothing.
        for (int start = 0; start < missing.size(); start += 256) {
            List<String> part = missing.subList(start, Math.min(missing.size(), start + 256));
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // The payload is a leading byte 1, the count via m_130130_, then each hash via
            // m_130070_, copied into a plain array for the packet bridge.
            buf.writeByte(1);
            buf.m_130130_(part.size());
            for (String hash : part) {
                buf.m_130070_(hash);
            }
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            // Without a packet bridge the request is dropped and the hash stays pending until the
            // timeout lets manifest retry it.
            if (MultiLoaderManager.getPacketBridge() != null) {
                MultiLoaderManager.getPacketBridge().sendIconRequest(data);
            }
        }
    }

    static void data(String hash, int totalLength, int offset, byte[] chunk) {
        // Chunks are ignored for malformed, already loaded or unrequested hashes and for announced
        // lengths outside 1..32768.
        if (!OverlayIcons.isValidHash(hash) || loaded.containsKey(hash) || !requested.containsKey(hash) || totalLength <= 0 || totalLength > MAX_ICON_BYTES) {
            return;
        }
        // A negative offset or a chunk running past totalLength discards the whole partial
        // transfer; totalLength 1000 with a 300-byte chunk admits offsets 0..700.
        if (offset < 0 || offset > totalLength - chunk.length) {
            assemblies.remove(hash);
            return;
        }
        Assembly assembly = assemblies.get(hash);
        // A new buffer replaces the old one when the announced length changes; once 64 transfers
        // are open, new ones are ignored.
        if (assembly == null || assembly.data.length != totalLength) {
            if (assemblies.size() >= MAX_ASSEMBLIES) {
                return;
            }
            assembly = new Assembly(new byte[totalLength]);
            assemblies.put(hash, assembly);
        }
        System.arraycopy(chunk, 0, assembly.data, offset, chunk.length);
        // Every chunk's length is added, and the transfer completes once the sum reaches
        // totalLength.
        assembly.received += chunk.length;
        if (assembly.received >= totalLength) {
            assemblies.remove(hash);
            // With the request entry gone, later chunks for this hash are ignored; pending stays
            // set until decodeAndUpload finishes.
            requested.remove(hash);
            byte[] bytes = assembly.data;
            pending.add(hash);
            ThreadManager.executorService.execute(() -> OverlayIcons.decodeAndUpload(hash, bytes, true));
        }
    }

    private static void decodeAndUpload(String hash, byte[] bytes, boolean store) {
        // The bytes must hash to the very name they were requested under, so a wrong payload is
        // rejected before decoding; every rejection clears pending on the client thread so a later
        // manifest can try again.
        if (!hash.equals(OverlayIcons.sha256(bytes)) || bytes.length > MAX_ICON_BYTES) {
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": hash mismatch or too large");
            Minecraft.m_91087_().execute(() -> pending.remove(hash));
            return;
        }
        // The header check rejects non-PNG data and oversized dimensions before the full decode.
        if (!OverlayIcons.pngSizeOk(bytes)) {
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": not a PNG of at most 64x64");
            Minecraft.m_91087_().execute(() -> pending.remove(hash));
            return;
        }
        NativeImage image;
        try {
            image = NativeImage.m_271751_(bytes);
        }
        catch (IOException | RuntimeException e) {
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": not a PNG");
            Minecraft.m_91087_().execute(() -> pending.remove(hash));
            return;
        }
        // The decoded image's m_84982_ and m_85084_ are also held to 64, and a rejected image is
        // closed.
        if (image.m_84982_() > MAX_ICON_SIZE || image.m_85084_() > MAX_ICON_SIZE) {
            image.close();
            VoxelConstants.getLogger().warn("Rejected server icon " + hash + ": larger than 64x64");
            Minecraft.m_91087_().execute(() -> pending.remove(hash));
            return;
        }
        // Only server-delivered bytes are written; cache reads pass false.
        if (store) {
            OverlayIcons.store(hash, bytes);
        }
        // loaded is filled only after m_118495_ receives the texture, so get returns null until
        // this task runs on the client thread.
        Minecraft.m_91087_().execute(() -> {
            pending.remove(hash);
            ResourceLocation id = new ResourceLocation("voxelmap", "overlay_icons/" + hash);
            ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap server icon", image);
            texture.setSampler(RenderUtils.getSampler(true, false));
            Minecraft.m_91087_().m_91097_().m_118495_(id, texture);
            loaded.put(hash, id);
        });
    }

    /**
     * synchronized so concurrent executor tasks do not write and evict at the same time.
     */
    private static synchronized void store(String hash, byte[] bytes) {
        File dir = OverlayIcons.cacheDir();
        try {
            Files.createDirectories(dir.toPath());
            Files.write(OverlayIcons.cacheFile(hash).toPath(), bytes);
        }
        catch (IOException e) {
            VoxelConstants.getLogger().warn("Could not cache server icon " + hash, e);
            return;
        }
        File[] files = dir.listFiles((d, name) -> name.endsWith(".png"));
        // listFiles returns null on an I/O error or a non-directory, and eviction is then skipped.
        if (files == null) {
            return;
        }
        // Evict the least recently used icons until the cache fits the budget
        long total = Arrays.stream(files).mapToLong(File::length).sum();
        // Oldest lastModified goes first; a cache read in manifest refreshes that time.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= 16777216L) break;
            total -= file.length();
            file.delete();
        }
    }

    private static File cacheDir() {
        return new File(Minecraft.m_91087_().f_91069_, "voxelmap/cache/icons");
    }

    private static File cacheFile(String hash) {
        // Each file is named by its content hash.
        return new File(OverlayIcons.cacheDir(), hash + ".png");
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        }
        catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registered textures in loaded are kept, and decode tasks already queued can still register
     * their icons.
     */
    static void clearTransfers() {
        assemblies.clear();
        requested.clear();
        pending.clear();
    }

    private static boolean pngSizeOk(byte[] bytes) {
        // PNG signature followed by an IHDR chunk holding width and height
        if (bytes.length < 24 || (bytes[0] & 0xFF) != 137 || bytes[1] != 80 || bytes[2] != 78 || bytes[3] != 71 || bytes[12] != 73 || bytes[13] != 72 || bytes[14] != 68 || bytes[15] != 82) {
            return false;
        }
        // Width is read big-endian from bytes 16 to 19 and height from 20 to 23: 0,0,0,64 gives 64
        // and passes, while 0,0,1,0 gives 256 and fails; zero also fails.
        long width = (long)(bytes[16] & 0xFF) << 24 | (long)((bytes[17] & 0xFF) << 16) | (long)((bytes[18] & 0xFF) << 8) | (long)(bytes[19] & 0xFF);
        long height = (long)(bytes[20] & 0xFF) << 24 | (long)((bytes[21] & 0xFF) << 16) | (long)((bytes[22] & 0xFF) << 8) | (long)(bytes[23] & 0xFF);
        return width > 0L && height > 0L && width <= 64L && height <= 64L;
    }

    /**
     * A buffer sized to the announced length plus the count of bytes received so far.
     */
    private static final class Assembly {
        private final byte[] data;
        private int received;

        private Assembly(byte[] data) {
            this.data = data;
        }
    }
}
