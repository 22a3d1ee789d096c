package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A data S-group (type 10): a named value attached to atoms, with the way it is displayed.
 */
public class DataSgroup extends Sgroup {
    private String fieldName = "";
    private int fieldType;
    /**
     * Null or "" means no units, and then isUnitDisplayed is false.
     */
    private String units;
    private String queryCode;
    private String queryOp;
    /**
     * -1 means the group belongs to no display context.
     */
    private int contextId = -1;
    private String data;
    private double x;
    private double y;
    private boolean detached;
    private boolean absolute;
    private int displayedChars;
    private int displayedLines;
    /**
     * A space means no tag.
     */
    private char tag = ' ';
    private int pos;

    public DataSgroup(Molecule parent) {
        super(parent, 10);
    }

    public String getFieldName() { return fieldName; }
    /**
     * The name is stored as given, null included.
     */
    public void setFieldName(String name) { fieldName = name; }

    /** 1 formatted, 2 numeric, 3 text, 0 not given. */
    public int getFieldType() { return fieldType; }
    public void setFieldType(int type) { fieldType = type; }

    /** The units of the value, or null. */
    public String getUnits() { return units; }
    public void setUnits(String units) { this.units = units; }

    /** The query type code and operator of a data query, such as "mq" and "&gt;", or null. */
    public String getQueryCode() { return queryCode; }
    public String getQueryOp() { return queryOp; }

    public void setQuery(String code, String op) {
        queryCode = code;
        queryOp = op;
    }

    /** Index of the display context the group belongs to, -1 for none. */
    public int getContextId() { return contextId; }
    public void setContextId(int id) { contextId = id; }

    /** Stores the value; a value with line breaks is kept as several data lines. */
    public void setData(String data) { this.data = data; }

    public int getDataLineCount() {
        // A limit of -1 keeps trailing empty lines: "a\nb" gives 2, "a\n" gives 2, "" gives 1 and
        // null gives 0.
        return data == null ? 0 : data.split("\n", -1).length;
    }

    public String getDataLine(int i) {
        // The value is split again on each call. With a null value this throws, and i must be
        // below getDataLineCount.
        return data.split("\n", -1)[i];
    }

    /** The display position of the value. */
    public double getX() { return x; }
    public double getY() { return y; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }

    /** True if the value is shown apart from the atoms, false if next to them. */
    public boolean isDataDetached() { return detached; }
    public void setDataDetached(boolean b) { detached = b; }

    /** True if the position is absolute, false if it is relative to the atoms. */
    public boolean isAbsolutePlacement() { return absolute; }
    public void setAbsolutePlacement(boolean b) { absolute = b; }

    /** True if the value is shown with its units: whenever units are given. */
    public boolean isUnitDisplayed() {
        return units != null && !units.isEmpty();
    }

    /** Characters shown per line, 0 for all. */
    public int getDisplayedChars() { return displayedChars; }
    /** Lines shown, 0 for all. */
    public int getDisplayedLines() { return displayedLines; }
    /** The tag character shown for a tagged value, ' ' for none. */
    public char getTag() { return tag; }
    /** The display position code (0-9) of the value relative to its atoms. */
    public int getPos() { return pos; }

    /** Sets how the value is shown: characters and lines (0 for all), the tag and the position. */
    public void setDisplay(int chars, int lines, char tag, int pos) {
        displayedChars = chars;
        displayedLines = lines;
        this.tag = tag;
        this.pos = pos;
    }
}
