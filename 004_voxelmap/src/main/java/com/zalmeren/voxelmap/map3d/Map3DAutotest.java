/*
 * Runs scripted, self-timed passes over the persistent map screen and records frame timings, fill
 * statistics and screenshots under OUT. Settings come from system properties merged with an
 * optional properties file, and the mode property selects ui, zoom, scenario or the default 3D
 * step run. tick() is called per client tick: after 300 ticks with no screen open, it sets opened
 * and prepares that mode's writers or timers, and later ticks dispatch to uiTick or scenTick.
 * frame() and frame2d() are per-frame hooks that walk STEPS or ZOOM_LEVELS, each step moving first
 * and then waiting until the view reports filled. All state is static and shared, and finished
 * silences every hook once a run ends.
 */
package com.zalmeren.voxelmap.map3d;

import com.zalmeren.voxelmap.VoxelConstants;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

public final class Map3DAutotest {

    /**
     * Must stay above every field that reads it, because static initialisers run in textual order
     * and a later CONFIG would still be null when they run.
     */
    private static final Properties CONFIG = load();

    /**
     * True whenever the key is present, even with an empty value.
     */
    public static final boolean ENABLED = CONFIG.getProperty("voxelmap.autotest") != null;

    /**
     * A relative path, including the default ".", is resolved against the process working
     * directory.
     */
    private static final File OUT = new File(CONFIG.getProperty("voxelmap.autotest.out", "."));

    /**
     * A value that is not a number throws during class initialisation, so no part of the class
     * becomes usable.
     */
    private static final double START_X = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.x", "0"));

    private static final double START_Z = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.z", "300"));

    /**
     * Milliseconds frame() waits in settling before it gives up, writes -1 as the fill time and
     * moves to the next step.
     */
    private static final long SETTLE_TIMEOUT = 45_000;

    /**
     * Each step first applies zoomNotches and rotate once in nextStep, then pans by panX/panY
     * units per second for millis ms. For example, pan_slow moves -300 per second for 6 s, 1800 in
     * all. Order matters: pan_fast_rotated runs after rotate has turned the view.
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
        new Step("pan_diag_zoomed_out", 400, 600, 4000, -3, 0)
    };

    /**
     * Values from the file override system properties with the same key, because they are loaded
     * after the copy. A missing file leaves only system properties, and a read error fails class
     * initialisation.
     */
    private static Properties load() {
        Properties properties = new Properties();
        // Copies into a fresh table so that loading the file never changes the JVM's own
        // properties.
        properties.putAll(System.getProperties());
        File file = new File("voxelmap/autotest.properties");
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                properties.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }

    /**
     * panX and panY are in units per second, millis is the motion length (0 means settle at once),
     * zoomNotches goes to zoomAt and rotate goes to rotate.
     */
    private record Step(String name, double panX, double panY, long millis, int zoomNotches, int rotate) {
    }

    private Map3DAutotest() {
    }

    /**
     * UI, ZOOM and SCEN compare one property against different strings, so at most one holds; when
     * none does, the default 3D step run is used.
     */
    private static final boolean UI = "ui".equals(CONFIG.getProperty("voxelmap.autotest.mode"));

    /**
     * Set in tick() when the ui run opens the map; all uiTick times are measured from it.
     */
    private static long uiStart;

    private static int uiPhase;

    // ui mode: 2D shot, switch to 3D, 3D shot, then quit
    private static void uiTick(Minecraft minecraft) {
        // Each branch runs once because it advances uiPhase before acting. The 2D shot comes just
        // after 6 s, the 3D switch at 8 s and the 3D shot at 20 s, leaving 12 s between the switch
        // and the 3D shot.
        long elapsed = System.currentTimeMillis() - uiStart;
        if (uiPhase == 0 && elapsed > 6_000) {
            uiPhase = 1;
            shot("ui_2d");
        } else if (uiPhase == 1 && elapsed > 8_000) {
            uiPhase = 2;
            VoxelConstants.getVoxelMapInstance().getPersistentMapOptions().worldmap3d = true;
        } else if (uiPhase == 2 && elapsed > 20_000) {
            uiPhase = 3;
            shot("ui_3d");
        } else if (uiPhase == 3 && elapsed > 23_000) {
            // Set before m_91395_ is called so that tick() and the frame hooks return at once from
            // then on.
            finished = true;
            minecraft.m_91395_();
        }
    }

