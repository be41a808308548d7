/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client;

/** How far the game has moved on since the last frame, in ticks, and within the current tick. */
public interface DeltaTracker {
    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The launcher's clock: every frame is one tick on from the last and ends on a tick. */
    class Timer implements DeltaTracker {
        @Override
        public float getGameTimeDeltaTicks() {
            return 1.0F;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return 1.0F;
        }
    }
}
