/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/** One quad of a baked model: four corners (in block units), their packed uvs, the face it lies on and its tint. */
public record BakedQuad(Vector3fc[] positions, long[] packedUVs, Direction direction, MaterialInfo materialInfo) {
    public Vector3fc position(int vertex) {
        return this.positions[vertex];
    }

    public long packedUV(int vertex) {
        return this.packedUVs[vertex];
    }

    /** The quad's tint index, -1 when it is drawn untinted. */
    public record MaterialInfo(int tintIndex) {
        public boolean isTinted() {
            return this.tintIndex != -1;
        }
    }
}
