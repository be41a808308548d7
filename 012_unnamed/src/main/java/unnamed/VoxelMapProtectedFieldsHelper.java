package unnamed;

import com.zalmeren.voxelmap.litemod.IRender;
import net.minecraft.client.renderer.entity.Render;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

public class VoxelMapProtectedFieldsHelper {
    private static boolean enabled = false;

    /**
     * @param entityIn the entity whose texture should be drawn
     * @return the texture to be bound before drawing entityIn
     */
    @SuppressWarnings("unchecked")
    public static ResourceLocation getEntityTexture(Render<? extends Entity> render, Entity entityIn) {
        // The cast throws ClassCastException unless the render object also implements IRender, so
        // only such renderers can be passed.
        return ((IRender)render).publicGetEntityTexture(entityIn);
    }
}
