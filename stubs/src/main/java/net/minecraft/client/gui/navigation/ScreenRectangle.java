/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/** A rectangle of GUI pixels. */
public record ScreenRectangle(int x, int y, int width, int height) {
    /** The smallest rectangle holding this one's corners moved by the pose. */
    public ScreenRectangle transformMaxBounds(Matrix3x2f pose) {
        Vector2f a = pose.transformPosition(this.x, this.y, new Vector2f());
        Vector2f b = pose.transformPosition(this.x + this.width, this.y + this.height, new Vector2f());
        Vector2f c = pose.transformPosition(this.x, this.y + this.height, new Vector2f());
        Vector2f d = pose.transformPosition(this.x + this.width, this.y, new Vector2f());
        int minX = (int) Math.floor(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)));
        int minY = (int) Math.floor(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)));
        int maxX = (int) Math.ceil(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)));
        int maxY = (int) Math.ceil(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
        return new ScreenRectangle(minX, minY, maxX - minX, maxY - minY);
    }

    /** The overlap of the two, or null when they don't overlap. */
    public ScreenRectangle intersection(ScreenRectangle other) {
        int left = Math.max(this.x, other.x);
        int top = Math.max(this.y, other.y);
        int right = Math.min(this.x + this.width, other.x + other.width);
        int bottom = Math.min(this.y + this.height, other.y + other.height);
        return left < right && top < bottom ? new ScreenRectangle(left, top, right - left, bottom - top) : null;
    }
}
