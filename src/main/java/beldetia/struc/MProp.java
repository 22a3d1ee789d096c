package beldetia.struc;

/** A property value of a molecule. */
public abstract class MProp {
    /** The value the property holds. */
    public abstract Object getPropValue();

    /** Type tag of the value, such as "String" or "Molecule". */
    public abstract String getPropType();

    /** The value as text; a structure is written in the file format {@code fmt}. */
    public abstract String convertToString(String fmt, int flags);

    /** The size of an array value, -1 for a scalar. */
    public int getPropArraySize() {
        // This is the scalar default; a property holding an array must override it.
        return -1;
    }
}
