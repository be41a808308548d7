/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.renderpearl.api.pipeline;

/** A fixed GPU draw state: shaders, vertex format, blend, depth. */
public class RenderPipeline {
}
