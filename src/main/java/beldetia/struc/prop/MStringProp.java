/*
 * Wraps a fixed text as a property of type "String".
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

/** A text property. */
public class MStringProp extends MProp {
    private final String value;

    public MStringProp(String value) {
        this.value = value;
    }

    public String stringValue() { return value; }
    @Override public Object getPropValue() { return value; }
    @Override public String getPropType() { return "String"; }
    /**
     * Returns the stored text whatever fmt and flags are, so a null value stays null.
     */
    @Override public String convertToString(String fmt, int flags) { return value; }
}
