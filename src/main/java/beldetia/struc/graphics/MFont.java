package beldetia.struc.graphics;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;

/**
 * The <code>MFont</code> class represents fonts.
 * 
 */
public class MFont implements Serializable, Cloneable {

    private static final long serialVersionUID = -7769715209509613515L;

    /**
     * Maps a lower-case family name to the AWT name to use for it; filled only on the old runtimes
     * checked below, and otherwise empty so family names pass through unchanged.
     */
    private static final Properties fontAliases = new Properties();
    static {
        String javaVersion = System.getProperty("java.version");
        String osName = System.getProperty("os.name");
        boolean isNetscape = System.getProperty("java.vendor").equals("Netscape Communications Corporation");
        if (javaVersion.startsWith("1.0") ||
            (isNetscape && ((javaVersion.equals("1.1.2") ||
                            (javaVersion.equals("1.1.5") && osName.equals("Mac OS")))))) {
            fontAliases.put("sansserif", "Helvetica");
        }
    }

    /**
     * Keys are upper-case style tokens accepted by the definition-string constructor; values are
     * AWT style bits.
     */
    private static final HashMap styleCodes;
    static {        
	styleCodes = new HashMap();
	styleCodes.put("", Integer.valueOf( Font.PLAIN ));
	styleCodes.put("PLAIN", Integer.valueOf( Font.PLAIN ));
	styleCodes.put("BOLD", Integer.valueOf( Font.BOLD ));
	styleCodes.put("ITALIC", Integer.valueOf( Font.ITALIC ));
	styleCodes.put("BOLDITALIC", Integer.valueOf( Font.BOLD | Font.ITALIC ));
    }
    
    public static final int PLAIN  = Font.PLAIN;

    public static final int BOLD   = Font.BOLD;

    public static final int ITALIC = Font.ITALIC;

    /**
     * All state is transient; writeObject and readObject carry it in their own versioned layout,
     * and the AWT font is rebuilt lazily after reading.
     */
    private transient String family;

    private transient short style;

    private transient double size;

    private transient Font awtFont;

    /**
     * Creates an <code>MFont</code> from the specified
     * <code>familyName</code>, <code>style</code> and
     * <code>size</code>. The new <code>MFont</code> gets no associated AWT
     * font object.
     */
    public MFont(String familyName, int style, double size) {
        this.family = familyName;
        this.style = (short)style;
        this.size = size;
        this.awtFont = null;
    }

    /**
     * Creates a new <code>MFont</code> from the specified
     * font definition string specified by the following grammar:
     * <pre>
     * MFont-definition-string:
     *	family-name - [PLAIN|[BOLD]-[ITALIC]] - size
     * </pre>
     * Examples:
     *   Helvetica-BOLDITALIC-12
     *   Times-PLAIN-11
     *
     * Thrown if the definition string is not a valid font
     * definition string.
     */
    public MFont(String definitionString) throws IllegalArgumentException {

        int nameEnd = -1;
        int sizeStart = -1;
        int style = MFont.PLAIN;

        // Scans for the first dash whose following dash-delimited token is a known style code, so
        // a family name may itself contain dashes: "Sans-Serif-BOLD-12" gives family "Sans-Serif",
        // style BOLD, size 12.
        for (int i =0; i < definitionString.length(); ++i) {
            if (definitionString.charAt(i) == '-') {
                int nextDash = definitionString.indexOf('-', i+1);
                // indexOf returns -1 when there is no later dash, so a trailing "-12" with no
                // style token after it is never taken as the style.
                if (nextDash > i) {
                    // The style token is upper-cased first, so "bold" and "Bold" match the same
                    // code.
                    String styleCodesString = definitionString.substring(i+1, nextDash).toUpperCase();
                    // The empty key maps to PLAIN, so "Times--11" is accepted as a plain 11-point
                    // font.
                    Object currentStyle = styleCodes.get(styleCodesString);
                    if (currentStyle != null) {
                        // The family ends at this dash and the size starts after the style's
                        // closing dash; the break keeps the first match.
                        nameEnd = i;
                        sizeStart = nextDash+1;
                        style = currentStyle != null
                            ? ((Integer)currentStyle).intValue()
                            : MFont.PLAIN;
                        break;
                    }
                }
            }
        }

        String name;
        // nameEnd stays -1 when no dash-delimited style token was recognised, so a string without
        // a style is rejected as having no family.
        if (nameEnd < 0) {
            throw new IllegalArgumentException("font definition " + definitionString + " does not contain a valid family name");
        } else {
            name = definitionString.substring(0, nameEnd).trim();
        }

        // A definition that begins with the dash, such as "-BOLD-12", leaves an empty name after
        // trimming and is rejected here.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("font definition " + definitionString + " does not contain a valid family name");
        }

