/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.renderpearl.api.pipeline;

/** How vertices make primitives; quads are drawn as two triangles each. */
public enum PrimitiveTopology { TRIANGLES, QUADS }
