/* Stand-in for the host (Minecraft under Fabric intermediary names, for the old Fabric mixins; no place in today's host): a plain class with only the members the mod calls. */
package net.minecraft;

public class class_630 {
    public class_630 method_2844(float x, float y, float z, float width, float height, float depth) {
        return this;
    }
}
