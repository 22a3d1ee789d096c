/*
 * Tests MFont's definition strings of the form family-STYLE-size: parsing and printing them back,
 * serialization, AWT scaling and refusing malformed definitions.
 */
package beldetia.struc.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class MFontTest {

    @Test
    public void parsesAndPrintsDefinition() {
        MFont f = new MFont("Helvetica-BOLDITALIC-12.5");
        assertEquals("Helvetica", f.getFamily());
        assertEquals(MFont.BOLD | MFont.ITALIC, f.getStyle());
        assertEquals(12.5, f.getSizeDouble(), 0);
        assertEquals("Helvetica-BOLDITALIC-12.5", f.getString());
    }

    @Test
    public void dashedFamilyAndLowerCaseOrEmptyStyle() {
        // The last two dash-separated fields are style and size, so the family may contain dashes;
        // the style is read regardless of case, and an empty one prints as PLAIN.
        MFont f = new MFont("Sans-Serif-bold-12");
        assertEquals("Sans-Serif", f.getFamily());
        assertEquals("Sans-Serif-BOLD-12", f.getString());
        assertEquals("Times-PLAIN-11", new MFont("Times--11").getString());
    }

    @Test
    public void serialisedFontReadsBackEqual() throws Exception {
        MFont f = new MFont("Courier", MFont.ITALIC, 10.5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through Java serialization must give an equal font with the same hash code.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(f);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            Object back = in.readObject();
            assertEquals(f, back);
            assertEquals(f.hashCode(), back.hashCode());
        }
    }

    @Test
    public void scaledFontLeavesThePlainSize() {
        MFont f = new MFont("Serif", MFont.PLAIN, 12);
        // Scaling by 2 gives 24 without changing the font's own size, which getAWTFont still
        // reports as 12.
        assertEquals(24, f.getScaledAWTFont(2f).getSize2D(), 0);
        assertEquals(12, f.getAWTFont().getSize2D(), 0);
    }

    @Test
    public void refusesDefinitionWithoutStyleSizeOrFamily() {
        // These lack a style, a numeric size, a size or a family, and each must raise
        // IllegalArgumentException.
        for (String def : new String[] {"Helvetica-12", "Helvetica-BOLD-big", "Helvetica-BOLD-", "-BOLD-12"}) {
            try {
                new MFont(def);
                fail(def);
            } catch (IllegalArgumentException e) {
                // refused
            }
        }
    }
}
