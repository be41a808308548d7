/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import launcher.DrawRecord;

/**
 * The GUI elements a frame submits. Nothing is rasterised: each element's quads are recorded in
 * the DrawRecord, one line a quad with its corners in GUI pixels and its first vertex's colour.
 */
public class GuiRenderState {
    public void submitGuiElement(GuiElementRenderState element) {
        List<String> corners = new ArrayList<>();
        int[] color = new int[1];
        element.buildVertices(new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                corners.add(Math.round(x * 10) / 10.0F + "," + Math.round(y * 10) / 10.0F);
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                if (corners.size() % 4 == 1) {
                    color[0] = alpha << 24 | red << 16 | green << 8 | blue;
                }
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        });
        for (int i = 0; i + 3 < corners.size(); i += 4) {
            DrawRecord.add("quad " + element.textureSetup() + " " + String.join(" ", corners.subList(i, i + 4)) + " " + String.format("%08x", color[0]));
        }
    }
}
