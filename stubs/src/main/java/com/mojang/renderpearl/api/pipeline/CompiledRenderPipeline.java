/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.renderpearl.api.pipeline;

/** A pipeline made ready for the GPU. */
public record CompiledRenderPipeline(RenderPipeline info) {
}
