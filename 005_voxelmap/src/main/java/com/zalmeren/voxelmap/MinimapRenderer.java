/*
 * Draws the minimap into an offscreen framebuffer from a snapshot of map state held in
 * MinimapLogicOutput. renderToFbo clears the target, sets an orthographic projection sized to the
 * perceptual area and opens one render pass. It then draws, in order, the map, frame, waypoints,
 * player arrow, text and radar. Each step appends quads to a shared mapped vertex buffer and
 * issues one indexed draw covering only the quads it added. Text uses a font atlas that
 * reloadResources fills and stitches, and the two records carry the picture-in-picture placement
 * and the per-frame inputs.
 */
package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.interfaces.IRadar;
import com.zalmeren.voxelmap.textures.FontRendererWithAtlas;
import com.zalmeren.voxelmap.textures.Sprite;
import com.zalmeren.voxelmap.textures.TextureAtlas;
import com.zalmeren.voxelmap.util.GameVariableAccessShim;
import com.zalmeren.voxelmap.util.ImageUtils;
import com.zalmeren.voxelmap.util.MinimapFbo;
import com.zalmeren.voxelmap.util.MutableNativeImageBackedTexture;
import com.zalmeren.voxelmap.util.RenderHelper;
import com.zalmeren.voxelmap.util.RenderUtils;
import com.zalmeren.voxelmap.util.Waypoint;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.blaze3d.ProjectionType;
import net.minecraft.client.gui.render.state.pip.PictureInPictureRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public final class MinimapRenderer {
    private Minecraft mc = Minecraft.getInstance();
    /**
     * Holds the font image and the solid blank image; the font renderer is tied to it through the
     * atlas id.
     */
    private TextureAtlas textureAtlas = new TextureAtlas("mapfont");
    private FontRendererWithAtlas fontRenderer = new FontRendererWithAtlas(Identifier.withDefaultNamespace("textures/font/ascii.png"), this.textureAtlas.getId());

    /**
     * Rebuilds the font atlas: reset, register both images, hand the font sprite to the renderer,
     * stitch, then reload the renderer. Both registrations must come before stitch, and the
     * renderer reload comes after it.
     */
    public void reloadResources() {
        this.textureAtlas.reset();

        Identifier fontResourceLocation = Identifier.withDefaultNamespace("textures/font/ascii.png");
        BufferedImage fontImage = ImageUtils.loadImage(fontResourceLocation, 0, 0, 128, 128, 128, 128);
        // Oversized images are scaled so the longer side becomes 512, keeping the aspect ratio.
        // For example, 1024x512 gives maxDim 1024, scaleBy 0.5, and a 512x256 result.
        if (fontImage.getWidth() > 512 || fontImage.getHeight() > 512) {
            int maxDim = Math.max(fontImage.getWidth(), fontImage.getHeight());
            float scaleBy = 512.0F / (float)maxDim;
            fontImage = ImageUtils.scaleImage(fontImage, scaleBy);
        }
        // Pad the font image with a one-pixel border
        fontImage = ImageUtils.addImages(new BufferedImage(fontImage.getWidth() + 2, fontImage.getHeight() + 2, fontImage.getType()), fontImage, 1.0F, 1.0F, fontImage.getWidth() + 2, fontImage.getHeight() + 2);
        // The sprite is keyed by the identifier's string form, the same key used to look it up.
        Sprite fontSprite = this.textureAtlas.registerIconForBufferedImage(fontResourceLocation.toString(), fontImage);

        Identifier blankResourceLocation = Identifier.fromNamespaceAndPath("voxelmap", "images/radar/solid.png");
        BufferedImage blankImage = ImageUtils.loadImage(blankResourceLocation, 0, 0, 8, 8, 8, 8);
        this.textureAtlas.registerIconForBufferedImage(blankResourceLocation.toString(), blankImage);

        this.fontRenderer.setSprites(fontSprite);

        this.textureAtlas.stitch();
        this.fontRenderer.onResourceManagerReload(null);
    }

    public FontRendererWithAtlas getFontRenderer() {
        return this.fontRenderer;
    }

    /**
     * The draw calls run in painter's order, so later layers cover earlier ones: the map is
     * underneath and the radar is on top. pushCurrent and popAndRestore bracket the whole frame's
     * render state.
     */
    public void renderToFbo(MinimapFbo fbo, MinimapRenderer.MinimapLogicOutput logic, float partialTicks) {
        RenderUtils.pushCurrent();

        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();

        // Every draw below appends to this one buffer and measures its own range with
        // RenderHelper.quadCount() before and after.
        ByteBuffer bb = RenderHelper.posTexColorVboMapped;
        RenderHelper.beginFrame(bb);

        // Clearing to color 0 leaves every pixel outside the drawn shapes fully transparent.
        encoder.clearColorTexture(fbo.texture(), 0);

        float perceptual = logic.perceptualArea();
        // The projection covers perceptualArea units on each side, which is why every draw method
        // uses perceptualArea / 2 as the map center.
        GpuBufferSlice projection = RenderUtils.minimapProj.getBuffer(perceptual, perceptual);
        RenderUtils.setProjection(projection, ProjectionType.ORTHOGRAPHIC);

        PoseStack view = new PoseStack();
        view.pushPose();
        view.translate(0.0F, 0.0F, -2000.0F);
        // One transform shared by all draws in the pass: a -2000 z shift, white color modulation
        // and identity texture matrix.
        GpuBufferSlice dynamicUniforms = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f().setTranslation(0.0F, 0.0F, -2000.0F), new Vector4f(1.0F, 1.0F, 1.0F, 1.0F), new Vector3f(), new Matrix4f());

        // No clear color is passed here because the texture was already cleared just above.
        try (RenderPass pass = encoder.createRenderPass(() -> "voxelmap_minimap", fbo.view(), OptionalInt.empty())) {

            PoseStack ps = new PoseStack();
            ps.pushPose();

            PoseStack poseStack = new PoseStack();
            poseStack.pushPose();

            pass.setVertexBuffer(0, RenderHelper.posTexColorVbo);
            // Indices are ints, six per quad, so each draw's first index is quadStart * 6.
            pass.setIndexBuffer(RenderHelper.quadIbo, VertexFormat.IndexType.INT);

            this.drawMap(logic, pass, poseStack, dynamicUniforms);
            this.drawFrame(logic, pass, poseStack, dynamicUniforms);
            this.drawWaypoints(logic, pass, poseStack, dynamicUniforms);
            this.drawArrow(logic, pass, poseStack, dynamicUniforms);
            this.drawText(logic, pass, poseStack, dynamicUniforms);
            this.drawRadar(logic, pass, poseStack, dynamicUniforms, partialTicks);

            poseStack.popPose();
        }

        RenderUtils.popAndRestore();
    }

    /**
     * Skipped entirely when there is no radar; otherwise the radar appends its mob quads, and they
     * are drawn in one call.
     */
    private void drawRadar(MinimapRenderer.MinimapLogicOutput logic, RenderPass pass, PoseStack poseStack, GpuBufferSlice dynamicUniforms, float partialTicks) {
        if (logic.radar != null) {
            int quadStart = RenderHelper.quadCount();

            pass.setPipeline(RenderUtils.POS_TEX_COLOR_PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynamicUniforms);

            logic.radar.renderMapMobs(pass, poseStack, partialTicks);

            int quadEnd = RenderHelper.quadCount();
            int count = quadEnd - quadStart;
            pass.drawIndexed(0, quadStart * 6, count * 6, 1);
        }
    }

    /**
     * Draws twice: first the stencil mask quad, then the map texture through the destination-alpha
     * pipeline, so only the masked area receives map pixels.
     */
    private void drawMap(MinimapRenderer.MinimapLogicOutput logic, RenderPass pass, PoseStack poseStack, GpuBufferSlice dynamicUniforms) {
        int quadStart = RenderHelper.quadCount();

        float fboCenter = logic.perceptualArea() / 2.0F;
        float mapRegion = logic.perceptualMinimapArea();
        float cx = fboCenter;
        float cy = fboCenter;

        // Stencil pass: writes the map shape that the map image is then masked by
        pass.setPipeline(RenderUtils.POS_TEX_COLOR_PIPELINE);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", dynamicUniforms);
        pass.bindTexture("Sampler0", logic.stencilMask(), RenderUtils.nearestSampler);
        RenderHelper.drawCenteredQuad(poseStack, cx, cy, mapRegion);

        int quadEnd = RenderHelper.quadCount();
        int count = quadEnd - quadStart;
        // Example: if quadCount went from 10 to 11, this draws 6 indices starting at index 60.
        pass.drawIndexed(0, quadStart * 6, count * 6, 1);

        quadStart = RenderHelper.quadCount();

        // percentX/Y give the player's offset from the position the map image was built around, in
        // image pixels. Example: zoomScale 2, playerX 105.0 and lastImageX 100 give multi 0.5 and
        // percentX 2.5.
        float multi = 1.0F / logic.zoomScale();
        float percentX = (float)((logic.playerX() - logic.lastImageX()) * (double)multi);
        float percentY = (float)((logic.playerZ() - logic.lastImageZ()) * (double)multi);

        pass.setPipeline(RenderUtils.DST_ALPHA_PIPELINE);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", dynamicUniforms);
        pass.bindTexture("Sampler0", logic.mapImage().getTextureView(), RenderUtils.linearMipmappedSampler);

        poseStack.pushPose();
        // The transform translates to the center, scales and rotates there, then translates back.
        // The extra -percentX/-percentY shift keeps the player's position at the center.
        float mapScale = logic.zoomScale / logic.zoomScaleAdjusted;
        poseStack.translate(cx, cy, 0.0F);
        poseStack.scale(mapScale, mapScale, 0.0F);
        // A fixed map uses northRotate alone; a rotating map turns opposite to the player's
        // facing.
        poseStack.mulPose(Axis.ZP.rotationDegrees(!logic.rotates() ? logic.northRotate() : -logic.directionDegrees()));
        poseStack.translate(-cx - percentX, -cy - percentY, 0.0F);
        RenderHelper.drawCenteredQuad(poseStack, cx, cy, mapRegion);

        quadEnd = RenderHelper.quadCount();
        count = quadEnd - quadStart;
        pass.drawIndexed(0, quadStart * 6, count * 6, 1);

        poseStack.popPose();
    }

    private void drawFrame(MinimapRenderer.MinimapLogicOutput logic, RenderPass pass, PoseStack poseStack, GpuBufferSlice dynamicUniforms) {
        int quadStart = RenderHelper.quadCount();

        float cx = logic.perceptualArea() / 2.0F;
        float cy = cx;

        // The frame matches the map shape and is drawn at the same size as the map region.
        GpuTextureView texture = logic.squareMap() ? logic.squareFrameTexture() : logic.roundFrameTexture();

        pass.setPipeline(RenderUtils.POS_TEX_COLOR_PIPELINE);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", dynamicUniforms);
        pass.bindTexture("Sampler0", texture, RenderUtils.linearSampler);

        RenderHelper.drawCenteredQuad(poseStack, cx, cy, logic.perceptualMinimapArea());

        int quadEnd = RenderHelper.quadCount();
        int count = quadEnd - quadStart;
        pass.drawIndexed(0, quadStart * 6, count * 6, 1);
    }

    /**
     * All waypoint icons, including the highlighted target overlay, go into a single draw from the
     * waypoint atlas.
     */
    private void drawWaypoints(MinimapRenderer.MinimapLogicOutput logic, RenderPass pass, PoseStack poseStack, GpuBufferSlice dynamicUniforms) {
        int quadStart = RenderHelper.quadCount();

        TextureAtlas atlas = logic.waypointAtlas();
        pass.setPipeline(RenderUtils.POS_TEX_COLOR_PIPELINE);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", dynamicUniforms);
        pass.bindTexture("Sampler0", atlas.getTextureView(), RenderUtils.linearSampler);

        double px = logic.playerX();
        double pz = logic.playerZ();
        float cx = logic.perceptualArea() / 2.0F;
        float cy = cx;
        Waypoint highlighted = logic.highlightedWaypoint();

        for (Waypoint pt : logic.waypoints()) {

            // Inactive waypoints are skipped unless highlighted, and the highlighted one also
            // ignores the distance limit.
            if (pt.isActive() || pt == highlighted) {
                double distSq = distanceSq2D(px, pz, pt.getX(), pt.getZ());
                // A negative maximum distance means no distance limit
                if (distSq < logic.maxWaypointDistance() * logic.maxWaypointDistance() || logic.maxWaypointDistance() < 0.0 || pt == highlighted) {
                    this.drawWaypoint(pass, poseStack, pt, atlas, logic.minimapScale(), cx, cy, px, pz, null, null, null, null, logic);
                }
            }
        }

        if (highlighted != null) {
            // The highlighted waypoint is drawn a second time on top with the target sprite tinted
            // pure red. The non-null icon marks it as a target, so it stays fully opaque and
            // upright.
            this.drawWaypoint(pass, poseStack, highlighted, atlas, logic.minimapScale(), cx, cy, px, pz, atlas.getAtlasSprite("voxelmap:images/waypoints/target.png"), 1.0F, 0.0F, 0.0F, logic);
        }

        int quadEnd = RenderHelper.quadCount();
        int count = quadEnd - quadStart;
        pass.drawIndexed(0, quadStart * 6, count * 6, 1);
    }

    /**
     * Adds 0.5 to the waypoint coordinates to measure to the block center. Example: player at
     * (0,0) and waypoint (3,4) give 3.5² + 4.5² = 32.5.
     */
    public static double distanceSq2D(double px, double pz, double wx, double wz) {
        double dx = wx + 0.5 - px;
        double dz = wz + 0.5 - pz;
        return dx * dx + dz * dz;
    }

    private void drawWaypoint(RenderPass pass, PoseStack stack, Waypoint pt, TextureAtlas atlas, float minimapScale, float cx, float cy, double playerX, double playerZ, @Nullable Sprite overrideIcon, @Nullable Float overrideR, @Nullable Float overrideG, @Nullable Float overrideB, MinimapRenderer.MinimapLogicOutput logic) {
        float r = overrideR != null ? overrideR : pt.red;
        float g = overrideG != null ? overrideG : pt.green;
        float b = overrideB != null ? overrideB : pt.blue;

        // Vector from the waypoint's block center to the player. atan2(x, z) turns it into a
        // bearing in degrees, and hypot is its length in world units.
        double wayX = playerX - pt.getX() - 0.5;
        double wayY = playerZ - pt.getZ() - 0.5;
        float locate = (float)Math.toDegrees(Math.atan2(wayX, wayY));
        double hypot = Math.sqrt(wayX * wayX + wayY * wayY);

        if (logic.rotates()) {
            locate += logic.directionDegrees();
        } else {
            locate -= logic.northRotate();
        }

        // Converts world distance into minimap units at the current zoom.
        hypot /= (double)logic.zoomScaleAdjusted();

        // Waypoints outside the map area are pinned to its edge and drawn as markers
        boolean far;
        if (logic.squareMap()) {
            double rad = Math.toRadians(locate);
            double dispX = hypot * Math.cos(rad);
            double dispY = hypot * Math.sin(rad);
            // On a square map, a waypoint is far when either axis component exceeds 28.5. It is
            // then rescaled so its larger component is exactly 30. Example: dispX 60 and dispY 20
            // become 30 and 10.
            far = Math.abs(dispX) > 28.5 || Math.abs(dispY) > 28.5;
            if (far) {
                hypot = hypot / Math.max(Math.abs(dispX), Math.abs(dispY)) * 30.0;
            }
        } else {
            // On a round map, anything at radius 31 or more is pinned at radius 34.
            far = hypot >= 31.0;
            if (far) {
                hypot = 34.0;
            }
        }

        Sprite icon = overrideIcon;
        boolean target = false;
        if (icon == null) {
            String prefix = far ? "marker" : "waypoint";
            String suffix = pt.imageSuffix;
            String base = "voxelmap:images/waypoints/" + prefix + suffix;
            String small = base + "Small";

            // Scales of 3 or more use the full-size sprite, smaller ones the "Small" variant. If
            // the suffixed sprite is missing, it falls back to the plain waypoint or marker sprite
            // of the same size.
            if (minimapScale >= 3.0F) {
                icon = atlas.getAtlasSprite(base + ".png");
            } else {
                icon = atlas.getAtlasSprite(small + ".png");
            }

            if (icon == atlas.getMissingImage()) {
                if (minimapScale >= 3.0F) {
                    icon = atlas.getAtlasSprite("voxelmap:images/waypoints/" + prefix + ".png");
                } else {
                    icon = atlas.getAtlasSprite("voxelmap:images/waypoints/" + prefix + "Small.png");
                }
            }
        } else {
            target = true;
        }

        stack.pushPose();
        // Disabled waypoints are drawn at 30% opacity; the target overlay always stays opaque.
        float alpha = !pt.enabled && !target ? 0.3F : 1.0F;
        // The icon is rotated onto its bearing and moved out by hypot from the center. Near icons
        // and the target are then rotated back to stay upright, while edge markers keep the turn
        // toward the bearing.
        stack.translate(cx, cy, 0.0F);
        stack.mulPose(Axis.ZP.rotationDegrees(-locate));
        stack.translate(0.0, -hypot, 0.0);

        if (!far || overrideIcon != null) {
            stack.mulPose(Axis.ZP.rotationDegrees(locate));
        }

        RenderHelper.drawCenteredSpriteQuad(stack, icon, 0.0F, 0.0F, 8.0F, r, g, b, alpha);
        stack.popPose();
    }

    /**
     * The direction letters and coordinates share the font atlas texture and are drawn together in
     * one call.
     */
    private void drawText(MinimapRenderer.MinimapLogicOutput logic, RenderPass pass, PoseStack poseStack, GpuBufferSlice dynamicUniforms) {
        int quadStart = RenderHelper.quadCount();

        pass.setPipeline(RenderUtils.POS_TEX_COLOR_PIPELINE);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", dynamicUniforms);
        pass.bindTexture("Sampler0", this.textureAtlas.getTextureView(), RenderUtils.nearestSampler);

        this.drawDirections(logic, pass, poseStack);
        this.drawCoords(logic, pass, poseStack);

        int quadEnd = RenderHelper.quadCount();
        int count = quadEnd - quadStart;
        pass.drawIndexed(0, quadStart * 6, count * 6, 1);
    }

    /**
     * Letters sit at rotate - 90, rotate, +90 and +180. On a fixed map rotate is -90, so N is at
     * -180: dx = d·sin 180 = 0 and dy = d·cos 180 = -d, which puts N straight above the center.
     */
    private void drawDirections(MinimapRenderer.MinimapLogicOutput logic, RenderPass pass, PoseStack poseStack) {
        float cx = logic.perceptualArea() / 2.0F;
        float cy = cx;
        float rotate;
        if (logic.rotates()) {
            rotate = -logic.directionDegrees() - 90.0F - logic.northRotate();
        } else {
            rotate = -90.0F;
        }

        boolean unicode = (Boolean)this.mc.options.forceUnicodeFont().get();
        // The pose is scaled by this factor before translating, so distances are divided by it to
        // stay the same in map units.
        float scale = unicode ? 0.65F : 0.5F;

        float distance;
        if (logic.squareMap()) {
            if (logic.rotates()) {
                // A rotating square map keeps the letters on the square's edge. The heading is
                // folded into 0..45 degrees from the nearest axis, and the radius is divided by
                // its cosine. Example: heading 30 at scale 0.5 gives 33.5 / 0.5 / cos 30 ≈ 77.4.
                float tempdir = logic.directionDegrees() % 90.0F;
                tempdir = 45.0F - Math.abs(45.0F - tempdir);
                distance = (float)(33.5 / (double)scale / Math.cos(Math.toRadians(tempdir)));
            } else {
                distance = 33.5F / scale;
            }
        } else {
            distance = 32.0F / scale;
        }

        this.drawDirectionLetter(pass, poseStack, "N", cx, cy, rotate - 90.0F, distance, scale);
        this.drawDirectionLetter(pass, poseStack, "E", cx, cy, rotate, distance, scale);
        this.drawDirectionLetter(pass, poseStack, "S", cx, cy, rotate + 90.0F, distance, scale);
        this.drawDirectionLetter(pass, poseStack, "W", cx, cy, rotate + 180.0F, distance, scale);
    }

    private void drawDirectionLetter(RenderPass pass, PoseStack poseStack, String letter, float cx, float cy, float angleDegrees, float distance, float scale) {
        poseStack.pushPose();
        poseStack.scale(scale, scale, 1.0F);
        float dx = (float)(distance * Math.sin(Math.toRadians(-angleDegrees)));
        float dy = (float)(distance * Math.cos(Math.toRadians(-angleDegrees)));
        poseStack.translate(dx, dy, 100.0F);
        // Offsets of -2 and -4 roughly center one glyph on its point, and 16777215 is white
        // (0xFFFFFF).
        this.write(pass, poseStack, letter, cx / scale - 2.0F, cy / scale - 4.0F, 16777215);
        poseStack.popPose();
    }

    private void drawArrow(MinimapRenderer.MinimapLogicOutput logic, RenderPass pass, PoseStack poseStack, GpuBufferSlice dynamicUniforms) {
        int quadStart = RenderHelper.quadCount();

        float cx = logic.perceptualArea() / 2.0F;
        float cy = cx;

        pass.setPipeline(RenderUtils.POS_TEX_COLOR_PIPELINE);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", dynamicUniforms);
        pass.bindTexture("Sampler0", logic.arrowTexture(), RenderUtils.linearSampler);

        poseStack.pushPose();

        // On a fixed map the arrow turns to the player's facing; on a rotating map it stays
        // pointing up because the map turns instead.
        float angle = !logic.rotates() ? logic.directionDegrees() + logic.northRotate() : 0.0F;
        poseStack.translate(cx, cy, 0.0F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(angle));
        poseStack.translate(-cx, -cy, 0.0F);
        RenderHelper.drawCenteredQuad(poseStack, cx, cy, 8.0F);

        poseStack.popPose();

        int quadEnd = RenderHelper.quadCount();
        int count = quadEnd - quadStart;
        pass.drawIndexed(0, quadStart * 6, count * 6, 1);
    }

    private void drawCoords(MinimapRenderer.MinimapLogicOutput logic, RenderPass pass, PoseStack poseStack) {
        if (!logic.showCoords()) {
            return;
        }

        boolean unicode = (Boolean)Minecraft.getInstance().options.forceUnicodeFont().get();
        float cx = logic.perceptualArea() / 2.0F;
        float cy = cx;
        float scale = unicode ? 0.65F : 0.5F;
        // Text goes below the map when the minimap is at the top of the screen, and above it
        // otherwise. Example: cy 64 gives 100 at the top and 19 at the bottom, the latter also
        // allowing for the 9-unit line height.
        int textStart = logic.minimapAtTopOfScreen() ? (int)(cy + 32.0F + 4.0F) : (int)(cy - 32.0F - 4.0F - 9.0F);

        poseStack.pushPose();
        poseStack.scale(scale, scale, 1.0F);

        // While zTimer is positive, the error message replaces the coordinates.
        if (logic.zTimer() > 0) {
            String msg = logic.errorMessage();
            // Half the string width is subtracted so the text is centered on cx.
            int m = this.chkLen(msg) / 2;
            this.write(pass, poseStack, msg, cx / scale - m, (float)textStart / scale, 16777215);
        } else {
            String xy = this.dCoord(GameVariableAccessShim.xCoord()) + ", " + this.dCoord(GameVariableAccessShim.zCoord());
            int m = this.chkLen(xy) / 2;
            this.write(pass, poseStack, xy, cx / scale - m, (float)textStart / scale, 16777215);
            String y = Integer.toString(GameVariableAccessShim.yCoord());
            m = this.chkLen(y) / 2;
            this.write(pass, poseStack, y, cx / scale - m, (float)textStart / scale + 10.0F, 16777215);
        }

        poseStack.popPose();
    }

    /**
     * Signs every value so positives and negatives line up. Examples: -5 becomes "-5", 7 becomes
     * "+7", and 0 gets a leading space as " 0".
     */
    private String dCoord(int value) {
        if (value < 0) {
            return "-" + Math.abs(value);
        }
        if (value > 0) {
            return "+" + value;
        }
        return " " + value;
    }

    private int chkLen(String text) {
        return this.fontRenderer.width(text);
    }

    private void write(RenderPass pass, PoseStack poseStack, String text, float x, float y, int color) {
        this.fontRenderer.drawStringWithShadow(pass, poseStack, text, x, y, color);
    }

    /**
     * Screen placement for the picture-in-picture minimap. The corners (x0,y0) and (x1,y1) become
     * a rectangle whose width is x1 - x0; for example, x0 10 and x1 74 give 64.
     */
    public static record MinimapRenderState(int x0, int y0, int x1, int y1, float scale, @Nullable ScreenRectangle scissorArea, MinimapRenderer.MinimapLogicOutput logic, GpuTextureView colorTargetView, GpuTextureView depthTargetView) implements PictureInPictureRenderState {
        public MinimapRenderState(int x0, int y0, int x1, int y1, float scale, @Nullable ScreenRectangle scissorArea, MinimapRenderer.MinimapLogicOutput logic, GpuTextureView colorTargetView, GpuTextureView depthTargetView) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.scale = scale;
            this.scissorArea = scissorArea;
            this.logic = logic;
            this.colorTargetView = colorTargetView;
            this.depthTargetView = depthTargetView;
        }

        public @Nullable ScreenRectangle bounds() {
            return new ScreenRectangle(this.x0, this.y0, this.x1 - this.x0, this.y1 - this.y0);
        }

        public int x0() {
            return this.x0;
        }

        public int y0() {
            return this.y0;
        }

        public int x1() {
            return this.x1;
        }

        public int y1() {
            return this.y1;
        }

        public float scale() {
            return this.scale;
        }

        public @Nullable ScreenRectangle scissorArea() {
            return this.scissorArea;
        }
    }

    /**
     * Per-frame snapshot that every draw method reads; the renderer keeps none of it between
     * frames.
     */
    public static record MinimapLogicOutput(int perceptualArea, int perceptualMinimapArea, boolean minimapAtTopOfScreen, float zoomScale, float zoomScaleAdjusted, float rotationRadians, double playerX, double playerZ, int lastImageX, int lastImageZ, MutableNativeImageBackedTexture mapImage, GpuTextureView stencilMask, List<Waypoint> waypoints, @Nullable Waypoint highlightedWaypoint, TextureAtlas waypointAtlas, double maxWaypointDistance, float minimapScale, boolean squareMap, boolean rotates, float northRotate, float directionDegrees, boolean showCoords, int zTimer, String errorMessage, GpuTextureView arrowTexture, GpuTextureView squareFrameTexture, GpuTextureView roundFrameTexture, IRadar radar) {
    }
}
