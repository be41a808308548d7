/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** The host's pipelines and shared pipeline snippets. */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final com.mojang.renderpearl.api.pipeline.RenderPipeline GUI =
            new com.mojang.renderpearl.api.pipeline.RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui"));
    public static final com.mojang.renderpearl.api.pipeline.RenderPipeline GUI_TEXTURED =
            new com.mojang.renderpearl.api.pipeline.RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui_textured"));

    private RenderPipelines() {
    }
}
