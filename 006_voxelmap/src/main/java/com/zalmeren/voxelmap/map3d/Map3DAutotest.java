/*
 * Runs scripted world-map test sessions from the game's tick and frame callbacks, saving
 * screenshots plus CSV or log files under a configured output folder. Settings come from system
 * properties, overlaid by an optional properties file, and the mode property picks one of four
 * flows: UI, zoom, scenario or the default 3D run. tick waits until a world is loaded and no
 * screen is open, then sets up the chosen mode once; UI and scenario then advance on later ticks,
 * while zoom and the 3D run advance from frame2d and frame. All progress lives in static fields
 * with no locking, and every flow ends by stopping the client.
 */
package com.zalmeren.voxelmap.map3d;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.gui.overridden.EnumOptionsMinimap;
import com.zalmeren.voxelmap.persistent.GuiPersistentMap;
import com.zalmeren.voxelmap.persistent.PersistentMapSettingsManager;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.input.KeyEvent;

/** Automated capture runs for the world map, configured through the {@code voxelmap.autotest} properties. */
public final class Map3DAutotest {
    private Map3DAutotest() {
    }

    /**
     * system properties, overridden by {@code voxelmap/autotest.properties} when that file exists
     */
    private static final Properties CONFIG = load();

    /**
     * System properties are copied first and the file is loaded on top, so a key in the file
     * replaces a system property of the same name. The path is relative to the working directory,
     * and a read failure becomes an IllegalStateException that fails class initialization.
     */
    private static Properties load() {
        Properties p = new Properties();
        p.putAll(System.getProperties());
        java.io.File file = new java.io.File("voxelmap/autotest.properties");
        if (file.isFile()) {
            try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(file.toPath())) {
                p.load(reader);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return p;
    }

    /**
     * Any value counts as enabled, even an empty one. This and the later initializers read CONFIG,
     * which works only because static fields initialize in textual order and CONFIG is declared
     * above them.
     */
    public static final boolean ENABLED = CONFIG.getProperty("voxelmap.autotest") != null;
    private static final java.io.File OUT =
            new java.io.File(CONFIG.getProperty("voxelmap.autotest.out", "."));
    /**
     * A value that is not a number throws NumberFormatException during class initialization;
     * START_Z below behaves the same way.
     */
    private static final double START_X =
            Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.x", "0"));
    private static final double START_Z =
            Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.z", "300"));
    /**
     * per-step cap on the settle phase
     */
    private static final long SETTLE_TIMEOUT = 45000;

    /**
     * panX and panY are scaled by frame time in frame, zoomNotches goes to zoomAt at the screen
     * centre, and rotate goes to rotate; both of those are applied once when the step begins.
     */
    private record Step(String name, double panX, double panY, long millis, int zoomNotches,
                        int rotate) {
    }

    /**
     * {@code millis} is the motion time, pan is applied per second of motion, zoom/rotate applied on step entry
     */
    private static final Step[] STEPS = {
            new Step("cold", 0, 0, 0, 0, 0),
            new Step("pan_slow", 0, -300, 6000, 0, 0),
            new Step("pan_fast_back", 0, 1500, 2000, 0, 0),
            new Step("pan_side", 1000, 0, 3000, 0, 0),
            new Step("pan_side_back", -1000, 0, 3000, 0, 0),
            new Step("zoom_out", 0, 0, 0, -4, 0),
            new Step("zoom_in", 0, 0, 0, 4, 0),
            new Step("rotate", 0, 0, 0, 0, 1),
            new Step("pan_fast_rotated", 0, -1500, 2000, 0, 0),
            new Step("pan_diag_zoomed_out", 400, 600, 4000, -3, 0),
    };

    /**
     * set {@code voxelmap.autotest.mode=ui} to take one 2D and one 3D screenshot only
     */
    private static final boolean UI = "ui".equals(CONFIG.getProperty("voxelmap.autotest.mode"));

    /**
     * Set when UI mode opens the map; uiTick measures every phase from it.
     */
    private static long uiStart;
    private static int uiPhase;

    /**
     * Each call advances at most one phase, once the elapsed time passes that phase's threshold.
     * For example, the 2D shot happens just after 6 s, the switch to 3D after 8 s and the 3D shot
     * after 20 s, leaving about 12 s for the 3D view to build before the client stops after 23 s.
     */
    private static void uiTick(Minecraft mc) {
        long t = System.currentTimeMillis() - uiStart;
        if (uiPhase == 0 && t > 6000) {
            uiPhase = 1;
            shot("ui_2d");
        } else if (uiPhase == 1 && t > 8000) {
            uiPhase = 2;
            VoxelConstants.getVoxelMapInstance().getPersistentMapOptions().worldmap3d = true;
        } else if (uiPhase == 2 && t > 20000) {
            uiPhase = 3;
            shot("ui_3d");
        } else if (uiPhase == 3 && t > 23000) {
            finished = true;
            mc.stop();
        }
    }

    /**
     * set {@code voxelmap.autotest.mode=zoom} to time 2D fill and panning across the zoom levels
     */
    private static final boolean ZOOM = "zoom".equals(CONFIG.getProperty("voxelmap.autotest.mode"));

    /**
     * Matched by index with ZOOM_NAMES, and both hold seven entries; startZoomStep bounds only
     * ZOOM_LEVELS, so the two arrays must keep the same length.
     */
    private static final float[] ZOOM_LEVELS =
            {0.125f, 1 / 32f, 1 / 128f, 1 / 128f, 1 / 32f, 1 / 8f, 1 / 12f};
    /**
     * The name suffixes drive behaviour: "reopen" recreates the map screen, and "grid" is the only
     * case that turns the grid on.
     */
    private static final String[] ZOOM_NAMES =
            {"z0125", "z1_32", "z1_128", "z1_128_reopen", "z1_32_grid", "z0125_back", "z1_12"};
    /**
     * -1 until frame2d starts the first level; it then indexes both zoom arrays.
     */
    private static int zoomStep = -1;
    private static int zoomPhase; // -1 waiting after reopen, 0 filling, 1 still frames, 2 panning
    private static long zoomPhaseStart;
    /**
     * Time at which the current unbroken run of filled frames began, or -1 while the map is not
     * filled.
     */
    private static long zoomFilledSince;
    /**
     * Stays -1 when the level hit the fill timeout instead of filling.
     */
    private static long zoomFillMs;
    private static boolean zoomShotMid;
    /**
     * Frame times in ms for the still and pan phases, fed to pct when the level's summary row is
     * written.
     */
    private static final java.util.List<Long> zoomStill = new java.util.ArrayList<>();
    private static final java.util.List<Long> zoomPan = new java.util.ArrayList<>();

    /**
     * Writes a private float field of GuiPersistentMap by reflection. A misspelled name or a field
     * that is not a float throws, and that failure ends up as an IllegalStateException.
     */
    private static void setField(Object target, String name, float value) {
        try {
            Field field = GuiPersistentMap.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setFloat(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Nearest-rank percentile on a sorted copy, so the caller's list keeps its order. The index is
     * floor(size*q), clamped to the last element. With 10 samples, q=0.5 picks index 5, while both
     * 0.95 and 1.0 give index 9, the maximum. An empty list yields -1.
     */
    private static long pct(java.util.List<Long> samples, double q) {
        if (samples.isEmpty()) {
            return -1;
        }
        java.util.List<Long> sorted = new java.util.ArrayList<>(samples);
        java.util.Collections.sort(sorted);
        return sorted.get(Math.min(sorted.size() - 1, (int) (sorted.size() * q)));
    }

    /**
     * After the last level, both writers are closed and the client stops. The grid flag is
     * assigned at every step, so only the "grid" level shows it. For "reopen", the map passed in
     * is the old screen, so zooming waits for the next frame2d call, which receives the new
     * screen.
     */
    private static void startZoomStep(Minecraft mc, GuiPersistentMap map, long now) {
        zoomStep++;
        if (zoomStep >= ZOOM_LEVELS.length) {
            finished = true;
            summary.close();
            csv.close();
            mc.stop();
            return;
        }
        PersistentMapSettingsManager settings =
                VoxelConstants.getVoxelMapInstance().getPersistentMapOptions();
        settings.showGrid = ZOOM_NAMES[zoomStep].endsWith("grid");
        if (ZOOM_NAMES[zoomStep].endsWith("reopen")) {
            // reopen the map screen before measuring this level
            mc.gui.setScreen(new GuiPersistentMap(null));
            zoomPhase = -1; // zoom is applied on the next frame
            return;
        }
        applyZoom(map, now);
    }

    /**
     * The current, start and goal zoom fields all get the same level. The centre is reset to the
     * start point so every level measures the same area, and the timers and sample lists are
     * cleared for the new level.
     */
    private static void applyZoom(GuiPersistentMap map, long now) {
        setField(map, "zoom", ZOOM_LEVELS[zoomStep]);
        setField(map, "zoomStart", ZOOM_LEVELS[zoomStep]);
        setField(map, "zoomGoal", ZOOM_LEVELS[zoomStep]);
        setField(map, "mapCenterX", (float) START_X);
        setField(map, "mapCenterZ", (float) START_Z);
        zoomPhase = 0;
        zoomPhaseStart = now;
        zoomFilledSince = -1;
        zoomShotMid = false;
        zoomStill.clear();
        zoomPan.clear();
    }

    /**
     * times fill, still frames and a pan per zoom level of the 2D map
     */
    public static void frame2d(GuiPersistentMap map) {
        // Zoom mode only, and only after tick has opened the map and created the CSV writers.
        if (!ZOOM || finished || !opened) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // On the first call this measures from the lastFrame value that tick seeded when it opened
        // the map.
        long dt = now - lastFrame;
        lastFrame = now;
        // The first frame only records the run start and applies level 0; nothing is measured yet.
        if (zoomStep < 0) {
            start = now;
            startZoomStep(mc, map, now);
            return;
        }
        // Runs on the first frame after a reopen, applying the zoom to the new screen without
        // logging that frame.
        if (zoomPhase == -1) {
            applyZoom(map, now);
            return;
        }
        long[] stats = map.autotestStats();
        // The fill test depends on the level. At 0.125 (including "z0125_back", since 1/8 equals
        // it), filled means regions > 0 and no unloaded regions, as named in the CSV header. At
        // smaller levels such as 1/12 ≈ 0.083, it means no LOD tiles pending or scanning and at
        // least one resident.
        boolean full = ZOOM_LEVELS[zoomStep] >= 0.125f;
        boolean filled = full ? stats[0] > 0 && stats[1] == 0
                : stats[2] == 0 && stats[4] == 0 && stats[3] > 0;
        // Heap in use right now, in MiB (shifting right by 20 divides by 1,048,576).
        long heapFrame = (Runtime.getRuntime().totalMemory()
                - Runtime.getRuntime().freeMemory()) >> 20;
        csv.println((now - start) + "," + ZOOM_NAMES[zoomStep] + "," + zoomPhase
                + "," + dt + "," + stats[0] + "," + stats[1] + "," + stats[2]
                + "," + stats[3] + "," + stats[4] + "," + heapFrame);

        String zn = ZOOM_NAMES[zoomStep];
        // Filled must hold for more than 500 ms in a row, and any unfilled frame restarts that
        // wait. After 300000 ms (5 min) the level moves on anyway, with a fill time of -1.
        if (zoomPhase == 0) {
            if (filled && zoomFilledSince < 0) {
                zoomFilledSince = now;
            } else if (!filled) {
                zoomFilledSince = -1;
            }
            if ((filled && now - zoomFilledSince > 500) || now - zoomPhaseStart > 300000) {
                zoomFillMs = filled ? zoomFilledSince - zoomPhaseStart : -1;
                shot(zn + "_filled");
                zoomPhase = 1;
                zoomPhaseStart = now;
            }
        } else if (zoomPhase == 1) {
            zoomStill.add(dt);
            if (now - zoomPhaseStart > 3000) {
                zoomPhase = 2;
                zoomPhaseStart = now;
            }
        } else {
            zoomPan.add(dt);
            float zoom = ZOOM_LEVELS[zoomStep];
            // Pan speed is 0.15 map units per ms divided by zoom, which keeps the on-screen speed
            // the same. At 1/32 that is 4.8 units per ms, about 19200 units over the 4 s pan; at
            // 0.125 it is 1.2 units per ms.
            float panX = (float) START_X + (now - zoomPhaseStart) * 0.15f / zoom;
            setField(map, "mapCenterX", panX);
            if (!zoomShotMid && now - zoomPhaseStart > 2000) {
                zoomShotMid = true;
                shot(zn + "_pan_mid");
            }
            if (now - zoomPhaseStart > 4000) {
                // heap in use after the last collection, summed over the heap pools
                long heapAfterGc = 0;
                // Only heap pools that report usage after a collection are summed, and the total
                // is shifted to MiB.
                for (java.lang.management.MemoryPoolMXBean pool :
                        java.lang.management.ManagementFactory.getMemoryPoolMXBeans()) {
                    if (pool.getType() == java.lang.management.MemoryType.HEAP
                            && pool.getCollectionUsage() != null) {
                        heapAfterGc += pool.getCollectionUsage().getUsed();
                    }
                }
                heapAfterGc >>= 20;
                // Column order matches the summary2d.csv header written in tick.
                summary.println(zn + "," + zoom + "," + zoomFillMs + "," + pct(zoomStill, 0.5)
                        + "," + pct(zoomStill, 0.95) + "," + pct(zoomPan, 0.5) + ","
                        + pct(zoomPan, 0.95) + "," + pct(zoomPan, 1.0) + "," + heapFrame + ","
                        + heapAfterGc + "," + stats[0] + "," + stats[3]);
                summary.flush();
                csv.flush();
                // The next level reuses this same screen instance, unless that level reopens the
                // map.
                startZoomStep(mc, map, now);
            }
        }
    }

    /**
     * set {@code voxelmap.autotest.mode=scenario} to run the scripted export panel and dimension change captures
     */
    private static final boolean SCEN = "scenario".equals(CONFIG.getProperty("voxelmap.autotest.mode"));

    /**
     * Nether teleport target for scenario step 11; NY defaults to 80.
     */
    private static final double NX = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.nx", "300"));
    private static final double NZ = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.nz", "300"));
    private static final double NY = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.ny", "80"));
    /**
     * Epoch ms before which scenTick does nothing; each step pushes it forward by that step's
     * wait.
     */
    private static long scenAt;
    private static int scenStep;
    private static PrintWriter scenLog;

    /**
     * Each line starts with epoch ms and is flushed at once, so the log stays complete even when
     * the run ends with mc.stop.
     */
    private static void log(String line) {
        scenLog.println(System.currentTimeMillis() + " " + line);
        scenLog.flush();
    }

    /**
     * Walks the world save's data/voxelmap folder and logs each regular file in sorted path order,
     * with its relative path, size and modified time. A missing folder or a read error surfaces as
     * an IllegalStateException, which scenTick catches and logs.
     */
    private static void listing(String label) {
        java.io.File dir = new java.io.File(Minecraft.getInstance().gameDirectory,
                "saves/" + CONFIG.getProperty("voxelmap.autotest.world", "map3dtest") + "/data/voxelmap");
        try (java.util.stream.Stream<java.nio.file.Path> paths =
                java.nio.file.Files.walk(dir.toPath())) {
            paths.filter(java.nio.file.Files::isRegularFile).sorted().forEach(p -> {
                try {
                    log("LIST " + label + " " + dir.toPath().relativize(p)
                            + " " + java.nio.file.Files.size(p)
                            + " " + java.nio.file.Files.getLastModifiedTime(p).toMillis());
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a private GuiPersistentMap field by reflection. If the target is some other screen,
     * Field.get throws IllegalArgumentException, which is not wrapped here.
     */
    private static Object field(Object target, String name) {
        try {
            Field field = GuiPersistentMap.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a KeyEvent with scancode 0 and sends it straight to the current screen's keyPressed,
     * bypassing the input system; a screen must be open.
     */
    private static void key(Minecraft mc, int key, int mods) {
        KeyEvent input = new KeyEvent(key, 0, mods);
        mc.gui.screen().keyPressed(input);
    }

    /**
     * Logs whether the export panel exists and which child has focus, by its simple class name and
     * toString, so the log shows how focus moves after each key.
     */
    private static void panelState(Minecraft mc, String label) {
        Object panel = field(mc.gui.screen(), "exportPanel");
        Object focused = panel == null ? null
                : ((net.minecraft.client.gui.components.events.ContainerEventHandler) panel)
                        .getFocused();
        log("STATE " + label + " panel=" + (panel != null) + " focused="
                + (focused == null ? "none" : focused.getClass().getSimpleName() + ":" + focused));
    }

    private static void command(Minecraft mc, String command) {
        mc.player.connection.sendCommand(command);
    }

    /**
     * The 3D flag is set before the screen is built, so the new map opens in the requested view.
     */
    private static void openMap(Minecraft mc, boolean threeD) {
        VoxelConstants.getVoxelMapInstance().getPersistentMapOptions().worldmap3d = threeD;
        mc.gui.setScreen(new GuiPersistentMap(null));
    }

    /**
     * Each call that passes the time gate logs the dimension, position and loaded chunk count,
     * runs one step, then schedules the next step wait ms after the step's own work finishes (1500
     * ms unless the step changes it). Any RuntimeException is logged and the script still
     * advances, so one failed step does not stall the run.
     */
    private static void scenTick(Minecraft mc) {
        long now = System.currentTimeMillis();
        if (now < scenAt) {
            return;
        }
        long wait = 1500;
        log("POS step=" + scenStep + " dim=" + mc.level.dimension().identifier() + " "
                + mc.player.position() + " chunks=" + mc.level.getChunkSource().getLoadedChunksCount());
        try {
            switch (scenStep) {
                case 0 -> {
                    listing("start");
                    openMap(mc, false);
                    // Gives the 2D map 6 s to fill before step 1 takes its screenshot.
                    wait = 6000;
                }
                case 1 -> {
                    shot("s4_2d");
                    wait = 500;
                }
                case 2 -> {
                    try {
                        // openExportPanel is private, so it is called by reflection on the open
                        // map screen.
                        Method open = GuiPersistentMap.class.getDeclaredMethod("openExportPanel");
                        open.setAccessible(true);
                        open.invoke(mc.gui.screen());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    wait = 1500;
                }
                case 3 -> {
                    panelState(mc, "opened");
                    shot("s4_export_open");
                    wait = 800;
                }
                case 4 -> {
                    // Steps 4 to 7 press the same key three times, then once with modifier 1, and
                    // log the panel focus after each press.
                    key(mc, 258, 0);
                    wait = 600;
                }
                case 5 -> {
                    panelState(mc, "tab1");
                    shot("s4_export_tab1");
                    key(mc, 258, 0);
                    wait = 600;
                }
                case 6 -> {
                    panelState(mc, "tab2");
                    key(mc, 258, 0);
                    wait = 600;
                }
                case 7 -> {
                    panelState(mc, "tab3");
                    shot("s4_export_tab3");
                    // same key with the shift modifier
                    key(mc, 258, 1);
                    wait = 600;
                }
                case 8 -> {
                    panelState(mc, "shifttab");
                    // Switches to 3D while the export panel is still open, to record the panel and
                    // focus state across the view change.
                    VoxelConstants.getVoxelMapInstance().getPersistentMapOptions().worldmap3d = true;
                    wait = 2500;
                }
                case 9 -> {
                    panelState(mc, "after3d");
                    shot("s4_3d_after_export");
                    VoxelConstants.getVoxelMapInstance().getPersistentMapOptions().worldmap3d = false;
                    wait = 2000;
                }
                case 10 -> {
                    panelState(mc, "back2d");
                    // Closing the screen leaves the minimap visible for the captures before and
                    // after the dimension change.
                    mc.gui.setScreen(null);
                    wait = 3000;
                }
                case 11 -> {
                    shot("s3_overworld_minimap_before");
                    // The waits chain so the nether captures land about 1, 3, 9, 21 and 41 s after
                    // the teleport: 1000, then +2000, +6000, +12000 and +20000 ms.
                    command(mc, "execute in minecraft:the_nether run tp @s " + NX + " " + NY + " " + NZ);
                    wait = 1000;
                }
                case 12 -> {
                    shot("s3_nether_minimap_1s");
                    wait = 2000;
                }
                case 13 -> {
                    shot("s3_nether_minimap_3s");
                    wait = 6000;
                }
                case 14 -> {
                    shot("s2_nether_minimap_9s");
                    wait = 12000;
                }
                case 15 -> {
                    shot("s2_nether_minimap_21s");
                    wait = 20000;
                }
                case 16 -> {
                    shot("s2_nether_minimap_41s");
                    listing("nether_41s");
                    openMap(mc, false);
                    wait = 6000;
                }
                case 17 -> {
                    shot("s2_nether_2d");
                    openMap(mc, true);
                    wait = 15000;
                }
                case 18 -> {
                    shot("s2_nether_3d_15s");
                    mc.gui.setScreen(null);
                    // Returns to the overworld start point at y 200; the later waits put captures
                    // at about 1, 3, 12 and 32 s (1000, +2000, +9000, +20000 ms).
                    command(mc, "execute in minecraft:overworld run tp @s " + START_X + " 200 " + START_Z);
                    wait = 1000;
                }
                case 19 -> {
                    shot("s3_overworld_minimap_1s");
                    wait = 2000;
                }
                case 20 -> {
                    shot("s3_overworld_minimap_3s");
                    wait = 9000;
                }
                case 21 -> {
                    shot("s3_overworld_minimap_12s");
                    wait = 20000;
                }
                case 22 -> {
                    shot("s3_overworld_minimap_32s");
                    listing("back_overworld");
                    wait = 1000;
                }
                default -> {
                    // A listing failure is only logged here, so the log is still closed and the
                    // client still stops; the return skips rescheduling.
                    try {
                        listing("end");
                    } catch (RuntimeException e) {
                        log("ERROR step " + scenStep + " " + e);
                    }
                    finished = true;
                    scenLog.close();
                    mc.stop();
                    return;
                }
            }
        } catch (RuntimeException e) {
            log("ERROR step " + scenStep + " " + e);
        }
        scenStep++;
        scenAt = System.currentTimeMillis() + wait;
    }

    /**
     * -1 until frame starts the 3D run, then an index into STEPS.
     */
    private static int step = -1;
    /**
     * Set once by tick; every mode's driver ignores calls until it is set.
     */
    private static boolean opened;
    /**
     * Counts ticks that have a world and player and precede the test's setup.
     */
    private static int ticks;
    /**
     * Once set, tick, frame and frame2d all return at once.
     */
    private static boolean finished;
    private static boolean settling;
    private static long phaseStart;
    private static long lastFrame;
    private static long start;
    private static long stableSince;
    private static int shots;
    private static boolean shotMotionEnd;
    private static boolean shotSettle3;
    /**
     * Per-frame CSV, shared by the zoom and 3D runs; it is null in UI and scenario modes.
     */
    private static PrintWriter csv;
    private static PrintWriter summary;

    /**
     * Setup waits for 300 ticks that have a world and player, then for the first tick with no
     * screen open. Setup runs once, and only UI and scenario mode return here for later work.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (finished || mc.level == null || mc.player == null) {
            return;
        }
        if (UI && opened) {
            uiTick(mc);
            return;
        }
        if (SCEN && opened) {
            scenTick(mc);
            return;
        }
        if (++ticks < 300 || opened || mc.gui.screen() != null) {
            return;
        }
        opened = true;
        PersistentMapSettingsManager settings =
                VoxelConstants.getVoxelMapInstance().getPersistentMapOptions();
        // Only the default run starts in 3D; UI mode switches later, and the scenario chooses per
        // step.
        settings.worldmap3d = !UI && !SCEN && !ZOOM;
        if (ZOOM) {
            // Lowers the minimum zoom so the map accepts 1/128, the smallest entry in ZOOM_LEVELS.
            settings.setFloatValue(EnumOptionsMinimap.MIN_ZOOM,
                    PersistentMapSettingsManager.powerToSlider(-7));
            try {
                java.nio.file.Files.createDirectories(OUT.toPath());
                csv = new PrintWriter(new java.io.File(OUT, "frames2d.csv"));
                summary = new PrintWriter(new java.io.File(OUT, "summary2d.csv"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            csv.println("t_ms,step,phase,dt_ms,regions,unloaded,lod_pending,lod_resident,lod_scanning,heap_mb");
            summary.println("step,zoom,fill_ms,still_p50,still_p95,pan_p50,pan_p95,pan_max,heap_mb,heap_after_gc_mb,regions,lod_tiles");
            // Seeds frame timing so frame2d's first dt measures from setup.
            lastFrame = System.currentTimeMillis();
            mc.gui.setScreen(new GuiPersistentMap(null));
            return;
        }
        if (SCEN) {
            OUT.mkdirs();
            try {
                scenLog = new PrintWriter(new java.io.File(OUT, "scenario.log"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // Scenario mode opens no screen here; step 0 runs about 2 s later and opens the map
            // itself.
            scenAt = System.currentTimeMillis() + 2000;
            return;
        }
        if (UI) {
            OUT.mkdirs();
            uiStart = System.currentTimeMillis();
            mc.gui.setScreen(new GuiPersistentMap(null));
            return;
        }
        // Default 3D run: the files get different names from zoom mode, and the map opens in 3D as
        // set above.
        try {
            java.nio.file.Files.createDirectories(OUT.toPath());
            csv = new PrintWriter(new java.io.File(OUT, "frames.csv"));
            summary = new PrintWriter(new java.io.File(OUT, "summary.csv"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        csv.println("t_ms,step,phase,dt_ms,cx,cz,wanted,any,exact,holes,stale,inflight,coarse,queue,quads");
        summary.println("step,motion_ms,time_to_filled_ms,peak_holes_during_motion,holes_at_motion_end,wanted_at_end");
        mc.gui.setScreen(new GuiPersistentMap(null));
    }

    /**
     * Per-step motion figures: the peak is reset in nextStep, and the two motion-end values are
     * recorded when settling begins.
     */
    private static long peakHoles;
    private static long motionEndHoles;
    private static long motionEndWanted;

    /**
     * drives the 3D view through {@link #STEPS} and records per-frame stats and per-step summaries
     */
    public static void frame(ObliqueMapView view, int screenW, int screenH) {
        // Returns in UI, scenario and zoom modes, and until tick has opened the test.
        if (finished || UI || SCEN || ZOOM || !opened) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first frame centres the view at the start point with zoom 4 and enters step 0
        // without logging.
        if (step < 0) {
            start = now;
            lastFrame = now;
            view.setCenter(START_X, START_Z);
            view.setZoom(4f);
            nextStep(view, now, screenW, screenH);
            return;
        }
        long dt = now - lastFrame;
        lastFrame = now;
        Step current = STEPS[step];
        long[] stats = view.autotestStats();
        // Holes is wanted minus any, matching the CSV header order.
        long holes = stats[0] - stats[1];

        if (!settling) {
            if (now - phaseStart < current.millis) {
                // Pan is scaled by frame time, so speed per second does not depend on frame rate;
                // at 16 ms, pan_slow moves -4.8 per frame. Steps with millis 0 never enter this
                // branch, so their first frame goes straight to settling.
                view.pan(current.panX * dt / 1000.0, current.panY * dt / 1000.0);
                peakHoles = Math.max(peakHoles, holes);
                if (!shotMotionEnd && now - phaseStart > current.millis / 2) {
                    shotMotionEnd = true;
                    shot(current.name + "_mid");
                }
            } else {
                shot(current.name + "_motion_end");
                // This starts the summary row, and the println in the settle branch completes it,
                // so each row is written in two parts.
                summary.print(current.name + "," + current.millis + ",");
                settling = true;
                phaseStart = now;
                stableSince = -1;
                shotSettle3 = false;
                motionEndHoles = holes;
                motionEndWanted = stats[0];
            }
        } else {
            // Filled means every wanted tile is exact, nothing is in flight, coarse or queued, and
            // at least one quad exists (indices as in the frames.csv header).
            boolean filled = stats[0] > 0
                    && stats[6] > 0
                    && stats[2] == stats[0]
                    && stats[3] == 0
                    && stats[4] == 0
                    && stats[5] == 0;
            if (filled && stableSince < 0) {
                stableSince = now;
            } else if (!filled) {
                stableSince = -1;
            }
            if (!shotSettle3 && now - phaseStart > 3000) {
                shotSettle3 = true;
                shot(current.name + "_settle3s");
            }
            // Filled must last more than 600 ms in a row. At the 45 s timeout, the step ends with
            // a fill time of -1.
            boolean done = filled && now - stableSince > 600;
            if (done || (now - phaseStart) > SETTLE_TIMEOUT) {
                long filledMs = done ? stableSince - phaseStart : -1;
                shot(current.name + "_filled");
                summary.println(filledMs + "," + peakHoles + "," + motionEndHoles + "," + motionEndWanted);
                summary.flush();
                nextStep(view, now, screenW, screenH);
                // nextStep may have closed csv after the last step, so this frame must not write
                // to it.
                if (finished) {
                    return;
                }
            }
        }
        // Stale is any minus exact. Locale.ROOT keeps the decimal point a period, so the centre
        // values do not add extra commas to the row.
        csv.println((now - start) + "," + current.name + "," + (settling ? "settle" : "move") + "," + dt
                + "," + String.format(java.util.Locale.ROOT, "%.1f,%.1f", view.getCenterX(), view.getCenterZ())
                + "," + stats[0] + "," + stats[1] + "," + stats[2] + "," + holes
                + "," + (stats[1] - stats[2]) + "," + stats[3] + "," + stats[4] + "," + stats[5] + "," + stats[6]);
    }

    /**
     * After the last step, the writers are closed and the client stops. Otherwise the per-step
     * state is reset, and the step's zoom (at the screen centre) and rotation are applied once
     * before its motion.
     */
    private static void nextStep(ObliqueMapView view, long now, int screenW, int screenH) {
        step++;
        if (step >= STEPS.length) {
            finished = true;
            csv.close();
            summary.close();
            Minecraft.getInstance().stop();
            return;
        }
        Step next = STEPS[step];
        settling = false;
        phaseStart = now;
        peakHoles = 0;
        shotMotionEnd = false;
        if (next.zoomNotches != 0) {
            view.zoomAt(screenW / 2.0, screenH / 2.0, next.zoomNotches);
        }
        if (next.rotate != 0) {
            view.rotate(next.rotate);
        }
        if (next.millis == 0) {
            phaseStart = now - 1;
        }
    }

    private static void shot(String name) {
        Minecraft mc = Minecraft.getInstance();
        // The two-digit counter is shared by every mode, so files sort in capture order, such as
        // 00_cold_motion_end.png; past 99 the number grows to three digits. OUT is passed as the
        // directory argument, and the completion callback is empty.
        Screenshot.grab(OUT, String.format("%02d_%s.png", shots++, name), mc.gameRenderer.mainRenderTarget(),
                1, c -> {
                });
    }
}
