package com.zalmeren.voxelmap.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import launcher.Game;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayPayloadTest {
    private static final Identifier OVERLAY = Identifier.parse("voxelmap:overlay");
    private static final String ICON = "0706accbb367aa2d82cdffbb7072594d0839c433b6628649c7811951749043a9";

    @TempDir
    File gameDir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        this.game = Game.start(this.gameDir);
        OverlayManager.clear();
        // The world id packet sent on joining.
        this.game.sentPackets();
    }

    private static byte[] example(String name) throws Exception {
        return Files.readAllBytes(Path.of("..", "examples", name));
    }

    private static FriendlyByteBuf buf() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    private static byte[] bytes(FriendlyByteBuf buf) {
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    /** Runs the client thread's tasks until the condition holds or two seconds pass. */
    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            this.game.minecraft.runAllTasks();
        }
    }

    @Test
    void overlayPayloadIsAppliedAndMalformedOneChangesNothing() throws Exception {
        this.game.deliver(OVERLAY, example("overlay.bin"));

        assertEquals(3, OverlayManager.regions().size());
        assertEquals(2, OverlayManager.markers().size());
        // Two categories, and the lake has none, so the uncategorized bucket follows them.
        assertEquals(List.of("towns", "claims", OverlayManager.UNCATEGORIZED),
                OverlayManager.visibleCategoryList().stream().map(OverlayCategory::id).toList());
        assertEquals(1, LivePlayers.current(System.currentTimeMillis()).size());
        // The manifest's icon isn't cached, so it is asked for through the PacketBridge.
        List<ClientPacketListener.SentPacket> sent = this.game.sentPackets();
        assertEquals(1, sent.size());
        assertEquals(Identifier.parse("voxelmap:icons"), sent.get(0).id());
        FriendlyByteBuf request = new FriendlyByteBuf(Unpooled.wrappedBuffer(sent.get(0).data()));
        assertEquals(1, request.readByte());
        assertEquals(1, request.readVarInt());
        assertEquals(ICON, request.readUtf());

        // A clear op followed by an unknown op: the whole payload is dropped, the clear too.
        this.game.deliver(OVERLAY, new byte[] {1, 2, 0, 99});
        this.game.deliver(OVERLAY, example("truncated.bin"));
        assertEquals(3, OverlayManager.regions().size());
        assertEquals(2, OverlayManager.markers().size());

        this.game.deliver(OVERLAY, example("clear.bin"));
        assertTrue(OverlayManager.isEmpty());
    }

    @Test
    void iconChunksBecomeACachedRegisteredTexture() throws Exception {
        // A cache file cut short is not the icon: it is asked for again.
        File cached = new File(this.gameDir, "voxelmap/cache/icons/" + ICON + ".png");
        Files.createDirectories(cached.getParentFile().toPath());
        Files.write(cached.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        this.game.deliver(OVERLAY, example("overlay.bin"));
        await(() -> !this.game.sentPackets().isEmpty());
        this.game.deliver(OVERLAY, example("icon.bin"));
        await(() -> OverlayIcons.get(ICON) != null);

        Identifier id = OverlayIcons.get(ICON);
        assertEquals(Identifier.parse("voxelmap:overlay_icons/" + ICON), id);
        assertNotNull(this.game.minecraft.getTextureManager().getTexture(id));
        assertTrue(cached.length() > 4);
    }

    @Test
    void iconTransfersThatWereNotAskedForOrDoNotMatchTheirHashAreDropped() throws Exception {
        String bogus = "ab".repeat(32);
        // Not in a manifest, so never requested: its chunk is ignored.
        OverlayIcons.data(bogus, 4, 0, new byte[] {1, 2, 3, 4});
        await(() -> false); // lets the workers finish
        assertFalse(new File(this.gameDir, "voxelmap/cache/icons").exists());
        // Requested, but the bytes do not hash to the name: rejected, nothing registered or cached.
        OverlayIcons.manifest(List.of(bogus, "NOT-A-HASH"));
        assertEquals(1, this.game.sentPackets().size());
        OverlayIcons.data(bogus, 4, 0, new byte[] {1, 2, 3, 4});
        await(() -> false); // lets the workers finish
        assertNull(OverlayIcons.get(bogus));
        assertFalse(new File(this.gameDir, "voxelmap/cache/icons/" + bogus + ".png").exists());
    }

    @Test
    void decoderRejectsOutOfRangeValues() {
        List<Consumer<FriendlyByteBuf>> bad = List.of(
                b -> b.writeByte(2).writeVarInt(0),                                  // unknown version
                b -> b.writeByte(1).writeVarInt(100_001),                            // op count over the cap
                b -> b.writeByte(1).writeVarInt(-1),                                 // negative op count
                b -> b.writeByte(1).writeVarInt(1).writeVarInt(11),                  // unknown op
                b -> b.writeByte(1).writeVarInt(1).writeVarInt(2).writeUtf(""),      // empty id
                b -> b.writeByte(1).writeVarInt(1).writeVarInt(2).writeUtf("x".repeat(129)), // id too long
                b -> region(b, 3).writeVarInt(0),                                     // unknown shape
                b -> region(b, 1).writeVarInt(2),                                     // polygon of two points
                b -> region(b, 2).writeInt(0).writeInt(0).writeInt(30_000_001),      // circle radius over the cap
                b -> b.writeByte(1).writeVarInt(1).writeVarInt(7).writeVarInt(65537), // manifest over the cap
                b -> b.writeByte(1).writeVarInt(1).writeVarInt(8).writeUtf(ICON).writeVarInt(1).writeVarInt(0)
                        .writeByteArray(new byte[32769]),                            // icon chunk over 32 KiB
                b -> b.writeByte(1).writeVarInt(1).writeVarInt(9).writeUtf("not-a-uuid"));
        for (Consumer<FriendlyByteBuf> payload : bad) {
            FriendlyByteBuf buf = buf();
            payload.accept(buf);
            assertThrows(RuntimeException.class, () -> OverlayManager.decode(buf));
        }
    }

    private static FriendlyByteBuf region(FriendlyByteBuf b, int shape) {
        return b.writeByte(1).writeVarInt(1).writeVarInt(3).writeUtf("r").writeUtf("").writeUtf("").writeUtf("")
                .writeInt(0).writeInt(0).writeByte(shape);
    }

    @Test
    void livePlayerTtlIsClampedAndLaterOpsForAnIdWin() {
        FriendlyByteBuf buf = buf().writeByte(1).writeVarInt(3);
        buf.writeVarInt(9).writeUtf("6f1c2d3e-0000-4000-8000-00000000abcd").writeUtf("Alex")
                .writeInt(1).writeInt(2).writeInt(3).writeVarInt(-5);
        buf.writeVarInt(5).writeUtf("m").writeUtf("").writeUtf("old").writeUtf("").writeInt(0).writeInt(0).writeInt(0)
                .writeUtf("").writeInt(0);
        buf.writeVarInt(5).writeUtf("m").writeUtf("").writeUtf("new").writeUtf("").writeInt(0).writeInt(0).writeInt(0)
                .writeUtf("").writeInt(0);
        this.game.deliver(OVERLAY, bytes(buf));
        // A ttl of -5 becomes 0, so the player has already expired.
        assertTrue(LivePlayers.current(System.currentTimeMillis() + 1).isEmpty());
        assertEquals("new", OverlayManager.markers().iterator().next().label());
    }
}
