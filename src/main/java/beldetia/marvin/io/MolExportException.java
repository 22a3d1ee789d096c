package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be written in the requested format.
 */
public class MolExportException extends Exception {
    /**
     * @param message what could not be written, and why
     */
    public MolExportException(String message) {
        // This is a checked exception, so callers of open and convert must handle it or declare
        // it.
        super(message);
    }
}
