/* Stand-in for the host (an old Minecraft, no place in today's host): a plain class with only the members the mod calls. */
package net.minecraft.village;

import com.mojang.datafixers.DataFixer;

import java.io.File;

public class PointOfInterestManager {
    public PointOfInterestManager(File file, DataFixer dataFixer) {
    }
}
