package beldetia.marvin.modules.datatransfer;

import java.util.logging.Logger;

/**
 * Clipboard and image transfer support.
 */
public class ClipboardHandler {
    /**
     * The logger is named after the package, so any code that asks for that name gets this same
     * logger.
     */
    private static final Logger LOG = Logger.getLogger(ClipboardHandler.class.getPackage().getName());

    /**
     * Returns the logger shared by the clipboard and export code. It needs no display.
     *
     * @return the logger, never null
     */
    public static Logger getLog() {
        return LOG;
    }
}