    private static final boolean ZOOM = "zoom".equals(CONFIG.getProperty("voxelmap.autotest.mode"));

    /**
     * Paired by index with ZOOM_NAMES, so both arrays must stay the same length. Levels of at
     * least 0.125 use the region fill test and smaller ones use the LOD test; 12f / 144 is about
     * 0.083, so the last step uses the LOD test.
     */
    private static final float[] ZOOM_LEVELS = {0.125f, 1f / 32, 1f / 128, 1f / 128, 1f / 32, 0.125f, 12f / 144};

    /**
     * The suffixes "reopen" and "grid" are read by startZoomStep and change what that step does.
     */
    private static final String[] ZOOM_NAMES = {"z0125", "z1_32", "z1_128", "z1_128_reopen", "z1_32_grid", "z0125_back", "z1_12"};

    /**
     * -1 means the run has not started; the first frame2d call increments it to 0.
     */
    private static int zoomStep = -1;

    /**
     * -1 waits for a freshly opened screen, 0 is filling, 1 is holding still and 2 is panning.
     */
    private static int zoomPhase;

    private static long zoomPhaseStart;

    /**
     * -1 whenever the current frame is not filled; otherwise it holds the time the current filled
     * stretch began.
     */
    private static long zoomFilledSince;

    /**
     * Fill time for the summary, or -1 when the 5-minute cap was hit first.
     */
    private static long zoomFillMs;

    private static boolean zoomShotMid;

    /**
     * Frame durations from the still phase, used for the still_p50 and still_p95 columns; cleared
     * by applyZoom.
     */
    private static final java.util.List<Long> zoomStill = new java.util.ArrayList<>();

    private static final java.util.List<Long> zoomPan = new java.util.ArrayList<>();

