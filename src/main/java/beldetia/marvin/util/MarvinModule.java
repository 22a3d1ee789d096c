package beldetia.marvin.util;

/**
 * Base of the modules that are loaded by name from {@code beldetia.marvin.modules}.
 */
public class MarvinModule {
    /**
     * Creates the module class {@code beldetia.marvin.modules.<name>} by its no-argument
     * constructor. The argument is not used by the modules of this library.
     */
    public static Object load(String name, Object arg) {
        try {
            // The name must be a class in that package with a no-argument constructor. Any
            // reflection failure is rethrown as IllegalArgumentException.
            return Class.forName("beldetia.marvin.modules." + name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot load module " + name, e);
        }
    }

    /** The module's function; a module without one returns null. */
    public Object modfunc(Object o) {
        // Modules that have no function inherit this null result.
        return null;
    }
}