        if (sizeStart < 0) {
            throw new IllegalArgumentException("font definition " + definitionString + " does not contain a valid style");
        }

        double size;
        try {
            // Everything after the style's closing dash must parse as a double; "12.5" is
            // accepted, while "12-x" or an empty size becomes an IllegalArgumentException.
            size = Double.valueOf(definitionString.substring(sizeStart));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("font definition " + definitionString + " does not contain a valid size");
        }

        this.family = name;
        this.style = (short)style;
        this.size = size;
        this.awtFont = null;
    }
    
    

    /**
     * Copy constructor.
     */
    public MFont(MFont mfont) {
        this.family = mfont.family;
        this.style = mfont.style;
        this.size = mfont.size;
        // The AWT font is shared, not rebuilt; it is derived from the same family, style and size,
        // so sharing keeps the two consistent.
        this.awtFont = mfont.awtFont;
    }

    /**
     * Creates an <code>MFont</code> from the specified AWT font
     * object.
     */
    public MFont(Font awtFont) {
        this.family = awtFont.getFamily();
        // AWT styles fit in a short; they are stored narrowed so the serial form can write them
        // with writeShort.
        this.style = (short)awtFont.getStyle();
        // getSize2D keeps fractional point sizes, such as 10.5, that getSize would truncate.
        this.size = awtFont.getSize2D();
        this.awtFont = awtFont;
    }

    /**
     * Returns the font family name
     *
     * @return font family name
     */
    public String getFamily() {
        return family;
    }


    /**
     * Returns the font style
     *
     * @return font style
     */
    public int getStyle() {
        return style;
    }


    /**
     * Returns the font size as double
     *
     * @return font size
     */
    public double getSizeDouble() {
        return size;
    }

    /**
     * Returns <code>true</code> if this font is in bold style from other styles.
     *
     * @return <code>true</code> if this <code>Font</code> is bold;
     *		<code>false</code> otherwise.
     */
    public boolean isBold() {
        return (style & BOLD) != 0;
    }

    /**
     * Indicates whether or not this <code>Font</code> object's
     * style is italic.
     *
     * @return  <code>true</code> if the <code>Font</code> has
     * an italic style; <code>false</code> otherwise.
     */
    public boolean isItalic() {
        return (style & ITALIC) != 0;
    }

    /**
     * Returns the AWT font object associated with this object.
     * It is created and cached on first use.
     *
     * @return valid AWT font object
     */
    public Font getAWTFont() {
        // Reads the field once into a local so the null check and the return act on the same
        // reference.
        Font awtFont = this.awtFont;
        if (awtFont == null) {
            String fontname = fontAliases.getProperty(this.family.toLowerCase());
            if (fontname == null) {
                fontname = this.family;
            }
            // The int size only seeds the constructor; deriveFont then restores the fractional
            // size, so 10.5 stays 10.5 rather than 10.
            this.awtFont = awtFont = new Font( fontname, style, (int)size ).deriveFont((float)size);
        }
        return awtFont;
    }


    /**
     * Returns a scaled instance of the AWT font object associated with this MFont.
     *
     * @return a scaled (f.s. multiplied) instance of an AWT font object associated with this object
     */
    public Font getScaledAWTFont(Float scaling) {
        // Always returns a newly derived font for the scaled size; the unscaled font is created
        // and cached by getAWTFont. Unboxing a null scaling throws NullPointerException.
        return getAWTFont().deriveFont((float)size * scaling);
    }

    /**
     * Returns the string representation of this <code>MFont</code>.
     * This consists of the font family name followed by the
     * style and point size using the format
     *
     * &lt;family-name&gt;-PLAIN|[BOLD]-[ITALIC]-&lt;size&gt;
     *
     * @return the string representation of this <code>MFont</code>.
     */
    public String getString() {
        StringBuffer buffer = new StringBuffer(getFamily());
        buffer.append('-');
        int style = getStyle();
        // PLAIN is written explicitly so the result can be parsed again by the definition-string
        // constructor; BOLD and ITALIC together produce "BOLDITALIC", which is one of the style
        // keys.
        if (style == Font.PLAIN) {
            buffer.append("PLAIN");
        } else {
            if ((style & Font.BOLD) != 0) {
                buffer.append("BOLD");
            }
            if ((style & Font.ITALIC) != 0) {
                buffer.append("ITALIC");
            }
        }
        buffer.append('-');
        buffer.append(sizeToString(getSizeDouble()));
        return buffer.toString();
    }

    /**
     * Overrides <code>equals</code> in <code>java.lang.Object</code>.
     *
     * @return <code>true</code> if object is equal to this,
     *		<code>false</code> otherwise.
     * @see java.awt.Font#equals
     */
    public boolean equals(Object obj) {
        // Compares family, style and size but not the cached AWT font, so a font built from a
        // string equals one built from an equivalent AWT font.
        if (obj == this)
            return true;
        if (obj == null || obj instanceof MFont == false)
            return false;
        MFont f = (MFont)obj;
        return (getFamily().equals(f.getFamily()) &&
                getStyle() == f.getStyle() &&
                getSizeDouble() == f.getSizeDouble());
    }

    /**
     * Overrides <code>hashCode</code> in <code>java.lang.Object</code>, hashing the fields that
     * <code>equals</code> compares.
     */
    public int hashCode() {
        return Objects.hash(getFamily(), getStyle(), getSizeDouble());
    }


    public MFont cloneMFont() {
        return new MFont( this );
    }


    /**
     * Clone an object
     * @return clone of object
     */
    public Object clone() {
        return cloneMFont();
    }

    /**
     * Returns a reasonable string representation of the supplied size value.
     * Integer values are printed "as is"; doubles which are practically integers
     * are printed as such (i.e. casted to integer); all remaining doubles are
     * printed with maximum precision.
     */
    public static String sizeToString(final double size) {
        // Math.round returns a long; the int range check keeps the cast below from wrapping. 12.0
        // prints "12", 12.5 prints "12.5", and 3e10 falls back to "3.0E10".
        double rounded = Math.round(size);
        if (size == rounded &&
            rounded >= Integer.MIN_VALUE &&
            rounded <= Integer.MAX_VALUE) {
            return String.valueOf((int)rounded);
        } else {
            return String.valueOf(size);
        }
    }

    /**
     * Writes the family, style and size of this font.
     *
     * @param stream the output stream
     */
    private void writeObject(ObjectOutputStream stream)
        throws IOException {
        // The leading version byte lets readObject reject a layout it does not know; it must stay
        // first and match the check in readObject.
        stream.writeByte(0); // streamVersion 0
        // writeUTF throws NullPointerException on a null family.
        stream.writeUTF(family); // Write out family
        stream.writeShort(style); // Write out style
        stream.writeDouble(size); // Write out size
    }


    /**
     * Reads the family, style and size of this font.
     *
     * @param stream (the input stream)
     */
    private void readObject(ObjectInputStream stream)
        throws ClassNotFoundException, IOException {
        byte streamVersion = stream.readByte();
        // Only version 0 is read; any higher version fails rather than misreading the fields that
        // follow.
        if (streamVersion > 0) {
            throw new IOException("Cannot deserialize font wrapper object with future version (" + streamVersion + ")");
        }
        family = stream.readUTF();
        style = stream.readShort();
        size = stream.readDouble();
    }


}
