/* Part of the host stand-in: the plain record of what the stand-in GPU and GUI were asked to draw. */
package launcher;

import java.util.ArrayList;
import java.util.List;

/** One line a fill, blit, text or draw call; the launcher prints it on request. */
public final class DrawRecord {
    private static final List<String> LINES = new ArrayList<>();

    private DrawRecord() {
    }

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }
}
