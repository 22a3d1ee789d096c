package beldetia.marvin.util;

/** A module function called by name. */
public interface CallbackIface {
    /**
     * An implementation may ignore the name, as DearomatizePlus does.
     */
    Object callback(String functionName, Object parameter);
}
