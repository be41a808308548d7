/* Stand-in for the host (an old obfuscated Minecraft, no place in today's host): a plain class with only the members the mod calls. */
package unnamed;

public class co {
}
