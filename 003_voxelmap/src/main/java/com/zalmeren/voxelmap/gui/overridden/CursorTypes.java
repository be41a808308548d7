/*
 * Tracks which standard GLFW cursor the current frame wants and applies it to the game window once
 * the frame ends. A frame starts with beginFrame clearing the request, widgets call request while
 * rendering, and endFrame on the render thread compares the request with the cursor last applied.
 * Both values are static and shared by all screens. The native cursor for each constant is created
 * on first use and kept on that constant.
 */
package com.zalmeren.voxelmap.gui.overridden;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Standard GLFW cursor shapes that a screen can request per frame. The native cursor handle is
 * created lazily and cached for reuse.
 */
public enum CursorTypes {
    ARROW(221185),
    CROSSHAIR(221187),
    POINTING_HAND(221188);

    /**
     * Set during the frame and cleared by beginFrame; null means no widget asked for a special
     * cursor.
     */
    private static CursorTypes requested;
    /**
     * Last cursor passed to GLFW; ARROW is stored as null because both mean the window's default
     * cursor.
     */
    private static CursorTypes applied;

    private final int shape;
    /**
     * Native GLFW cursor, 0 until first applied; shared by every later use of this constant.
     */
    private long handle;

    private CursorTypes(final int shape) {
        this.shape = shape;
    }

    public static void request(final CursorTypes cursor) {
        requested = cursor;
    }

    public static void beginFrame() {
        requested = null;
    }

    public static void endFrame() {
        RenderSystem.assertOnRenderThread();
        final CursorTypes cursor = requested;
        if (cursor == applied) {
            return;
        }
        if (cursor == null && applied == null) {
            return;
        }

        final long window = Minecraft.getInstance().getWindow().getWindow();
        if (cursor == null || cursor == ARROW) {
            GLFW.glfwSetCursor(window, 0L);
        } else {
            CursorTypes self = cursor;
            if (self.handle == 0L) {
                self.handle = GLFW.glfwCreateStandardCursor(self.shape);
            }
            GLFW.glfwSetCursor(window, self.handle);
        }
        // Recording ARROW as null keeps it equal to the cleared state.
        applied = cursor == ARROW ? null : cursor;
    }
}
