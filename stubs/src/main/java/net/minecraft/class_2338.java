/* Stand-in for the host (Minecraft under Fabric intermediary names, for the old Fabric mixins; no place in today's host): a plain class with only the members the mod calls. */
package net.minecraft;

public class class_2338 {
    public int method_10263() {
        return 0;
    }

    public int method_10260() {
        return 0;
    }
}
