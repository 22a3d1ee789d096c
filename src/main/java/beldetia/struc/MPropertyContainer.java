package beldetia.struc;

import java.util.LinkedHashMap;

/** The named properties of a molecule, in the order they were set. */
public class MPropertyContainer {
    private final LinkedHashMap<String, MProp> props = new LinkedHashMap<>();

    public void set(String key, MProp p) {
        // Setting a key again replaces its property but keeps the key's first position.
        props.put(key, p);
    }

    public int size() { return props.size(); }
    /**
     * Builds the key array anew on each call, so a loop over every i costs time in the square of
     * the size.
     */
    public String getKey(int i) { return getKeys()[i]; }
    public MProp get(String key) { return props.get(key); }
    public String[] getKeys() { return props.keySet().toArray(new String[0]); }

    /** True for a property that holds a value. */
    public boolean isValid(MProp p) {
        return p != null && p.getPropValue() != null;
    }

    /** The property's text, "" when it has none. */
    public String getString(String key) {
        MProp p = props.get(key);
        String s = p == null ? null : p.convertToString("mol", 0);
        return s == null ? "" : s;
    }
}
