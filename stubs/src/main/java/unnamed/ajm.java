/* Stand-in for the host (an old obfuscated Minecraft, no place in today's host): a plain class with only the members the mod calls. */
package unnamed;

public class ajm {
    public static int a() {
        return 0;
    }

    public static int b() {
        return 0;
    }
}
