/* Stand-in for the host (an older Minecraft, for the back-ported rendering classes; no place in today's host): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    public ShaderInstance(ResourceProvider resourceProvider, String name, VertexFormat format) throws IOException {
    }

    @Override
    public void close() {
    }
}
