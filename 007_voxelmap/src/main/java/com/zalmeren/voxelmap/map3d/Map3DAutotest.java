/*
 * Runs one of four scripted test modes, picked by voxelmap.autotest.mode: a default 3D
 * pan/zoom/rotate soak driven per frame by frame(), a 2D zoom sweep driven by frame2d(), a UI
 * screenshot check and a timed scenario, the last two driven by tick(). All state is static and
 * shared between the drivers. tick() counts 300 ticks in a world with no screen open and then sets
 * opened, which every other driver waits for. Each mode writes CSV rows, a log or screenshots into
 * OUT. When a mode sets finished, every driver returns at once. Settings are read once, at class
 * initialization.
 */
package com.zalmeren.voxelmap.map3d;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.gui.overridden.EnumOptionsMinimap;
import com.zalmeren.voxelmap.persistent.GuiPersistentMap;
import com.zalmeren.voxelmap.persistent.PersistentMapSettingsManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_4069;

/**
 * Scripted pan/zoom soak for the world map with CSV output and screenshots.
 *
 * <p>Enabled when the {@code voxelmap.autotest} property is set, either on the JVM
 * or in voxelmap/autotest.properties.
 */
public final class Map3DAutotest {
    /** All settings come from file and/or JVM properties, same keys either way.
     *  File location: voxelmap/autotest.properties. */
    private static final Properties CONFIG = load();
    /**
     * JVM system properties are copied first and the file is loaded over them, so a key set in
     * both places takes the file's value; a read error fails class initialization with
     * IllegalStateException.
     */
    private static Properties load() {
        Properties props = new Properties();
        props.putAll(System.getProperties());
        File file = new File("voxelmap/autotest.properties");
        if (file.isFile()) {
            try (Reader reader = java.nio.file.Files.newBufferedReader(file.toPath())) {
                props.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return props;
    }

    /**
     * Only the presence of the key matters, not its value.
     */
    public static final boolean ENABLED = CONFIG.getProperty("voxelmap.autotest") != null;
    /**
     * Defaults to the working directory; all CSV files, the scenario log and the screenshots go
     * here.
     */
    private static final File OUT = new File(CONFIG.getProperty("voxelmap.autotest.out", "."));
    /**
     * Both soaks and the scenario's return teleport use this centre; a value that does not parse
     * as a double fails class initialization.
     */
    private static final double START_X = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.x", "0"));
    private static final double START_Z = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.z", "300"));
    /**
     * Upper bound in milliseconds on one settle phase in frame(); a step that hits it is recorded
     * with filled time -1.
     */
    private static final long SETTLE_TIMEOUT = 45_000L;

    /** panX/panY are pan amounts per second of motion. */
    private record Step(String name, double panX, double panY, long millis, int zoomNotches, int rotate) {}

    /**
     * Run in order by nextStep. Zoom notches and rotation are applied once, at step start, before
     * any motion. A millis of 0 means no motion phase. Example: pan_slow pans -300 per second for
     * 6000 ms, a total of -1800 on the second pan axis.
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

    // --- UI check: screenshot the 2D map, switch to 3D, screenshot again ---
    private static final boolean UI = "ui".equals(CONFIG.getProperty("voxelmap.autotest.mode"));
    /**
     * uiStart is the time the map was opened. uiPhase only moves forward, 0 to 3, so each timed
     * action runs once even though uiTick runs every tick.
     */
    private static long uiStart;
    private static int uiPhase;

    /**
     * Timeline from map open: 2D screenshot after 6 s, switch to 3D through the options after 8 s
     * while the same screen stays open, 3D screenshot after 20 s, then finished is set and
     * method_1592 is called after 23 s.
     */
    private static void uiTick(class_310 mc) {
        long t = System.currentTimeMillis() - uiStart;
        if (uiPhase == 0 && t > 6_000) { uiPhase = 1; shot("ui_2d"); }
        else if (uiPhase == 1 && t > 8_000) {
            uiPhase = 2;
            VoxelConstants.getVoxelMapInstance().getPersistentMapOptions().worldmap3d = true;
        }
        else if (uiPhase == 2 && t > 20_000) {
            uiPhase = 3;
            shot("ui_3d");
        }
        else if (uiPhase == 3 && t > 23_000) {
            finished = true;
            mc.method_1592();
        }
    }

    // --- automated zoom sweeps: how fast do we fill, and how does panning feel ---
    private static final boolean ZOOM = "zoom".equals(CONFIG.getProperty("voxelmap.autotest.mode"));
    /**
     * Parallel to ZOOM_NAMES and indexed by zoomStep; the suffixes "reopen" and "grid" on a name
     * change how startZoomStep sets up that level.
     */
    private static final float[] ZOOM_LEVELS = {0.125f, 0.03125f, 0.0078125f, 0.0078125f, 0.03125f, 0.125f, 0.083333336f};
    private static final String[] ZOOM_NAMES = {"z0125", "z1_32", "z1_128", "z1_128_reopen", "z1_32_grid", "z0125_back", "z1_12"};
    /**
     * -1 means the sweep has not started; the first frame2d call after the map opens starts step
     * 0.
     */
    private static int zoomStep = -1;
    private static int zoomPhase;  // -1 reopening, 0 filling, 1 still, 2 pan
    /**
     * zoomFilledSince is -1 whenever the current frame is not filled. zoomFillMs is -1 when the
     * 300 s fill timeout ended phase 0.
     */
    private static long zoomPhaseStart;
    private static long zoomFilledSince;
    private static long zoomFillMs;
    private static boolean zoomShotMid;
    /**
     * Frame times in ms for the still and pan phases of the current level; applyZoom clears both,
     * and pct turns them into summary columns.
     */
    private static final java.util.List<Long> zoomStill = new java.util.ArrayList<>();
    private static final java.util.List<Long> zoomPan = new java.util.ArrayList<>();

    /**
     * Writes a float field declared on GuiPersistentMap by name; a field that does not exist is
     * rethrown as IllegalStateException.
     */
    private static void setField(Object obj, String name, float value) {
        try {
            Field f = GuiPersistentMap.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setFloat(obj, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Picks index floor(size * p) of a sorted copy, clamped to the last index, so p = 1.0 gives
     * the maximum. Example: with 10 samples, p = 0.5 gives index 5 and p = 0.95 gives index 9. An
     * empty list yields -1.
     */
    private static long pct(List<Long> values, double p) {
        if (values.isEmpty()) {
            return -1;
        }
        List<Long> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        return sorted.get(Math.min(sorted.size() - 1, (int) (sorted.size() * p)));
    }

    /**
     * Past the last level it closes both writers and queues method_1592 through method_63588. A
     * reopen level replaces the screen and sets zoomPhase to -1, so frame2d applies the zoom to
     * the map instance it is passed next rather than to the old one.
     */
    private static void startZoomStep(class_310 mc, GuiPersistentMap map, long now) {
        zoomStep++;
        if (zoomStep >= ZOOM_LEVELS.length) {
            finished = true;
            summary.close();
            csv.close();
            mc.method_63588(mc::method_1592);
            return;
        }
        PersistentMapSettingsManager opts = VoxelConstants.getVoxelMapInstance().getPersistentMapOptions();
        opts.showGrid = ZOOM_NAMES[zoomStep].endsWith("grid");
        if (ZOOM_NAMES[zoomStep].endsWith("reopen")) {
            // Reopen the map GUI; the zoom is applied on its next frame.
            mc.method_1507(new GuiPersistentMap(null));
            zoomPhase = -1;
            return;
        }
        applyZoom(map, now);
    }

    /**
     * Moves the centre back to the start point and sets zoom, zoomStart and zoomGoal to the same
     * level. It then resets every per-level measurement and enters fill phase 0.
     */
    private static void applyZoom(GuiPersistentMap map, long now) {
        setField(map, "zoom", ZOOM_LEVELS[zoomStep]);
        setField(map, "zoomStart", ZOOM_LEVELS[zoomStep]);
        setField(map, "zoomGoal", ZOOM_LEVELS[zoomStep]);
        setField(map, "mapCenterX", (float)START_X);
        setField(map, "mapCenterZ", (float)START_Z);
        zoomPhase = 0;
        zoomPhaseStart = now;
        zoomFilledSince = -1;
        zoomShotMid = false;
        zoomStill.clear();
        zoomPan.clear();
    }

    /**
     * Returns until tick has opened the map in zoom mode. Phase 0 waits until the map has been
     * filled for 500 ms without a break, or for at most 300 s. Phase 1 records 3 s of frame times
     * with the map still. Phase 2 pans for 4 s while recording, then writes the summary row and
     * moves to the next level.
     */
    public static void frame2d(GuiPersistentMap map) {
        if (!ZOOM || finished || !opened) {
            return;
        }
        class_310 mc = class_310.method_1551();
        long now = System.currentTimeMillis();
        long dt = now - lastFrame;
        lastFrame = now;
        // The first frame fixes start, the origin of the t_ms column.
        if (zoomStep < 0) {
            start = now;
            startZoomStep(mc, map, now);
            return;
        }
        if (zoomPhase == -1) {  // re-open settle
            applyZoom(map, now);
            return;
        }
        // Read by index to match the CSV header: 0 regions, 1 unloaded, 2 lod_pending, 3
        // lod_resident, 4 lod_scanning.
        long[] stats = map.autotestStats();
        // At 0.125 and above, filled means all regions loaded; below, the LOD scan is done.
        boolean full = ZOOM_LEVELS[zoomStep] >= 0.125f;
        // Example: at 0.125, 40 regions with 0 unloaded counts as filled. At 0.03125, 0 pending, 0
        // scanning and 12 resident counts as filled.
        boolean filled = full ? (stats[0] > 0 && stats[1] == 0) : (stats[2] == 0 && stats[4] == 0 && stats[3] > 0);
        // Used heap in MiB; the shift by 20 divides by 1048576.
        long heap = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 20;
        csv.println((now - start) + "," + ZOOM_NAMES[zoomStep] + "," + zoomPhase + "," + dt + ","
            + stats[0] + "," + stats[1] + "," + stats[2] + "," + stats[3] + "," + stats[4] + "," + heap);
        String name = ZOOM_NAMES[zoomStep];
        if (zoomPhase == 0) {
            // Any unfilled frame resets the timer, so the 500 ms hold must be continuous.
            if (filled && zoomFilledSince < 0) {
                zoomFilledSince = now;
            } else if (!filled) {
                zoomFilledSince = -1;
            }
            // The fill time ends at the first frame of the final filled run, not at the end of the
            // hold. Example: the phase starts at 1000 and the map is filled from 3200, so at 3701
            // zoomFillMs becomes 2200.
            if ((filled && now - zoomFilledSince > 500) || now - zoomPhaseStart > 300_000) {
                zoomFillMs = filled ? (zoomFilledSince - zoomPhaseStart) : -1;
                frameShot(name + "_filled");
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
            // Drift along X at a speed scaled inversely with the zoom.
            float zoom = ZOOM_LEVELS[zoomStep];
            // X offset = elapsed ms × 0.15 / zoom. Example: 2000 ms into the pan, zoom 0.125 gives
            // +2400, while 0.0078125 gives +38400.
            float newX = (float)START_X + (now - zoomPhaseStart) * 0.15f / zoom;
            setField(map, "mapCenterX", newX);
            if (!zoomShotMid && now - zoomPhaseStart > 2000) {
                zoomShotMid = true;
                frameShot(name + "_pan_mid");
            }
            if (now - zoomPhaseStart > 4000) {
                // Heap in use after the last collection of each heap pool.
                long afterGc = 0;
                // Pools whose getCollectionUsage is null are skipped; after the loop the sum is
                // shifted down to MiB.
                for (java.lang.management.MemoryPoolMXBean pool : java.lang.management.ManagementFactory.getMemoryPoolMXBeans()) {
                    if (pool.getType() == java.lang.management.MemoryType.HEAP && pool.getCollectionUsage() != null) {
                        afterGc += pool.getCollectionUsage().getUsed();
                    }
                }
                afterGc >>= 20;
                // Columns follow the summary2d header. Still and pan frame times appear as p50 and
                // p95, and pan also as its maximum through p = 1.0.
                summary.println(name + "," + ZOOM_LEVELS[zoomStep] + "," + zoomFillMs
                    + "," + pct(zoomStill, 0.50) + "," + pct(zoomStill, 0.95)
                    + "," + pct(zoomPan, 0.50) + "," + pct(zoomPan, 0.95) + "," + pct(zoomPan, 1.00)
                    + "," + heap + "," + afterGc
                    + "," + stats[0] + "," + stats[3]);
                // Flushed before startZoomStep, since after the last level it closes both writers.
                summary.flush();
                csv.flush();
                startZoomStep(mc, map, now);
            }
        }
    }

    // --- scripted scenario: export panel focus, then a nether round trip ---
    private static final boolean SCEN = "scenario".equals(CONFIG.getProperty("voxelmap.autotest.mode"));
    /**
     * Nether teleport target for step 11; the defaults are 300, 80, 300.
     */
    private static final double NX = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.nx", "300"));
    private static final double NZ = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.nz", "300"));
    private static final double NY = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.ny", "80"));
    /**
     * scenAt is the earliest wall-clock time the next scenario step may run; scenStep selects the
     * case in scenTick.
     */
    private static long scenAt;
    private static int scenStep;
    private static PrintWriter scenLog;

    /**
     * Each line is prefixed with epoch milliseconds and flushed at once, so it is written before
     * the next step runs.
     */
    private static void log(String line) {
        scenLog.println(System.currentTimeMillis() + " " + line);
        scenLog.flush();
    }

    /**
     * Walks the world's data/voxelmap folder under mc.field_1697, sorted by path. It logs each
     * regular file's relative path, size and modification time, so listings from different phases
     * can be compared. A missing folder throws IllegalStateException, which scenTick logs as an
     * ERROR line.
     */
    private static void listing(String phase) {
        File dir = new File(class_310.method_1551().field_1697,
            "saves/" + CONFIG.getProperty("voxelmap.autotest.world", "map3dtest") + "/data/voxelmap");
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.walk(dir.toPath())) {
            files.filter(java.nio.file.Files::isRegularFile).sorted().forEach(p -> {
                try {
                    log("LIST " + phase + " " + dir.toPath().relativize(p)
                        + " " + java.nio.file.Files.size(p)
                        + " " + java.nio.file.Files.getLastModifiedTime(p).toMillis());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a field declared on GuiPersistentMap; obj must be a GuiPersistentMap, or Field.get
     * throws IllegalArgumentException.
     */
    private static Object field(Object obj, String name) {
        try {
            Field f = GuiPersistentMap.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a key press to the current screen. */
    private static void key(class_310 mc, int keyCode, int modifiers) {
        // The scenario passes 258 for Tab; a modifiers value of 1 is used for Shift+Tab.
        mc.field_1755.method_25404(new class_11908(keyCode, 0, modifiers));
    }

    /**
     * Needs the current screen to be a GuiPersistentMap. The log line shows whether exportPanel is
     * set and which object method_25399 returns for it, as class name and toString.
     */
    private static void panelState(class_310 mc, String when) {
        Object panel = field(mc.field_1755, "exportPanel");
        Object focus = panel == null ? null : ((class_4069)panel).method_25399();
        log("STATE " + when + " panel=" + (panel != null) + " focused="
            + (focus == null ? "none" : focus.getClass().getSimpleName() + ":" + focus));
    }

    /**
     * Sends the text through mc.field_1724.field_3944.method_45730; the scenario uses it for the
     * execute ... tp teleports.
     */
    private static void command(class_310 mc, String cmd) {
        mc.field_1724.field_3944.method_45730(cmd);
    }

    /**
     * The option is set before the screen is built, so the new GuiPersistentMap starts in the
     * requested mode.
     */
    private static void openMap(class_310 mc, boolean threeDimensional) {
        VoxelConstants.getVoxelMapInstance().getPersistentMapOptions().worldmap3d = threeDimensional;
        mc.method_1507(new GuiPersistentMap(null));
    }

    /**
     * Returns until scenAt is reached, then logs dimension, position and chunk count and runs one
     * step. A RuntimeException in a step is logged and the script still moves on to the next step.
     * Example: nether shots land at 1, 3, 9, 21 and 41 s after the teleport, from cumulative waits
     * of 1000, 2000, 6000, 12000 and 20000 ms.
     */
    private static void scenTick(class_310 mc) {
        long now = System.currentTimeMillis();
        if (now < scenAt) {
            return;
        }
        // Default delay before the next step; most cases replace it.
        long wait = 1500;
        log("POS step=" + scenStep + " dim=" + mc.field_1687.method_27983().method_29177()
            + " " + mc.field_1724.method_73189()
            + " chunks=" + mc.field_1687.method_2935().method_14151());
        try {
        switch (scenStep) {
            case 0 -> { // start 2D map
                listing("start");
                openMap(mc, false);
                wait = 6000;
            }
            case 1 -> { shot("s4_2d"); wait = 500; }
            case 2 -> {
                // Open the export panel through reflection.
                try {
                    Method open = GuiPersistentMap.class.getDeclaredMethod("openExportPanel");
                    open.setAccessible(true);
                    open.invoke(mc.field_1755);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                wait = 1500;
            }
            case 3 -> { panelState(mc, "opened"); shot("s4_export_open"); wait = 800; }
            case 4 -> { key(mc, 258, 0); wait = 600; }              // Tab
            case 5 -> { panelState(mc, "tab1");  shot("s4_export_tab1"); key(mc, 258, 0); wait = 600; }
            case 6 -> { panelState(mc, "tab2"); key(mc, 258, 0); wait = 600; }
            case 7 -> { panelState(mc, "tab3"); shot("s4_export_tab3"); key(mc, 258, 1); wait = 600; }  // Shift+Tab
            case 8 -> { // switch to 3D while the panel is still open
                panelState(mc, "shifttab");
                VoxelConstants.getVoxelMapInstance().getPersistentMapOptions().worldmap3d = true;
                wait = 2500;
            }
            case 9 -> { panelState(mc, "after3d"); shot("s4_3d_after_export"); VoxelConstants.getVoxelMapInstance().getPersistentMapOptions().worldmap3d = false; wait = 2000; }
            case 10 -> { panelState(mc, "back2d"); mc.method_1507(null); wait = 3000; }
            case 11 -> { // overworld minimap baseline, then the big nether jump
                shot("s3_overworld_minimap_before");
                command(mc, "execute in minecraft:the_nether run tp @s " + NX + " " + NY + " " + NZ);
                wait = 1000;
            }
            case 12 -> { shot("s3_nether_minimap_1s"); wait = 2000; }
            case 13 -> { shot("s3_nether_minimap_3s"); wait = 6000; }
            case 14 -> { shot("s2_nether_minimap_9s"); wait = 12000; }
            case 15 -> { shot("s2_nether_minimap_21s"); wait = 20000; }
            case 16 -> { shot("s2_nether_minimap_41s"); listing("nether_41s"); openMap(mc, false); wait = 6000; }
            case 17 -> { shot("s2_nether_2d"); openMap(mc, true); wait = 15000; }
            case 18 -> { shot("s2_nether_3d_15s"); mc.method_1507(null); command(mc, "execute in minecraft:overworld run tp @s " + START_X + " 200 " + START_Z); wait = 1000; }
            case 19 -> { shot("s3_overworld_minimap_1s"); wait = 2000; }
            case 20 -> { shot("s3_overworld_minimap_3s"); wait = 9000; }
            case 21 -> { shot("s3_overworld_minimap_12s"); wait = 20000; }
            case 22 -> { shot("s3_overworld_minimap_32s"); listing("back_overworld"); wait = 1000; }
            // Runs after step 22; it closes the log and calls method_1592, and the return skips
            // scheduling another step.
            default -> {
                try {
                    listing("end");
                } catch (RuntimeException e) {
                    log("ERROR step " + scenStep + " " + e);
                }
                finished = true; scenLog.close(); mc.method_1592(); return;
            }
        }
        } catch (RuntimeException e) {
            log("ERROR step " + scenStep + " " + e);
        }
        // The delay counts from the end of this step's work, so a slow step pushes all later steps
        // back.
        scenStep++;
        scenAt = System.currentTimeMillis() + wait;
    }

    /**
     * step is -1 until frame() runs for the first time; settling false means the current step is
     * in its motion phase.
     */
    private static int step = -1;
    private static boolean settling;
    private static long phaseStart;
    private static long lastFrame;
    private static long start;
    /**
     * -1 while the settle phase is not filled.
     */
    private static long stableSince;
    /**
     * Shared sequence across all modes that numbers screenshot files with two digits, so names
     * sort in capture order.
     */
    private static int shots;
    private static boolean shotMotionEnd;
    private static boolean shotSettle3;
    private static PrintWriter csv;
    private static PrintWriter summary;
    private static long peakHoles;
    private static long motionEndHoles;
    private static long motionEndWanted;
    /**
     * Counts only ticks with a world and player, before the map is opened.
     */
    private static int ticks;
    private static boolean opened;
    private static boolean finished;

    private Map3DAutotest() {
    }

    /** Per-tick driver: after 300 ticks in a world, opens the map for the configured mode. */
    public static void tick() {
        // Does nothing once finished or while no world or player exists. UI and scenario modes
        // hand every later tick to their own driver.
        class_310 mc = class_310.method_1551();
        if (finished || mc.field_1687 == null || mc.field_1724 == null) {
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
        // Opening waits until no screen is shown (field_1755 is null), so the test does not
        // replace a screen that is already open.
        if (++ticks < 300 || opened || mc.field_1755 != null) {
            return;
        }
        opened = true;
        PersistentMapSettingsManager opts = VoxelConstants.getVoxelMapInstance().getPersistentMapOptions();
        // Only the default soak starts in 3D; the other modes switch it themselves.
        opts.worldmap3d = !UI && !SCEN && !ZOOM;
        if (ZOOM) {
            // Passes -7 as the power; 2^-7 equals 0.0078125, the smallest level in the sweep.
            opts.setFloatValue(EnumOptionsMinimap.MIN_ZOOM, PersistentMapSettingsManager.powerToSlider(-7));
            try {
                java.nio.file.Files.createDirectories(OUT.toPath());
                csv = new PrintWriter(new File(OUT, "frames2d.csv"));
                summary = new PrintWriter(new File(OUT, "summary2d.csv"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            csv.println("t_ms,step,phase,dt_ms,regions,unloaded,lod_pending,lod_resident,lod_scanning,heap_mb");
            summary.println("step,zoom,fill_ms,still_p50,still_p95,pan_p50,pan_p95,pan_max,heap_mb,heap_after_gc_mb,regions,lod_tiles");
            // Seeded so that the first dt in frame2d is not measured from zero.
            lastFrame = System.currentTimeMillis();
            mc.method_1507(new GuiPersistentMap(null));
            return;
        }
        if (SCEN) {
            OUT.mkdirs();
            try {
                scenLog = new PrintWriter(new File(OUT, "scenario.log"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // No screen is opened here; scenario step 0 opens the map 2 s later.
            scenAt = System.currentTimeMillis() + 2000;
            return;
        }
        if (UI) {
            OUT.mkdirs();
            uiStart = System.currentTimeMillis();
            mc.method_1507(new GuiPersistentMap(null));
            return;
        }
        try {
            java.nio.file.Files.createDirectories(OUT.toPath());
            csv = new PrintWriter(new File(OUT, "frames.csv"));
            summary = new PrintWriter(new File(OUT, "summary.csv"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        csv.println("t_ms,step,phase,dt_ms,cx,cz,wanted,any,exact,holes,stale,inflight,coarse,queue,quads");
        summary.println("step,motion_ms,time_to_filled_ms,peak_holes_during_motion,holes_at_motion_end,wanted_at_end");
        mc.method_1507(new GuiPersistentMap(null));
    }

    /** Per-frame driver for the 3D soak steps. */
    public static void frame(ObliqueMapView view, int screenWidth, int screenHeight) {
        // Returns in UI, scenario and zoom modes, and until tick has opened the test.
        if (finished || UI || SCEN || ZOOM || !opened) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first frame centres the view on the start point at zoom 4 and begins step 0.
        if (step < 0) {
            start = now;
            lastFrame = now;
            view.setCenter(START_X, START_Z);
            view.setZoom(4.0f);
            nextStep(view, now, screenWidth, screenHeight);
            return;
        }
        long dt = now - lastFrame;
        lastFrame = now;
        Step s = STEPS[step];
        long[] stats = view.autotestStats();
        // holes: wanted tiles with no cached tile at all
        long holes = stats[0] - stats[1];

        // Pan amounts are scaled by dt, so speed is per second whatever the frame rate. Example:
        // panY -300 with dt 16 pans -4.8.
        if (!settling) {
            if (now - phaseStart < s.millis) {
                view.pan(s.panX * dt / 1000.0, s.panY * dt / 1000.0);
                peakHoles = Math.max(peakHoles, holes);
                // A step with millis 0 never takes this branch, so it gets no mid-motion shot.
                if (!shotMotionEnd && now - phaseStart > s.millis / 2) {
                    shotMotionEnd = true;
                    frameShot(s.name + "_mid");
                }
            } else {
                // Motion over: snapshot coverage, then measure the settle phase.
                frameShot(s.name + "_motion_end");
                // The row is left open here; settle results finish it, giving one line per step.
                summary.print(s.name + "," + s.millis + ",");
                settling = true;
                phaseStart = now;
                stableSince = -1;
                shotSettle3 = false;
                motionEndHoles = holes;
                motionEndWanted = stats[0];
            }
        } else {
            // filled = everything wanted answered by an exact tile and no work left
            boolean filled = stats[0] > 0 && stats[6] > 0 && stats[2] == stats[0] && stats[3] == 0
                && stats[4] == 0 && stats[5] == 0;
            if (filled && stableSince < 0) {
                stableSince = now;
            } else if (!filled) {
                stableSince = -1;
            }
            if (!shotSettle3 && now - phaseStart > 3000) {
                shotSettle3 = true;
                frameShot(s.name + "_settle3s");
            }
            // Done only after the view has been filled without a break for more than 600 ms.
            boolean done = filled && now - stableSince > 600;
            if (done || now - phaseStart > SETTLE_TIMEOUT) {
                // Example: settle starts at 10000 and the view is filled from 11200, so at 11801
                // filledMs is 1200.
                long filledMs = done ? (stableSince - phaseStart) : -1;
                frameShot(s.name + "_filled");
                summary.println(filledMs + "," + peakHoles + "," + motionEndHoles + "," + motionEndWanted);
                summary.flush();
                nextStep(view, now, screenWidth, screenHeight);
                // After the last step the writers are closed, so the CSV row below must be
                // skipped.
                if (finished) {
                    return;
                }
            }
        }

        // Stats follow the frames.csv header; stale is any minus exact, and holes is wanted minus
        // any.
        csv.println((now - start) + "," + s.name + "," + (settling ? "settle" : "move") + "," + dt
            + "," + String.format(java.util.Locale.ROOT, "%.1f,%.1f", view.getCenterX(), view.getCenterZ())
            + "," + stats[0] + "," + stats[1] + "," + stats[2] + "," + holes + "," + (stats[1] - stats[2])
            + "," + stats[3] + "," + stats[4] + "," + stats[5] + "," + stats[6]);
    }

    /**
     * Resets the per-step motion counters and applies any zoom at the screen centre and any
     * rotation, before motion starts on the next frame.
     */
    private static void nextStep(ObliqueMapView view, long now, int w, int h) {
        step++;
        if (step >= STEPS.length) {
            finished = true;
            csv.close();
            summary.close();
            class_310.method_1551().method_63588(class_310.method_1551()::method_1592);
            return;
        }
        Step s = STEPS[step];
        settling = false;
        phaseStart = now;
        peakHoles = 0;
        shotMotionEnd = false;
        if (s.zoomNotches != 0) {
            view.zoomAt(w / 2.0, h / 2.0, s.zoomNotches);
        }
        if (s.rotate != 0) {
            view.rotate(s.rotate);
        }
        if (s.millis == 0) {
            // Zoom/rotate-only step: the motion phase ends on the next frame.
            phaseStart = now - 1;
        }
    }

    /**
     * Captures at once from mc.method_1522 into OUT; the callback ignores the result.
     */
    private static void shot(String name) {
        class_310 mc = class_310.method_1551();
        class_318.method_22690(OUT, String.format("%02d_%s.png", shots++, name),
            mc.method_1522(), 1, c -> {});
    }

    /**
     * Used from the per-frame drivers; reserving the number at call time keeps file names in call
     * order even though the capture runs later.
     */
    private static void frameShot(String name) {
        // The file name is fixed now; the screenshot itself is deferred via method_63588.
        class_310 mc = class_310.method_1551();
        String file = String.format("%02d_%s.png", shots++, name);
        mc.method_63588(() -> class_318.method_22690(OUT, file, mc.method_1522(), 1, c -> {}));
    }
}
