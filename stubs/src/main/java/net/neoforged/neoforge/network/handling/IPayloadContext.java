/* Stand-in for the host (NeoForge): a plain class with only the members the mod calls. */
package net.neoforged.neoforge.network.handling;

/** Where a payload came from; the launcher's connection hands one to each handler. */
public interface IPayloadContext {
    void enqueueWork(Runnable task);
}
