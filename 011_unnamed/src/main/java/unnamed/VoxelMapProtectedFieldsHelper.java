package unnamed;

import com.zalmeren.voxelmap.litemod.IRender;

public class VoxelMapProtectedFieldsHelper {
    private static boolean enabled;

    // The renderer implements IRender, which exposes its protected entity texture lookup
    public static kq getEntityTexture(bus<? extends sn> renderer, sn entity) {
        // Throws ClassCastException if the renderer does not implement IRender.
        return ((IRender) renderer).publicGetEntityTexture(entity);
    }
}
