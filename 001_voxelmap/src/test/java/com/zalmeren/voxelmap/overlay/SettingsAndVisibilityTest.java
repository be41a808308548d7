/*
 * Sends settings, world id and overlay payloads from example files to a launcher-started game and
 * checks their effect on the VoxelMap instance. Settings payloads switch radar and 3D map
 * permissions, and a new connection lifts every denial. Category visibility is stored per world in
 * config/voxelmap-overlay-categories.properties under keys of the form world|category. A
 * properties file that is not valid UTF-8 must be left byte for byte as it was.
 */
package com.zalmeren.voxelmap.overlay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.VoxelMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import launcher.Game;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsAndVisibilityTest {
    @TempDir
    File gameDir;

    /**
     * Resolved against the working directory, so the tests expect an examples folder beside the
     * one they run in.
     */
    private static byte[] example(String name) throws Exception {
        return Files.readAllBytes(Path.of("..", "examples", name));
    }

    @Test
    void serverSettingsAndWorldIdAreApplied() throws Exception {
        Game game = Game.start(this.gameDir);
        VoxelMap map = VoxelConstants.getVoxelMapInstance();
        game.deliver(Identifier.parse("voxelmap:settings"), example("settings.bin"));
        game.deliver(Identifier.parse("voxelmap:world_id"), example("world_a.bin"));

        // settings.bin denies the radar.
        assertFalse(map.getRadarOptions().radarAllowed);
        // Keys the payload leaves out keep their values.
        assertTrue(map.getRadarOptions().radarPlayersAllowed);
        assertTrue(map.getMapOptions().map3dAllowed);
        // The world id payload names the world world-a, which the waypoint manager takes as its
        // current world.
        assertEquals("world-a", map.getWaypointManager().getCurrentWorldName());

        // Text that is not a JSON object changes nothing.
        game.deliver(Identifier.parse("voxelmap:settings"), new byte[] {4, 't', 'r', 'u', 'e'});
        // radarAllowed is still false: the rejected payload neither applied nor reset the earlier
        // settings.
        assertFalse(map.getRadarOptions().radarAllowed);
    }

    @Test
    void aNewServerAllowsWhatTheLastOneDeniedUntilItSpeaks() throws Exception {
        Game game = Game.start(this.gameDir);
        VoxelMap map = VoxelConstants.getVoxelMapInstance();
        String noPlayers = "{\"radarPlayersAllowed\":false}";
        // Built inline from one char holding the text's length, 29, followed by the JSON; a single
        // char can carry the prefix only while the text stays under 128 characters.
        game.deliver(Identifier.parse("voxelmap:settings"), ((char) noPlayers.length() + noPlayers).getBytes(StandardCharsets.US_ASCII));
        game.deliver(Identifier.parse("voxelmap:settings"), example("no3d.bin"));
        // Each of these payloads may deny something, and the join below must undo every denial.
        game.deliver(Identifier.parse("voxelmap:settings"), example("settings.bin"));

        game.joinWorld("other");
        // A new connection, not a dimension change: the last server's denials are gone.
        assertTrue(map.getRadarOptions().radarAllowed);
        assertTrue(map.getRadarOptions().radarPlayersAllowed);
        assertTrue(map.getMapOptions().map3dAllowed);
        game.deliver(Identifier.parse("voxelmap:settings"), example("settings.bin"));
        // The denial comes back only once the new server sends its own settings.
        assertFalse(map.getRadarOptions().radarAllowed);
    }

    @Test
    void categoryVisibilityIsKeptPerWorld() throws Exception {
        Game game = Game.start(this.gameDir);
        game.deliver(Identifier.parse("voxelmap:overlay"), example("overlay.bin"));
        game.deliver(Identifier.parse("voxelmap:world_id"), example("world_a.bin"));
        OverlayManager.setVisible("towns", false);
        // An id the server never defined shares the uncategorized override.
        OverlayManager.setVisible(OverlayManager.UNCATEGORIZED, false);

        Properties saved = new Properties();
        saved.load(Files.newBufferedReader(this.gameDir.toPath().resolve("config/voxelmap-overlay-categories.properties")));
        // The key joins the world name and the category id with a bar.
        assertEquals("false", saved.getProperty("world-a|towns"));
        // never-defined has no entry of its own, so it takes the hidden uncategorized override.
        assertFalse(OverlayManager.isVisible("never-defined"));

        game.deliver(Identifier.parse("voxelmap:world_id"), example("world_b.bin"));
        // world-b has no saved entries, so every category is visible again.
        assertTrue(OverlayManager.isVisible("towns"));
        assertTrue(OverlayManager.isVisible("claims"));
        game.deliver(Identifier.parse("voxelmap:world_id"), example("world_a.bin"));
        // Returning to world-a restores its saved hidden towns, while claims stays visible.
        assertFalse(OverlayManager.isVisible("towns"));
        assertTrue(OverlayManager.isVisible("claims"));
    }

    @Test
    void aSettingsFileThatCannotBeReadIsNotOverwritten() throws Exception {
        Game game = Game.start(this.gameDir);
        game.deliver(Identifier.parse("voxelmap:world_id"), example("world_a.bin"));
        // Saved by an editor in Latin-1, so it is not UTF-8.
        Path file = this.gameDir.toPath().resolve("config/voxelmap-overlay-categories.properties");
        // é becomes the single byte E9 in Latin-1, which cannot stand alone in UTF-8, so the file
        // does not read as UTF-8.
        byte[] latin1 = "caf\u00e9|towns=false\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.createDirectories(file.getParent());
        Files.write(file, latin1);
        // A visibility change is saved to this same file, as the earlier test reads back; the
        // assert below demands the unreadable file survive unchanged.
        OverlayManager.setVisible("towns", false);

        assertArrayEquals(latin1, Files.readAllBytes(file));
    }
}