    /**
     * Looks the field up on GuiPersistentMap whatever the target's class is; a missing or
     * non-float field ends in IllegalStateException.
     */
    private static void setField(Object target, String name, float value) {
        try {
            Field f = com.zalmeren.voxelmap.persistent.GuiPersistentMap.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setFloat(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Nearest-rank percentile over a sorted copy, with index floor(size * p) clamped to the last
     * element. With 10 values, p 0.5 picks index 5, p 0.95 picks index 9, and p 1.0 gives 10,
     * which is clamped to 9, the maximum. An empty list gives -1.
     */
    private static long pct(java.util.List<Long> values, double p) {
        if (values.isEmpty()) {
            return -1;
        }
        java.util.List<Long> sorted = new java.util.ArrayList<>(values);
        java.util.Collections.sort(sorted);
        return sorted.get(Math.min(sorted.size() - 1, (int) (sorted.size() * p)));
    }

    private static void startZoomStep(Minecraft minecraft, com.zalmeren.voxelmap.persistent.GuiPersistentMap gui, long now) {
        // Once past the last level, it closes both writers and passes minecraft::m_91395_ to
        // m_6937_ rather than calling it directly.
        zoomStep++;
        if (zoomStep >= ZOOM_LEVELS.length) {
            finished = true;
            summary.close();
            csv.close();
            minecraft.m_6937_(minecraft::m_91395_);
            return;
        }
        com.zalmeren.voxelmap.persistent.PersistentMapSettingsManager options =
            com.zalmeren.voxelmap.VoxelConstants.getVoxelMapInstance().getPersistentMapOptions();
        // Written on every step, so the grid is off again for each step whose name does not end in
        // grid.
        options.showGrid = ZOOM_NAMES[zoomStep].endsWith("grid");
        // The reopen step keeps 1/128, the same level as the step before, so it measures a new
        // screen at an unchanged zoom.
        if (ZOOM_NAMES[zoomStep].endsWith("reopen")) {
            minecraft.m_91152_(new com.zalmeren.voxelmap.persistent.GuiPersistentMap(null));
            zoomPhase = -1; // next frame2d() call applies the zoom to the new screen
            return;
        }
        applyZoom(gui, now);
    }

    private static void applyZoom(com.zalmeren.voxelmap.persistent.GuiPersistentMap gui, long now) {
        // Writes the level into all three zoom fields and recentres on START_X/START_Z, then
        // resets the phase state so fill timing starts at now.
        setField(gui, "zoom", ZOOM_LEVELS[zoomStep]);
        setField(gui, "zoomStart", ZOOM_LEVELS[zoomStep]);
        setField(gui, "zoomGoal", ZOOM_LEVELS[zoomStep]);
        setField(gui, "mapCenterX", (float) START_X);
        setField(gui, "mapCenterZ", (float) START_Z);
        zoomPhase = 0;
        zoomPhaseStart = now;
        zoomFilledSince = -1;
        zoomShotMid = false;
        zoomStill.clear();
        zoomPan.clear();
    }

    public static void frame2d(com.zalmeren.voxelmap.persistent.GuiPersistentMap gui) {
        // opened is set only in tick(), so frames drawn before the scripted open are ignored.
        if (!ZOOM || finished || !opened) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        // lastFrame is seeded in tick() when the zoom run opens, so the first dt is not measured
        // from 0.
        long dt = now - lastFrame;
        lastFrame = now;

        if (zoomStep < 0) {
            // Origin for the t_ms column of every csv row.
            start = now;
            startZoomStep(minecraft, gui, now);
            return;
        }
        if (zoomPhase == -1) {
            applyZoom(gui, now);
            return;
        }

        // regions, unloaded, lod pending, lod resident, lod scanning
        long[] stats = gui.autotestStats();
        // For example, 1/32 is below 0.125, so that step counts as filled only when no LOD tile is
        // pending or scanning and at least one is resident.
        boolean full = ZOOM_LEVELS[zoomStep] >= 0.125f;
        boolean filled = full ? stats[0] > 0 && stats[1] == 0 : stats[2] == 0 && stats[4] == 0 && stats[3] > 0;
        // Shifting right by 20 converts bytes to MiB, so 536870912 used bytes log as 512.
        long heap = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 20;
        csv.println((now - start) + "," + ZOOM_NAMES[zoomStep] + "," + zoomPhase + "," + dt + ","
            + stats[0] + "," + stats[1] + "," + stats[2] + "," + stats[3] + "," + stats[4] + "," + heap);

        String name = ZOOM_NAMES[zoomStep];
        if (zoomPhase == 0) { // filling
            // Any unfilled frame resets the clock, so the 500 ms must be one unbroken filled
            // stretch.
            if (filled && zoomFilledSince < 0) {
                zoomFilledSince = now; // must stay filled for 500 ms
            } else if (!filled) {
                zoomFilledSince = -1;
            }
            // 300_000 ms is a 5-minute cap, after which the step moves on with a fill time of -1.
            if ((filled && now - zoomFilledSince > 500) || now - zoomPhaseStart > 300_000) {
                // Measured to when the filled stretch began, so the 500 ms hold is not counted.
                zoomFillMs = filled ? zoomFilledSince - zoomPhaseStart : -1;
                frameShot(name + "_filled");
                zoomPhase = 1;
                zoomPhaseStart = now;
            }
        } else if (zoomPhase == 1) { // still
            zoomStill.add(dt);
            // 3000 ms of frames with no movement feed the still percentiles before panning starts.
            if (now - zoomPhaseStart > 3000) {
                zoomPhase = 2;
                zoomPhaseStart = now;
            }
        } else { // panning right at this zoom
            zoomPan.add(dt);
            float zoom = ZOOM_LEVELS[zoomStep];
            // Speed is 0.150 / zoom units per ms, so units times zoom stays 0.150 per ms: 1.2
            // units per ms at 0.125 and 19.2 at 1/128, which is 76800 units over the 4 s pan.
            float x = (float) START_X + (now - zoomPhaseStart) * 0.150f / zoom;
            setField(gui, "mapCenterX", x);
            if (!zoomShotMid && now - zoomPhaseStart > 2000) {
                zoomShotMid = true;
                frameShot(name + "_pan_mid");
            }
            if (now - zoomPhaseStart > 4000) {
                // Sums each heap pool's usage as of its last collection; pools that report none
                // are skipped.
                long heapAfterGc = 0;
                for (java.lang.management.MemoryPoolMXBean pool : java.lang.management.ManagementFactory.getMemoryPoolMXBeans()) {
                    if (pool.getType() == java.lang.management.MemoryType.HEAP && pool.getCollectionUsage() != null) {
                        heapAfterGc += pool.getCollectionUsage().getUsed();
                    }
                }
                heapAfterGc >>= 20;
                // Column order must match the summary2d header written in tick().
                summary.println(name + "," + zoom + "," + zoomFillMs + ","
                    + pct(zoomStill, 0.50) + "," + pct(zoomStill, 0.95) + ","
                    + pct(zoomPan, 0.50) + "," + pct(zoomPan, 0.95) + "," + pct(zoomPan, 1.0) + ","
                    + heap + "," + heapAfterGc + "," + stats[0] + "," + stats[3]);
                summary.flush();
                csv.flush();
                // Passes the same screen, which startZoomStep either reuses or replaces for a
                // reopen step.
                startZoomStep(minecraft, gui, now);
            }
        }
    }

    private static final boolean SCEN = "scenario".equals(CONFIG.getProperty("voxelmap.autotest.mode"));

    /**
     * NX, NY and NZ are the nether coordinates used by the teleport in scenario step 11.
     */
    private static final double NX = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.nx", "300"));

    private static final double NZ = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.nz", "300"));

    private static final double NY = Double.parseDouble(CONFIG.getProperty("voxelmap.autotest.ny", "80"));

    /**
     * Earliest time the next scenario step may run; scenTick returns until then.
     */
    private static long scenAt;

    private static int scenStep;

    private static PrintWriter scenLog;

    /**
     * Flushes on every line so that each entry is in the file right away, whatever happens after
     * it.
     */
    private static void log(String line) {
        scenLog.println(System.currentTimeMillis() + " " + line);
        scenLog.flush();
    }

    /**
     * Sorted paths with size and modification time make listings taken under different tags
     * comparable line by line. A missing directory makes Files.walk throw, which ends up as an
     * ERROR line in scenTick.
     */
    private static void listing(String tag) {
        File root = new File(net.minecraft.client.Minecraft.m_91087_().f_91069_,
            "saves/" + CONFIG.getProperty("voxelmap.autotest.world", "map3dtest") + "/data/voxelmap");
        try (java.util.stream.Stream<Path> walk = Files.walk(root.toPath())) {
            walk.filter(Files::isRegularFile).sorted().forEach(p -> {
                try {
                    log("LIST " + tag + " " + root.toPath().relativize(p) + " " + Files.size(p)
                        + " " + Files.getLastModifiedTime(p).toMillis());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a declared GuiPersistentMap field by name; a target of another class makes Field.get
     * throw IllegalArgumentException.
     */
    private static Object field(Object target, String name) {
        try {
            Field f = com.zalmeren.voxelmap.persistent.GuiPersistentMap.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Forwards code, 0 and mods to m_7933_ on the screen in f_91080_, so it needs a screen to be
     * open.
     */
    private static void key(Minecraft minecraft, int code, int mods) {
        minecraft.f_91080_.m_7933_(code, 0, mods);
    }

    private static void panelState(Minecraft minecraft, String tag) {
        Object panel = field(minecraft.f_91080_, "exportPanel");
        // A null panel logs focused=none without the cast; a non-null one must implement
        // ContainerEventHandler.
        Object focused = panel == null ? null : ((net.minecraft.client.gui.components.events.ContainerEventHandler) panel).m_7222_();
        log("STATE " + tag + " panel=" + (panel != null) + " focused="
            + (focused == null ? "none" : focused.getClass().getSimpleName() + ":" + focused));
    }

    private static void command(Minecraft minecraft, String cmd) {
        minecraft.f_91074_.f_108617_.m_246623_(cmd);
    }

    private static void openMap(Minecraft minecraft, boolean threeD) {
        // The option is written before the new screen is created and shown.
        VoxelConstants.getVoxelMapInstance().getPersistentMapOptions().worldmap3d = threeD;
        minecraft.m_91152_(new com.zalmeren.voxelmap.persistent.GuiPersistentMap(null));
    }

    private static void scenTick(Minecraft minecraft) {
        // One step runs per eligible tick, and each waits its own delay before the next.
        long now = System.currentTimeMillis();
        if (now < scenAt) {
            return;
        }
        // Default delay, kept by a step that throws before setting its own.
        long wait = 1500;
        log("POS step=" + scenStep + " dim=" + minecraft.f_91073_.m_46472_().m_135782_()
            + " " + minecraft.f_91074_.m_20182_()
            + " chunks=" + minecraft.f_91073_.m_7726_().m_8482_());
        try {
            switch (scenStep) {
                case 0 -> { listing("start"); openMap(minecraft, false); wait = 6000; }
                case 1 -> { shot("s4_2d"); wait = 500; }
                case 2 -> {
                    try {
                        // openExportPanel is private, so it is invoked by reflection on the
                        // current screen.
                        java.lang.reflect.Method m = com.zalmeren.voxelmap.persistent.GuiPersistentMap.class.getDeclaredMethod("openExportPanel");
                        m.setAccessible(true);
                        m.invoke(minecraft.f_91080_);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    wait = 1500;
                }
                case 3 -> { panelState(minecraft, "opened"); shot("s4_export_open"); wait = 800; }
                case 4 -> { key(minecraft, 258, 0); wait = 600; }
                case 5 -> { panelState(minecraft, "tab1"); shot("s4_export_tab1"); key(minecraft, 258, 0); wait = 600; }
                case 6 -> { panelState(minecraft, "tab2"); key(minecraft, 258, 0); wait = 600; }
                case 7 -> { panelState(minecraft, "tab3"); shot("s4_export_tab3"); key(minecraft, 258, 1); wait = 600; }
                // Turns 3D on while the export panel is still open; the next step records the
                // panel state after the switch.
                case 8 -> { panelState(minecraft, "shifttab");
                    VoxelConstants.getVoxelMapInstance().getPersistentMapOptions().worldmap3d = true;
                    wait = 2500; }
                case 9 -> { panelState(minecraft, "after3d"); shot("s4_3d_after_export");
                    VoxelConstants.getVoxelMapInstance().getPersistentMapOptions().worldmap3d = false; wait = 2000; }
                case 10 -> { panelState(minecraft, "back2d"); minecraft.m_91152_(null); wait = 3000; }
                case 11 -> { shot("s3_overworld_minimap_before");
                    command(minecraft, "execute in minecraft:the_nether run tp @s " + NX + " " + NY + " " + NZ); wait = 1000; }
                // Shot names give the time since the teleport: 1 s, then 1+2 = 3 s, 3+6 = 9 s,
                // 9+12 = 21 s and 21+20 = 41 s, give or take a tick.
                case 12 -> { shot("s3_nether_minimap_1s"); wait = 2000; }
                case 13 -> { shot("s3_nether_minimap_3s"); wait = 6000; }
                case 14 -> { shot("s2_nether_minimap_9s"); wait = 12000; }
                case 15 -> { shot("s2_nether_minimap_21s"); wait = 20000; }
                case 16 -> { shot("s2_nether_minimap_41s");
                    listing("nether_41s"); openMap(minecraft, false); wait = 6000; }
                case 17 -> { shot("s2_nether_2d"); openMap(minecraft, true); wait = 15000; }
                case 18 -> { shot("s2_nether_3d_15s");
                    minecraft.m_91152_(null);
                    // Goes back to the overworld at START_X/START_Z with y set to 200.
                    command(minecraft, "execute in minecraft:overworld run tp @s " + START_X + " 200 " + START_Z);
                    wait = 1000; }
                case 19 -> { shot("s3_overworld_minimap_1s"); wait = 2000; }
                case 20 -> { shot("s3_overworld_minimap_3s"); wait = 9000; }
                case 21 -> { shot("s3_overworld_minimap_12s"); wait = 20000; }
                case 22 -> { shot("s3_overworld_minimap_32s"); listing("back_overworld"); wait = 1000; }
                // Any step number past 22 ends the run; return skips scheduling, since no later
                // step exists.
                default -> {
                    try {
                        listing("end");
                    } catch (RuntimeException e) {
                        log("ERROR step " + scenStep + " " + e);
                    }
                    finished = true;
                    scenLog.close();
                    minecraft.m_91395_();
                    return;
                }
            }
        } catch (RuntimeException e) {
            // Failures are logged and the script carries on, so one broken step does not stop the
            // later shots.
            log("ERROR step " + scenStep + " " + e);
        }
        scenStep++;
        // Measured after the step ran, so time spent in the step does not shorten its delay.
        scenAt = System.currentTimeMillis() + wait;
    }

    /**
     * -1 until the first frame() call, which starts step 0.
     */
    private static int step = -1;

    /**
     * False while a step is moving, true while it waits to be filled.
     */
    private static boolean settling;

    private static long phaseStart;

    private static long lastFrame;

    private static long start;

    private static long stableSince;

    private static int shots;

    /**
     * Guards the single halfway-through-motion shot of the current step; reset in nextStep.
     */
    private static boolean shotMotionEnd;

    private static boolean shotSettle3;

    private static PrintWriter csv;

    private static PrintWriter summary;

    private static int ticks;

    private static boolean opened;

    private static boolean finished;

    /**
     * Largest hole count seen during the current step's motion phase.
     */
    private static long peakHoles;

    private static long motionEndHoles;

    /**
     * Wanted-tile count captured at the moment motion ended.
     */
    private static long motionEndWanted;

    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing runs until both f_91073_ and f_91074_ are non-null.
        if (finished || minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        if (UI && opened) {
            uiTick(minecraft);
            return;
        }
        if (SCEN && opened) {
            scenTick(minecraft);
            return;
        }
        // Waits at least 300 ticks, and then only for a tick when f_91080_ is null, before opening
        // once.
        if (++ticks >= 300 && !opened && minecraft.f_91080_ == null) {
            opened = true;
            com.zalmeren.voxelmap.persistent.PersistentMapSettingsManager options =
                com.zalmeren.voxelmap.VoxelConstants.getVoxelMapInstance().getPersistentMapOptions();
            // Only the default run starts in 3D; the ui and scenario runs switch it themselves.
            options.worldmap3d = !UI && !SCEN && !ZOOM;
            if (ZOOM) {
                // Sets MIN_ZOOM from power -7; 1/128, the smallest entry of ZOOM_LEVELS, is 2 to
                // the power -7.
                options.setFloatValue(com.zalmeren.voxelmap.gui.overridden.EnumOptionsMinimap.MIN_ZOOM,
                    com.zalmeren.voxelmap.persistent.PersistentMapSettingsManager.powerToSlider(-7));
                try {
                    Files.createDirectories(OUT.toPath());
                    csv = new PrintWriter(new File(OUT, "frames2d.csv"));
                    summary = new PrintWriter(new File(OUT, "summary2d.csv"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                csv.println("t_ms,step,phase,dt_ms,regions,unloaded,lod_pending,lod_resident,lod_scanning,heap_mb");
                summary.println("step,zoom,fill_ms,still_p50,still_p95,pan_p50,pan_p95,pan_max,heap_mb,heap_after_gc_mb,regions,lod_tiles");
                lastFrame = System.currentTimeMillis();
                minecraft.m_91152_(new com.zalmeren.voxelmap.persistent.GuiPersistentMap(null));
                return;
            }
            if (SCEN) {
                OUT.mkdirs();
                try {
                    scenLog = new PrintWriter(new File(OUT, "scenario.log"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                // The first scenario step runs 2 s after opening.
                scenAt = System.currentTimeMillis() + 2000;
                return;
            }
            if (UI) {
                OUT.mkdirs();
                uiStart = System.currentTimeMillis();
                minecraft.m_91152_(new com.zalmeren.voxelmap.persistent.GuiPersistentMap(null));
                return;
            }
            try {
                Files.createDirectories(OUT.toPath());
                // The default run uses frames.csv and summary.csv, separate from the zoom run's
                // *2d files.
                csv = new PrintWriter(new File(OUT, "frames.csv"));
                summary = new PrintWriter(new File(OUT, "summary.csv"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            csv.println("t_ms,step,phase,dt_ms,cx,cz,wanted,any,exact,holes,stale,inflight,coarse,queue,quads");
            summary.println("step,motion_ms,time_to_filled_ms,peak_holes_during_motion,holes_at_motion_end,wanted_at_end");
            minecraft.m_91152_(new com.zalmeren.voxelmap.persistent.GuiPersistentMap(null));
        }
    }

    public static void frame(ObliqueMapView view, int width, int height) {
        // The ui, scenario and zoom runs never use this hook, and nor does anything before tick
        // opens the run or after it ends.
        if (finished || UI || SCEN || ZOOM || !opened) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first call sets centre and zoom 4, then starts step 0, cold, which has no motion and
        // settles right away.
        if (step < 0) {
            start = now;
            lastFrame = now;
            view.setCenter(START_X, START_Z);
            view.setZoom(4);
            nextStep(view, now, width, height);
            return;
        }
        long dt = now - lastFrame;
        lastFrame = now;
        Step current = STEPS[step];
        long[] stats = view.autotestStats();
        // wanted tiles that have nothing to draw yet
        long holes = stats[0] - stats[1];

        if (!settling) {
            if (now - phaseStart < current.millis) {
                // Scaled by frame time, so at panY -300 a 16 ms frame moves -4.8 units.
                view.pan(current.panX * dt / 1000, current.panY * dt / 1000);
                peakHoles = Math.max(peakHoles, holes);
                // one shot halfway through the motion
                if (!shotMotionEnd && now - phaseStart > current.millis / 2) {
                    shotMotionEnd = true;
                    frameShot(current.name + "_mid");
                }
            } else {
                // The row is only begun here with print; settling completes it with println, so
                // these two writes must stay paired.
                frameShot(current.name + "_motion_end");
                summary.print(current.name + "," + current.millis + ",");
                settling = true;
                phaseStart = now;
                stableSince = -1;
                shotSettle3 = false;
                motionEndHoles = holes;
                motionEndWanted = stats[0];
            }
        } else {
            // needs wanted tiles and drawn quads, so an empty tile set does not count as filled
            boolean filled = stats[0] > 0 && stats[6] > 0 && stats[2] == stats[0] && stats[3] == 0 && stats[4] == 0 && stats[5] == 0;
            if (filled && stableSince < 0) {
                stableSince = now;
            } else if (!filled) {
                stableSince = -1;
            }
            if (!shotSettle3 && now - phaseStart > 3000) {
                shotSettle3 = true;
                frameShot(current.name + "_settle3s");
            }
            // Filled must hold for more than 600 ms without a break.
            boolean done = filled && now - stableSince > 600;
            if (done || now - phaseStart > SETTLE_TIMEOUT) {
                // Counted from the start of settling to when the stable stretch began, or -1 after
                // SETTLE_TIMEOUT.
                long filledMs = done ? stableSince - phaseStart : -1;
                frameShot(current.name + "_filled");
                summary.println(filledMs + "," + peakHoles + "," + motionEndHoles + "," + motionEndWanted);
                summary.flush();
                nextStep(view, now, width, height);
                // nextStep closes csv after the last step, so the row below must not be written.
                if (finished) {
                    return;
                }
            }
        }
        // Column order matches the frames.csv header; stale is any minus exact.
        csv.println((now - start) + "," + current.name + "," + (settling ? "settle" : "move") + "," + dt + ","
            + String.format(java.util.Locale.ROOT, "%.1f,%.1f", view.getCenterX(), view.getCenterZ()) + ","
            + stats[0] + "," + stats[1] + "," + stats[2] + "," + holes + "," + (stats[1] - stats[2]) + ","
            + stats[3] + "," + stats[4] + "," + stats[5] + "," + stats[6]);
    }

    private static void nextStep(ObliqueMapView view, long now, int width, int height) {
        // Past the last step it closes both writers and passes m_91395_ to m_6937_.
        step++;
        if (step >= STEPS.length) {
            finished = true;
            csv.close();
            summary.close();
            Minecraft.m_91087_().m_6937_(Minecraft.m_91087_()::m_91395_);
            return;
        }
        Step next = STEPS[step];
        settling = false;
        phaseStart = now;
        peakHoles = 0;
        shotMotionEnd = false;
        if (next.zoomNotches != 0) {
            // Zooms around the centre of the given width and height.
            view.zoomAt(width / 2.0, height / 2.0, next.zoomNotches);
        }
        if (next.rotate != 0) {
            view.rotate(next.rotate);
        }
        if (next.millis == 0) {
            // steps without motion go straight to settling
            phaseStart = now - 1;
        }
    }

    private static void shot(String name) {
        // Taken immediately. The running counter gives a two-digit prefix, so files sort in
        // capture order; frameShot shares the counter.
        Minecraft minecraft = Minecraft.m_91087_();
        Screenshot.m_92295_(OUT, String.format("%02d_%s.png", shots++, name), minecraft.m_91385_(), component -> {
        });
    }

    // defers the screenshot to the client's task queue
    private static void frameShot(String name) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The name and number are fixed now, so shots keep their order even though the capture
        // runs later.
        String file = String.format("%02d_%s.png", shots++, name);
        minecraft.m_6937_(() -> Screenshot.m_92295_(OUT, file, minecraft.m_91385_(), component -> {
        }));
    }
}
