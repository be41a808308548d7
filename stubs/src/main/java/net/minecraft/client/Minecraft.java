/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;

/** The client: its game folder, connection and the queue of tasks run on the client thread. */
public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public ClientLevel level;
    public LocalPlayer player;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    /** The GUI's size in scaled pixels. */
    public int guiWidth = 427;
    public int guiHeight = 240;
    public Screen screen;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread clientThread;
    private final ClientPacketListener connection = new ClientPacketListener();
    private final TextureManager textureManager = new TextureManager();
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new RenderTarget(this.window.getWidth(), this.window.getHeight());
    private final ResourceManager resourceManager = new ResourceManager();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final BlockColors blockColors = BlockColors.createDefault();
    private final ModelManager modelManager = new ModelManager(this.blockColors);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private ServerData currentServer;
    private volatile boolean running = true;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.clientThread = Thread.currentThread();
        instance = this;
        // The block atlas is loaded with the models when the client starts.
        this.textureManager.register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS));
        // Made once the client is the instance, as the game does: its camera is read through it.
        this.gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues a task for the client thread; it runs at the next runAllTasks. */
    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.clientThread;
    }

    /** Runs the queued tasks, as the client does once per tick and frame. */
    public void runAllTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            task.run();
        }
    }

    /** One client tick: the queued tasks run; the mod's tick hook follows at its end. */
    public void tick() {
        this.runAllTasks();
    }

    /**
     * One frame: the queued tasks run, the level is drawn from the camera, then the HUD over the
     * world and the open screen over both, into a fresh GUI frame.
     */
    public GuiGraphicsExtractor renderFrame() {
        this.runAllTasks();
        float partialTick = this.timer.getGameTimeDeltaPartialTick(false);
        if (this.level != null && this.player != null) {
            this.gameRenderer.renderLevel(this.timer);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(this.guiWidth, this.guiHeight);
        if (this.level != null && this.player != null) {
            this.gui.render(graphics);
        }
        if (this.screen != null) {
            this.screen.renderWithTooltip(graphics, (int) this.mouseHandler.xpos(), (int) this.mouseHandler.ypos(), partialTick);
        }
        return graphics;
    }

    /** Asks the client to stop; the launcher ends its run loop. */
    public void stop() {
        this.running = false;
    }

    public boolean isRunning() {
        return this.running;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public ClientPacketListener getConnection() {
        return this.connection;
    }

    public Window getWindow() {
        return this.window;
    }

    public RenderTarget getMainRenderTarget() {
        return this.mainRenderTarget;
    }

    /** The old screen is told it was removed; the new one is opened at the window's GUI size. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
    }

    public BlockColors getBlockColors() {
        return this.blockColors;
    }

    public ModelManager getModelManager() {
        return this.modelManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return this.entityRenderDispatcher;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    public DeltaTracker.Timer getTimer() {
        return this.timer;
    }

    public ServerData getCurrentServer() {
        return this.currentServer;
    }

    /** The launcher joins a server. */
    public void setCurrentServer(ServerData currentServer) {
        this.currentServer = currentServer;
    }
}
