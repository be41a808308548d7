/*
 * Starts the game two ways and checks that the mod came up. The first calls Game.start directly
 * and checks the entry class, the shared VoxelMap instance, the NeoForge packet bridge and the
 * four payload channels, then checks that an icon request goes out on the icons channel. The
 * second boots the mixin class loader and drives Game through reflection, so the classes it
 * touches are that loader's.
 */
package com.zalmeren.voxelmap.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.multiloader.MultiLoaderManager;

import java.io.File;
import java.util.Map;

import launcher.Game;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    @TempDir
    File gameDir;

    @Test
    void launcherFindsTheEntryAndTheModRegistersItsPayloads() throws Exception {
        Game game = Game.start(this.gameDir);

        assertEquals(VoxelMapNeoForge.class, game.mod.getClass());
        assertNotNull(VoxelConstants.getVoxelMapInstance());
        assertTrue(MultiLoaderManager.getPacketBridge() instanceof NeoForgePacketBridge);
        Map<Identifier, NetworkRegistry.Entry> entries = NetworkRegistry.entries();
        // One server-bound channel, icons, plus the three client-bound ones checked below, each of
        // which must carry a client handler.
        assertEquals(4, entries.size());
        NetworkRegistry.Entry icons = entries.get(Identifier.parse("voxelmap:icons"));
        assertEquals(NetworkRegistry.Flow.TO_SERVER, icons.flow);
        assertTrue(icons.optional);
        for (String clientBound : new String[] {"voxelmap:settings", "voxelmap:world_id", "voxelmap:overlay"}) {
            assertNotNull(entries.get(Identifier.parse(clientBound)).clientHandler, clientBound);
        }

        // The world id packet sent on joining.
        game.sentPackets();
        // The drain just above empties the list, so the single packet read next must be this
        // request.
        MultiLoaderManager.getPacketBridge().sendIconRequest(new byte[] {1, 2, 3});
        var sent = game.sentPackets();
        assertEquals(1, sent.size());
        assertEquals(Identifier.parse("voxelmap:icons"), sent.get(0).id());
    }

    @Test
    void launcherStartsTheModBehindItsMixinLoader() throws Exception {
        ClassLoader loader = launcher.boot.Main.boot();
        Class<?> game = Class.forName("launcher.Game", true, loader);
        // Game is resolved and called through the boot loader by reflection, so it runs from that
        // loader rather than from the test's classpath.
        Object started = game.getMethod("start", File.class).invoke(null, this.gameDir);

        Object mod = game.getField("mod").get(started);
        // Compared by name, since the assert below expects the mod's class to come from the boot
        // loader rather than the test's.
        assertEquals(VoxelMapNeoForge.class.getName(), mod.getClass().getName());
        // The mod's classes come from the mixin loader, not the test's own copies.
        assertEquals(loader, mod.getClass().getClassLoader());
        Class<?> registry = Class.forName(NetworkRegistry.class.getName(), true, loader);
        // The registry is also taken from the boot loader, so the count is of what the
        // loader-started mod registered.
        assertEquals(4, ((Map<?, ?>) registry.getMethod("entries").invoke(null)).size());
    }
}
