/*
 * Part of the host stand-in: the launcher's game. It plays Minecraft and NeoForge and no more: it
 * finds the mod's entry from its metadata, constructs it with a mod event bus, posts the
 * registration events, joins a world it builds (LauncherWorld) with a local player, and then runs
 * what its arguments ask. At the end of a run it posts the game's shutting-down event. The mod's
 * own code does the rest.
 */
package launcher;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class Game {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern TELEPORT = Pattern.compile("(?:execute in (\\S+) run )?tp @s (\\S+) (\\S+) (\\S+)");
    private static final Pattern MIXIN_CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");
    /** The world a game joins at its start. */
    public static final String FIRST_WORLD = "world";
    /** The client ticks 20 times a second. */
    private static final long TICK_NANOS = 50_000_000L;
    /** Frames of --run come about 60 a second. */
    private static final long FRAME_MILLIS = 16L;

    public final Minecraft minecraft;
    public final ModEventBus modBus = new ModEventBus();
    public final Object mod;
    /** The key bindings the mod registered. */
    public final List<KeyMapping> keyMappings;
    /** The joined world's name and its dimensions' levels, by dimension path. */
    private String worldName;
    private final Map<String, ClientLevel> dimensions = new HashMap<>();

    private Game(File gameDirectory) throws ReflectiveOperationException, IOException {
        NetworkRegistry.clear();
        ((ModEventBus) NeoForge.EVENT_BUS).clear();
        // The game makes its config folder before mods load.
        Files.createDirectories(gameDirectory.toPath().resolve("config"));
        this.minecraft = new Minecraft(gameDirectory);
        this.minecraft.getConnection().commandHandler = this::runCommand;
        LauncherMobs.registerRenderers(this.minecraft.getEntityRenderDispatcher());
        Class<?> entry = findEntry(Game.class.getClassLoader());
        this.mod = entry.getConstructor(net.neoforged.bus.api.IEventBus.class).newInstance(this.modBus);
        this.modBus.post(new RegisterPayloadHandlersEvent());
        this.modBus.post(new RegisterClientPayloadHandlersEvent());
        this.keyMappings = this.modBus.post(new RegisterKeyMappingsEvent()).mappings();
        this.joinWorld(FIRST_WORLD);
    }

    /** Starts the game in {@code gameDirectory} with the mod found on the class path. */
    public static Game start(File gameDirectory) throws ReflectiveOperationException, IOException {
        return new Game(gameDirectory);
    }

    /** The mod ids and mixin configs named by every META-INF/neoforge.mods.toml on the class path. */
    public static List<String[]> modMetadata(ClassLoader loader) throws IOException {
        List<String[]> mods = new ArrayList<>();
        Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            String toml;
            try (InputStream in = tomls.nextElement().openStream()) {
                toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher id = MOD_ID.matcher(toml);
            Matcher mixin = MIXIN_CONFIG.matcher(toml);
            while (id.find()) {
                mods.add(new String[] {id.group(1), mixin.find() ? mixin.group(1) : null});
            }
        }
        return mods;
    }

    /** The class annotated @Mod with the id from the metadata, searched in the metadata's class-path entry. */
    static Class<?> findEntry(ClassLoader loader) throws IOException, ClassNotFoundException {
        List<String[]> mods = modMetadata(loader);
        if (mods.isEmpty()) {
            throw new IllegalStateException("no META-INF/neoforge.mods.toml on the class path");
        }
        String modId = mods.get(0)[0];
        URL toml = loader.getResource("META-INF/neoforge.mods.toml");
        Path root;
        try {
            root = Path.of(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("mod metadata is not in a class folder: " + toml, e);
        }
        byte[] marker = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(root)) {
            classes = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : classes) {
            if (!contains(Files.readAllBytes(file), marker)) {
                continue;
            }
            String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            Class<?> type = Class.forName(name, false, loader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                return type;
            }
        }
        throw new IllegalStateException("no @Mod(\"" + modId + "\") class under " + root);
    }

    private static boolean contains(byte[] bytes, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= bytes.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (bytes[i + j] != marker[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /** Delivers a payload from the server to its client handler, as the connection would. */
    @SuppressWarnings("unchecked")
    public void deliver(Identifier id, byte[] body) {
        NetworkRegistry.Entry entry = NetworkRegistry.get(id);
        if (entry == null || entry.clientHandler == null) {
            throw new IllegalStateException("no client handler for " + id);
        }
        CustomPacketPayload payload = ((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) entry.codec)
                .decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(body)));
        ((net.neoforged.neoforge.network.handling.IPayloadHandler<CustomPacketPayload>) entry.clientHandler)
                .handle(payload, new IPayloadContext() {
                    @Override
                    public void enqueueWork(Runnable task) {
                        Game.this.minecraft.execute(task);
                    }
                });
        this.minecraft.runAllTasks();
    }

    public void tick() {
        this.minecraft.tick();
    }

    /** Draws one frame. */
    public void frame() {
        this.minecraft.renderFrame();
    }

    /** Shows a scoreboard sidebar of {@code entries} scores in the current level. */
    public void sidebar(int entries) {
        Scoreboard scoreboard = this.minecraft.level.getScoreboard();
        Objective objective = scoreboard.addObjective("sidebar", Component.literal("Scores"));
        for (int i = 0; i < entries; i++) {
            scoreboard.setScore("Player" + i, objective, entries - i);
        }
        scoreboard.setDisplayObjective(DisplaySlot.SIDEBAR, objective);
    }

    /**
     * Joins the world {@code name}: the server of that name sends a newly built level (its hills
     * shaped by the name), the local player stands in it at the origin, and the game posts that
     * the player logged in.
     */
    public void joinWorld(String name) {
        this.minecraft.setCurrentServer(new ServerData(name, name));
        ClientLevel level = LauncherWorld.build(name.hashCode());
        this.worldName = name;
        this.dimensions.clear();
        this.dimensions.put("overworld", level);
        this.minecraft.level = level;
        this.minecraft.player = new LocalPlayer(level, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"));
        level.addEntity(this.minecraft.player);
        this.move(0, 0);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /**
     * Moves the player into a dimension of the joined world, "overworld" or "the_nether" (built
     * when first entered), at x, y, z, as the server does on a teleport across dimensions.
     */
    public void enterDimension(String dimension, double x, double y, double z) {
        ClientLevel level = this.dimensions.computeIfAbsent(dimension, d -> switch (d) {
            case "the_nether" -> LauncherWorld.buildNether(this.worldName.hashCode());
            case "overworld" -> LauncherWorld.build(this.worldName.hashCode());
            default -> throw new IllegalArgumentException("no dimension " + d);
        });
        if (level != this.minecraft.level) {
            this.minecraft.level.removeEntity(this.minecraft.player);
            this.minecraft.level = level;
            this.minecraft.player = new LocalPlayer(level, this.minecraft.player.getGameProfile());
            level.addEntity(this.minecraft.player);
        }
        this.minecraft.player.setPos(x, y, z);
    }

    /** Plays the server's side of the player's commands: {@code tp @s X Y Z}, optionally after {@code execute in DIMENSION run}. */
    private void runCommand(String command) {
        Matcher tp = TELEPORT.matcher(command);
        if (!tp.matches()) {
            System.out.println("command not run: " + command);
            return;
        }
        String dimension = tp.group(1) == null ? this.minecraft.level.dimension().identifier().getPath() : Identifier.parse(tp.group(1)).getPath();
        this.enterDimension(dimension, Double.parseDouble(tp.group(2)), Double.parseDouble(tp.group(3)), Double.parseDouble(tp.group(4)));
        System.out.println("command run: " + command);
    }

    /** Puts the player on the ground at block x, z (under a ceiling, on the floor). */
    public void move(int x, int z) {
        this.minecraft.player.setPos(x + 0.5, LauncherWorld.groundY(this.minecraft.level, x, z) + 1, z + 0.5);
    }

    /** Puts a mob of type {@code id} on the ground at block x, z of the level. */
    public void mob(String id, int x, int z) {
        Entity mob = LauncherMobs.spawn(this.minecraft.level, id, x + 0.5, LauncherWorld.groundY(this.minecraft.level, x, z) + 1, z + 0.5);
        System.out.println("mob " + id + " at " + mob.getX() + " " + mob.getY() + " " + mob.getZ());
    }

    /** Posts the game's shutting-down event, as the client does when it stops. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
    }

    public List<ClientPacketListener.SentPacket> sentPackets() {
        return this.minecraft.getConnection().drainSent();
    }

    /** Prints the registered payload types. */
    public void printRegistrations() {
        for (Map.Entry<Identifier, NetworkRegistry.Entry> e : NetworkRegistry.entries().entrySet()) {
            NetworkRegistry.Entry entry = e.getValue();
            System.out.println("payload " + e.getKey() + " " + entry.flow + " version " + entry.version
                    + (entry.optional ? " optional" : "") + (entry.clientHandler != null ? " client-handler" : "")
                    + (entry.serverHandler != null ? " server-handler" : ""));
        }
        for (KeyMapping mapping : this.keyMappings) {
            System.out.println("key " + mapping.getName() + " " + mapping.getCategory() + " key " + mapping.getKey());
        }
    }

    private final java.util.Set<Identifier> shownTextures = new java.util.HashSet<>();

    /** Prints the textures registered since the last call. */
    private void printTextures() {
        for (Identifier id : this.minecraft.getTextureManager().textures().keySet()) {
            if (this.shownTextures.add(id)) {
                System.out.println("texture registered " + id);
            }
        }
    }

    private void printSent() {
        for (ClientPacketListener.SentPacket packet : this.sentPackets()) {
            StringBuilder hex = new StringBuilder();
            for (byte b : packet.data()) {
                hex.append(String.format("%02x", b));
            }
            System.out.println("sent " + packet.id() + " " + packet.data().length + " bytes " + hex);
        }
    }

    /** Runs the steps its arguments name, in order; see the README for the list. */
    public static void main(String[] args) throws Exception {
        File gameDirectory = new File("run");
        List<String> steps = new ArrayList<>(List.of(args));
        if (steps.size() >= 2 && steps.get(0).equals("--game-dir")) {
            gameDirectory = new File(steps.get(1));
            steps = steps.subList(2, steps.size());
        }
        Files.createDirectories(gameDirectory.toPath());
        Game game = start(gameDirectory);
        System.out.println("started mod " + game.mod.getClass().getName());
        game.printRegistrations();
        System.out.println("joined world " + FIRST_WORLD);
        printPlayer(game);
        game.printSent();
        for (int i = 0; i < steps.size(); i++) {
            String step = steps.get(i);
            switch (step) {
                case "--payload" -> {
                    String[] spec = steps.get(++i).split("=", 2);
                    game.deliver(Identifier.parse(spec[0]), Files.readAllBytes(Path.of(spec[1])));
                    System.out.println("delivered " + spec[0] + " from " + spec[1]);
                }
                case "--ticks" -> {
                    int n = Integer.parseInt(steps.get(++i));
                    long start = System.nanoTime();
                    for (int t = 0; t < n; t++) {
                        game.tick();
                        Thread.sleep(Math.max(0L, (start + (t + 1) * TICK_NANOS - System.nanoTime()) / 1_000_000L));
                    }
                    System.out.println("ticked " + n);
                }
                case "--frames" -> {
                    int n = Integer.parseInt(steps.get(++i));
                    for (int f = 0; f < n; f++) {
                        game.frame();
                    }
                    System.out.println("drew " + n + " frames");
                }
                case "--sidebar" -> {
                    int n = Integer.parseInt(steps.get(++i));
                    game.sidebar(n);
                    System.out.println("sidebar of " + n + " scores");
                }
                case "--border" -> {
                    double size = Double.parseDouble(steps.get(++i));
                    game.minecraft.level.getWorldBorder().setSize(size);
                    System.out.println("world border " + size + " wide around 0,0");
                }
                case "--mob" -> game.mob(steps.get(++i), Integer.parseInt(steps.get(++i)), Integer.parseInt(steps.get(++i)));
                case "--draw" -> {
                    for (String line : DrawRecord.drain()) {
                        System.out.println(line);
                    }
                }
                case "--move" -> {
                    game.move(Integer.parseInt(steps.get(++i)), Integer.parseInt(steps.get(++i)));
                    printPlayer(game);
                }
                case "--world" -> {
                    String name = steps.get(++i);
                    game.joinWorld(name);
                    System.out.println("joined world " + name);
                    printPlayer(game);
                }
                case "--wait" -> Thread.sleep(Long.parseLong(steps.get(++i)));
                case "--drag" -> Screens.drag(game.minecraft, steps.get(++i));
                case "--dimension" -> {
                    String name = steps.get(++i);
                    game.enterDimension(name, 0.5, 0.0, 0.5);
                    game.move(0, 0);
                    System.out.println("entered " + name);
                    printPlayer(game);
                }
                case "--run" -> {
                    // Ticks 20 a second and draws a frame between, until the client stops or the time is up;
                    // the DrawRecord keeps only the last frame.
                    long start = System.nanoTime();
                    long end = start + Long.parseLong(steps.get(++i)) * 1_000_000_000L;
                    int ticks = 0;
                    int frames = 0;
                    while (game.minecraft.isRunning() && System.nanoTime() < end) {
                        if (System.nanoTime() >= start + ticks * TICK_NANOS) {
                            game.tick();
                            ticks++;
                        }
                        DrawRecord.drain();
                        game.frame();
                        frames++;
                        Thread.sleep(FRAME_MILLIS);
                    }
                    System.out.println("ran " + ticks + " ticks and " + frames + " frames" + (game.minecraft.isRunning() ? "" : "; the client stopped"));
                }
                case "--screen" -> Screens.open(game.minecraft, steps.get(++i));
                case "--key" -> Screens.key(game.minecraft, steps.get(++i));
                case "--type" -> Screens.type(game.minecraft, steps.get(++i));
                case "--click" -> Screens.click(game.minecraft, steps.get(++i));
                case "--scroll" -> Screens.scroll(game.minecraft, Integer.parseInt(steps.get(++i)));
                case "--open-world" -> Screens.openWorld(game.minecraft, steps.get(++i));
                default -> throw new IllegalArgumentException("unknown step " + step);
            }
            game.printSent();
            game.printTextures();
        }
        game.stop();
        System.out.println("stopped");
    }

    private static void printPlayer(Game game) {
        LocalPlayer player = game.minecraft.player;
        System.out.println("player at " + player.getX() + " " + player.getY() + " " + player.getZ());
    }
}
