/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

/** A named draw state. The constructor is the older host's, used by the back-ported rendering.RenderPipeline. */
public abstract class RenderType {
    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
    }
}
