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
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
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
    /** The GUI's size in scaled pixels. */
    public int guiWidth = 427;
    public int guiHeight = 240;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread clientThread;
    private final ClientPacketListener connection = new ClientPacketListener();
    private final TextureManager textureManager = new TextureManager();
    private final Window window = new Window();
    public final Gui gui = new Gui(this);
    private final RenderTarget mainRenderTarget = new RenderTarget(this.window.getWidth(), this.window.getHeight());
    private ServerData currentServer;
    public final GameRenderer gameRenderer = new GameRenderer();
    private final BlockColors blockColors = new BlockColors();
    private final ResourceManager resourceManager = new ResourceManager();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.clientThread = Thread.currentThread();
        instance = this;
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

    /** One frame: the queued tasks run, then the HUD is drawn over the world into a fresh GUI frame. */
    public GuiGraphicsExtractor renderFrame() {
        this.runAllTasks();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(this.guiWidth, this.guiHeight);
        if (this.level != null && this.player != null) {
            this.gui.render(graphics);
        }
        return graphics;
    }

    public BlockColors getBlockColors() {
        return this.blockColors;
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

    public void setScreen(Screen screen) {
        this.gui.setScreen(screen);
    }

    public ServerData getCurrentServer() {
        return this.currentServer;
    }

    /** The launcher joins a server. */
    public void setCurrentServer(ServerData currentServer) {
        this.currentServer = currentServer;
    }
}
