package calmetra.craft.API.system;

import org.slf4j.Logger;

/**
 * shared debug output for calmetra mods; each line names the system that wrote it
 */
public final class CalmetraInfoDebugSystem {
    private CalmetraInfoDebugSystem() {
    }

    /** logs the message at info through the given logger, tagged with the source */
    public static void info(Logger logger, String source, String message, Object... args) {
        // The message stays an SLF4J pattern, so its {} placeholders take the args.
        logger.info("[" + source + "] " + message, args);
    }
}
