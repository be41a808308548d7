/*
 * Part of the launcher's host stand-in: it plays the game's mod loader, applying the mod's
 * mixin configs with the served SpongePowered Mixin library. This is the logger the Mixin
 * service gives the library: plain lines on stderr, with no logging framework behind it.
 * Warnings and errors always print; the system property launcher.mixin.log (FATAL, ERROR,
 * WARN, INFO, DEBUG or TRACE; default WARN) lowers the threshold.
 */
package launcher.boot;

import java.io.PrintStream;
import java.util.Locale;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/** Mixin logger that prints to stderr. */
final class HostMixinLogger extends LoggerAdapterAbstract {

    private static final Level THRESHOLD = threshold();

    HostMixinLogger(String id) {
        super(id);
    }

    private static Level threshold() {
        String value = System.getProperty("launcher.mixin.log", "WARN");
        try {
            Level level = Level.valueOf(value.trim().toUpperCase(Locale.ROOT));
            // Warnings and errors always print.
            return level.ordinal() < Level.WARN.ordinal() ? Level.WARN : level;
        } catch (IllegalArgumentException e) {
            return Level.WARN;
        }
    }

    private static boolean enabled(Level level) {
        return level.ordinal() <= THRESHOLD.ordinal(); // FATAL=0 ... TRACE=5
    }

    @Override
    public String getType() {
        return "stderr";
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching " + t, t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        if (!enabled(level)) {
            return;
        }
        FormattedMessage formatted = new FormattedMessage(message, params);
        print(level, formatted.getMessage(), formatted.hasThrowable() ? formatted.getThrowable() : null);
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        if (enabled(level)) {
            print(level, message, t);
        }
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing " + t, t);
        return t;
    }

    private void print(Level level, String message, Throwable t) {
        PrintStream err = System.err;
        synchronized (err) {
            err.println("[" + getId() + "/" + level + "] " + message);
            if (t != null) {
                t.printStackTrace(err);
            }
        }
    }
}
