/* Stand-in for the host (Minecraft under Fabric intermediary names, for the old Fabric mixins; no place in today's host): a plain class with only the members the mod calls. */
package net.minecraft;

public class class_846 {
    public class class_851 {
    }
}
