/*
 * Builds molecules, reactions and R-group queries through the structure API, writes them with
 * MolExporter or with MolExport's open and convert calls, and checks the text by exact lines,
 * blocks or substrings. The helpers atom, bond and chain add atoms and bonds in a fixed order, so
 * each bond call refers to atom indexes already added. export returns one whole record as a
 * string, and lines, block and assertHas cut it up and search it. Several tests also check that
 * exporting leaves the caller's molecule unchanged and that each MolExport open drops the options
 * of the one before.
 */
package beldetia.marvin.io.formats.mdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.EnhStereoConverter;

import java.io.ByteArrayOutputStream;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The MDL export jobs on molecules built through the API. V2 coordinates are written scaled by
 * 15/28 unless the b option is given, so a bond of 1.54 is written 0.825 long.
 */
public class MolExportTest {

    /**
     * Adds a plain atom of the given atomic number at (x, y) with z set to 0, and returns it so a
     * test can set charge, mass or other properties in the same expression.
     */
    private static MolAtom atom(Molecule m, int atno, double x, double y) {
        MolAtom a = new MolAtom(atno);
        a.setXYZ(x, y, 0);
        m.add(a);
        return a;
    }

    /**
     * Joins the atoms at zero-based indexes i and j, which must already be in the molecule. The
     * flags go straight to the MolBond constructor; in these tests 1 and 2 come out as bond types
     * 1 and 2 in the bond lines.
     */
    private static MolBond bond(Molecule m, int i, int j, int flags) {
        MolBond b = new MolBond(m.getAtom(i), m.getAtom(j), flags);
        m.add(b);
        return b;
    }

    /** A carbon chain along x with bond length 1.54. */
    private static Molecule chain(int n) {
        Molecule m = new Molecule();
        for (int i = 0; i < n; i++) {
            // Atom i sits at x = 1.54 * i, so every bond is 1.54 long, which the V2 writer scales
            // to 0.825 by default.
            atom(m, 6, 1.54 * i, 0);
            if (i > 0) {
                bond(m, i - 1, i, 1);
            }
        }
        // Declares 2D coordinates so the exporter writes them as given; zeroDimensionalInput shows
        // a 0D molecule being given new coordinates instead.
        m.setDim(2);
        return m;
    }

    /** Bromochlorofluoromethane with the fluorine wedged up: one stereo centre, parity 2. */
    private static Molecule chiral() {
        Molecule m = new Molecule();
        // The carbon at the origin is atom 1 in the output; the 1|16 bond to fluorine gives it the
        // CFG=2 and parity 2 that the tests expect.
        atom(m, 6, 0, 0);
        atom(m, 9, 1.54, 0);
        atom(m, 17, -0.77, 1.33);
        atom(m, 35, -0.77, -1.33);
        bond(m, 0, 1, 1 | 16);
        bond(m, 0, 2, 1);
        bond(m, 0, 3, 1);
        m.setDim(2);
        return m;
    }

    /**
     * Closes the exporter before reading the buffer, so the string holds the whole written record;
     * the bytes are decoded as UTF-8.
     */
    private static String export(Molecule m, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(out, format);
        exporter.write(m);
        exporter.close();
        return out.toString("UTF-8");
    }

    private static List<String> lines(String s) {
        // The limit -1 keeps trailing empty strings, so text that ends in a newline yields a final
        // "" entry, which several assertions list explicitly.
        return Arrays.asList(s.split("\n", -1));
    }

    /** The lines from the one starting with {@code first} on, {@code count} of them. */
    private static String block(String s, String first, int count) {
        List<String> l = lines(s);
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).startsWith(first)) {
                // Math.min keeps the sublist inside the text, so near the end fewer than count
                // lines come back instead of an index error.
                return String.join("\n", l.subList(i, Math.min(l.size(), i + count)));
            }
        }
        // The error carries the full output, so a test that fails here shows what was actually
        // written.
        throw new AssertionError("no line " + first + " in\n" + s);
    }

    private static void assertHas(String s, String... wanted) {
        for (String w : wanted) {
            // Each wanted piece is a plain substring match, so a piece may span lines when it
            // holds \n, and the order of the pieces in the text is not checked.
            assertTrue("missing <" + w + "> in\n" + s, s.contains(w));
        }
    }

    @Test
    public void molfileV2() throws Exception {
        Molecule m = new Molecule();
        m.setName("test");
        m.setComment("comment");
        atom(m, 6, 0, 0);
        atom(m, 7, 1.54, 0).setCharge(1);
        atom(m, 6, -0.77, 1.33).setMassno(13);
        atom(m, 128, -0.77, -1.33).setList(new int[] {9, 17});
        atom(m, 8, -0.77, 2.87);
        atom(m, 136, 3.08, 0).setAliasstr("Polymer");
        atom(m, 6, -2.31, 1.33).setRadical(1);
        bond(m, 0, 1, 1 | 16);
        bond(m, 0, 2, 1);
        bond(m, 0, 3, 1);
        bond(m, 2, 4, 2);
        bond(m, 1, 5, 1);
        bond(m, 2, 6, 1);
        m.setDim(2);
        m.setAbsStereo(true);
        List<String> l = lines(export(m, "mol"));
        assertEquals("test", l.get(0));
        // The second header line is a ten-character field, a ten-digit stamp, then 2D and twelve
        // spaces.
        assertTrue(l.get(1), l.get(1).matches(".{10}\\d{10}2D {12}"));
        assertEquals("comment", l.get(2));
        // The counts line gives 7 atoms, 6 bonds, 1 atom list and chiral flag 1 from setAbsStereo.
        // Scaling by 15/28 turns 1.54 into 0.825, -0.77 into -0.4125, 1.33 into 0.7125 and 2.87
        // into 1.5375. Atom 128 is written L with its list 9 and 17 in the F and ALS lines, atom
        // 136 is written A with the alias lines, charge +1 appears as 3 in its column and in CHG,
        // radical 1 appears as 2 in RAD, and mass 13 appears only in ISO.
        assertEquals(String.join("\n",
                "  7  6  1  0  1  0            999 V2000",
                "    0.0000    0.0000    0.0000 C   0  0  2  0  0  0  0  0  0  0  0  0",
                "    0.8250    0.0000    0.0000 N   0  3  0  0  0  0  0  0  0  0  0  0",
                "   -0.4125    0.7125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0",
                "   -0.4125   -0.7125    0.0000 L   0  0  0  0  0  0  0  0  0  0  0  0",
                "   -0.4125    1.5375    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0",
                "    1.6500    0.0000    0.0000 A   0  0  0  0  0  0  0  0  0  0  0  0",
                "   -1.2375    0.7125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0",
                "  1  2  1  1  0  0  0",
                "  1  3  1  0  0  0  0",
                "  1  4  1  0  0  0  0",
                "  3  5  2  0  0  0  0",
                "  2  6  1  0  0  0  0",
                "  3  7  1  0  0  0  0",
                "  4 F    2   9  17",
                "A    6",
                "'Polymer'",
                "M  ALS   4  2 F F   Cl  ",
                "M  CHG  1   2   1",
                "M  RAD  1   7   2",
                "M  ISO  1   3  13",
                "M  END",
                ""), String.join("\n", l.subList(3, l.size())));
    }

    @Test
    public void molfileV3() throws Exception {
        Molecule m = chiral();
        m.getAtom(1).setMassno(19);
        m.getAtom(2).setCharge(-1);
        m.getAtom(3).setRadical(1);
        m.setAbsStereo(true);
        String s = export(m, "mol:V3");
        // The block starts at the V3 counts line, which keeps zeros and V3000 in the V2 slot. V3
        // coordinates are not scaled, so fluorine stays at 1.54. The chiral flag is the last
        // COUNTS number; mass 19, charge -1 and radical 1 (written RAD=2) become keywords on their
        // atom lines, and the wedge becomes CFG=1 on bond 1.
        assertEquals(String.join("\n",
                "  0  0  0     0  0            999 V3000",
                "M  V30 BEGIN CTAB",
                "M  V30 COUNTS 4 3 0 0 1",
                "M  V30 BEGIN ATOM",
                "M  V30 1 C 0 0 0 0 CFG=2",
                "M  V30 2 F 1.54 0 0 0 MASS=19",
                "M  V30 3 Cl -0.77 1.33 0 0 CHG=-1",
                "M  V30 4 Br -0.77 -1.33 0 0 RAD=2",
                "M  V30 END ATOM",
                "M  V30 BEGIN BOND",
                "M  V30 1 1 1 2 CFG=1",
                "M  V30 2 1 1 3",
                "M  V30 3 1 1 4",
                "M  V30 END BOND",
                "M  V30 END CTAB",
                "M  END"), block(s, "  0  0  0", 16));

        // Stereo groups choose V3 by themselves and are written as a collection.
        Molecule g = chain(3);
        // Each row is a type followed by a number. Atom 1 gets type 1, number 0 and is written
        // STEABS; atom 2 gets type 2, number 1 and is written STEREL1; atom 3 gets type 3, number
        // 2 and is written STERAC2.
        int[][] groups = {{1, 0}, {2, 1}, {3, 2}};
        for (int i = 0; i < 3; i++) {
            g.getAtom(i).setStereoGroupType(groups[i][0]);
            g.getAtom(i).setStereoGroupNumber(groups[i][1]);
        }
        assertEquals(String.join("\n",
                "M  V30 BEGIN COLLECTION",
                "M  V30 MDLV30/STEABS ATOMS=(1 1)",
                "M  V30 MDLV30/STEREL1 ATOMS=(1 2)",
                "M  V30 MDLV30/STERAC2 ATOMS=(1 3)",
                "M  V30 END COLLECTION"), block(export(g, "mol"), "M  V30 BEGIN COLLECTION", 5));

        // So do more than 999 atoms.
        assertHas(export(chain(1000), "mol"), "999 V3000\n", "M  V30 COUNTS 1000 999 0 0 0\n");

        // Deuterium drawn as D is written as D, without MASS.
        Molecule d = chain(2);
        // Moves the second carbon to x = 3.08 so that the hydrogen added next, at 1.54, sits
        // between the carbons and is written as atom 3 at 1.54.
        d.getAtom(1).setXYZ(3.08, 0, 0);
        atom(d, 1, 1.54, 0).setMassno(2);
        d.getAtom(2).setSpecIsotopeSymbolUsed(true);
        bond(d, 0, 2, 1);
        assertHas(export(d, "mol:V3"), "M  V30 3 D 1.54 0 0 0\n");
    }

    @Test
    public void enhancedStereoConversion() throws Exception {
        Molecule m = chiral();
        // With V3ec the ungrouped centre, atom 1, is put in STERAC1; with V3ea it goes into
        // STEABS. The caller's atom keeps stereo group type 0, as the next assertion checks.
        assertHas(export(m, "mol:V3ec"), "M  V30 MDLV30/STERAC1 ATOMS=(1 1)\n");
        assertHas(export(m, "mol:V3ea"), "M  V30 MDLV30/STEABS ATOMS=(1 1)\n");
        assertEquals("the caller's molecule is not changed", 0, m.getAtom(0).getStereoGroupType());
        // Without the option the ungrouped centre is written in V2 with its parity only.
        assertHas(export(m, "mol"), " 999 V2000\n", " C   0  0  2  0");
        // A second centre joins a new OR group, numbered past the one already there.
        atom(m, 6, 5, 0);
        atom(m, 9, 6.54, 0);
        atom(m, 17, 4.23, 1.33);
        atom(m, 35, 4.23, -1.33);
        // The 1|16 bond from index 4 to the fluorine at index 5 wedges the second centre the same
        // way as the first; these atoms copy the first four, shifted 5 along x.
        bond(m, 4, 5, 1 | 16);
        bond(m, 4, 6, 1);
        bond(m, 4, 7, 1);
        // Atom 1 is put in type 2, number 1 by hand, which is written STEREL1. convert then
        // numbers the new group 2, so the second centre, written as atom 5, lands in STEREL2.
        m.getAtom(0).setStereoGroupType(2);
        m.getAtom(0).setStereoGroupNumber(1);
        EnhStereoConverter.convert(m, false, 2);
        assertHas(export(m, "mol:V3"), "M  V30 MDLV30/STEREL1 ATOMS=(1 1)\n", "M  V30 MDLV30/STEREL2 ATOMS=(1 5)\n");
    }

    @Test
    public void scaleAndPlainDoubleOptions() throws Exception {
        Molecule m = chain(2);
        m.getAtom(1).setXYZ(1.234567, 0, 0);
        // Default V2 scaling gives 1.234567 * 15/28 = 0.66137, written as 0.6614.
        assertHas(export(m, "mol"), "    0.6614    0.0000    0.0000 C ");
        // With b1.54 the coordinate is written without the 15/28 factor, rounded to four decimals
        // as 1.2346.
        assertHas(export(m, "mol:b1.54"), "    1.2346    0.0000    0.0000 C ");
        // V3 writes the unscaled value with four decimals and drops trailing zeros, so a zero
        // comes out as 0.
        assertHas(export(m, "mol:V3"), "M  V30 2 C 1.2346 0 0 0\n");
        // The P option writes each double as stored, giving 1.234567 and 0.0.
        assertHas(export(m, "mol:V3,P"), "M  V30 2 C 1.234567 0.0 0.0 0\n");

        // Each open() forgets the options of the one before.
        MolExport export = new MolExport();
        // MolExport is used as open followed by convert. The first open turns on V3ec, so the
        // chiral centre lands in STERAC1.
        export.open("mol:V3ec");
        assertHas((String) export.convert(chiral()), "M  V30 MDLV30/STERAC1 ATOMS=(1 1)\n");
        // Reopening with plain V3 drops ec: the centre keeps CFG=2 and no MDLV30/ collection line
        // is written.
        export.open("mol:V3");
        String v3 = (String) export.convert(chiral());
        assertTrue(v3, v3.contains("M  V30 1 C 0 0 0 0 CFG=2\n") && !v3.contains("MDLV30/"));
        // With dim 0, omitClean0D keeps the 0D header, and reopening with plain mol brings back
        // the cleaning and a 2D header.
        m.setDim(0);
        export.open("mol:omitClean0D");
        assertHas((String) export.convert(m), "0D            \n");
        export.open("mol");
        assertHas((String) export.convert(m), "2D            \n");
    }

    @Test
    public void zeroDimensionalInput() throws Exception {
        Molecule m = chain(3);
        for (int i = 0; i < 3; i++) {
            m.getAtom(i).setXYZ(0, 0, 0);
        }
        m.setDim(0);
        // Without omitClean0D the 0D chain is given 2D coordinates before it is written, and the
        // header says 2D.
        List<String> cleaned = lines(export(m, "mol"));
        assertTrue(cleaned.get(1), cleaned.get(1).endsWith("2D            "));
        // Indexes 4 and 5 are the first two atom lines, after three header lines and the counts
        // line; their first two 10-character fields are x and y.
        double x0 = Double.parseDouble(cleaned.get(4).substring(0, 10));
        double y0 = Double.parseDouble(cleaned.get(4).substring(10, 20));
        double x1 = Double.parseDouble(cleaned.get(5).substring(0, 10));
        double y1 = Double.parseDouble(cleaned.get(5).substring(10, 20));
        // The new bond must be 1.54 long after scaling, 1.54 * 15/28 = 0.825, within 0.001.
        assertEquals(1.54 * 15 / 28, Math.hypot(x1 - x0, y1 - y0), 1e-3);
        assertEquals("the caller's molecule stays 0D", 0, m.getDim());

        // omitClean0D leaves the zero coordinates in place and writes a 0D header.
        List<String> kept = lines(export(m, "mol:omitClean0D"));
        assertTrue(kept.get(1), kept.get(1).endsWith("0D            "));
        assertTrue(kept.get(5), kept.get(5).startsWith("    0.0000    0.0000    0.0000 C "));
        // A forced V3 keeps the missing coordinates too.
        assertHas(export(m, "mol:V3"), "M  V30 2 C 0 0 0 0\n");

        // Butan-2-ol: the parity of the 0D flags is kept by a wedge from C2.
        Molecule butanol = chain(4);
        // Oxygen at index 4 bonds to index 1, so bond 2-5 in the output runs from C2 to the
        // oxygen.
        atom(butanol, 8, 0, 0);
        bond(butanol, 1, 4, 1);
        butanol.setDim(0);
        for (int parity : new int[] {2, 1}) {
            // setFlags(parity, 7) puts the parity into the bits of C2 under mask 7. Parity 2 is
            // expected with stereo value 1 on bond 2-5, and parity 1 with 6.
            butanol.getAtom(1).setFlags(parity, 7);
            assertHas(export(butanol, "mol"), " C   0  0  " + parity + "  0", "  2  5  1  " + (parity == 1 ? 6 : 1) + "  0");
        }
        // After the loop C2 holds parity 1, which omitClean0D writes in the atom block along with
        // the 0D header and no cleaning.
        assertHas(export(butanol, "mol:omitClean0D"), "0D            \n", " C   0  0  1  0");
    }

    @Test
    public void compressedVariants() throws Exception {
        Molecule m = chain(2);
        // The charge is not part of the compressed atom line; it is written as an ordinary CHG
        // line after the bond line.
        m.getAtom(1).setCharge(1);
        // Digits of 6 bits, least significant first: x = 0.825 -> 8250 + 2^23 -> "w02W";
        // element 6 -> "60"; bond 1-2 single -> "10" "20" "1".
        assertEquals(String.join("\n",
                "  2  1  0  0  0  0            999 V2000",
                "000W000W60",
                "w02W000W60",
                "10201",
                "M  CHG  1   2   1",
                "M  END"), block(export(m, "csmol"), "  2  1", 6));

        // An H count or a topology can only be written in a text line.
        m.getAtom(0).setQProp("H", 2);
        // setFlags(1024, 0xc00) sets the bond's topology bits. Together with the H count on atom
        // 1, this makes that atom and the bond fall back to full text lines, while atom 2 stays
        // compressed.
        m.getBond(0).setFlags(1024, 0xc00);
        assertEquals(String.join("\n",
                "    0.0000    0.0000    0.0000 C   0  0  0  3  0  0  0  0  0  0  0  0",
                "w02W000W60",
                "  1  2  1  0  0  1  0"), block(export(m, "csmol"), "    0.0000", 3));

        // Each reactant and product is an ethane record, so the compressed line of its second
        // carbon, w02W000W60, should appear once per component.
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(chain(2), RxnMolecule.REACTANTS);
        rxn.addComponent(chain(2), RxnMolecule.PRODUCTS);
        String s = export(rxn, "csrxn");
        // split with limit -1 gives one more piece than there are matches, so subtracting 1 counts
        // the occurrences: 2.
        assertEquals(2, s.split("\nw02W000W60\n", -1).length - 1);
    }

    @Test
    public void sdfile() throws Exception {
        Molecule m = chain(2);
        m.setProperty("NAME", "ethane");
        m.setProperty("Energy", "-12.5");
        // A molecule-valued property is written as a single data line: the prefix
        // MProp:scalar:Molecule: followed by its own molfile, with each newline escaped as the two
        // characters \n.
        m.properties().set("SKETCH", new MMoleculeProp(chain(1)));
        String s = export(m, "sdf");
        List<String> l = lines(s);
        // Data fields follow M  END. NAME and SKETCH each take a field line, a value line and a
        // blank line; Energy gets no field of its own.
        int end = l.indexOf("M  END");
        assertEquals(Arrays.asList(">  <NAME>", "ethane", "", ">  <SKETCH>"), l.subList(end + 1, end + 5));
        String sketch = l.get(end + 5);
        assertTrue(sketch, sketch.startsWith("MProp:scalar:Molecule:\\n"));
        assertTrue(sketch, sketch.contains("\\n  1  0  0  0  0  0            999 V2000\\n"));
        assertEquals(Arrays.asList("", "$$$$", ""), l.subList(end + 6, l.size()));
        // The numeric Energy -12.5 is written at the end of the second header line, after 2D, as
        // -12.50000.
        assertTrue("the numeric energy goes into the header: " + l.get(1), l.get(1).endsWith("2D               -12.50000"));

        // So does a numeric ENERGY.
        m = chain(2);
        // With ENERGY as the only property no data field is written, so M  END is followed
        // directly by $$$$.
        m.setProperty("ENERGY", "12.5");
        l = lines(export(m, "sdf"));
        assertTrue(l.get(1), l.get(1).endsWith("2D                12.50000"));
        assertEquals(Arrays.asList("M  END", "$$$$", ""), l.subList(l.size() - 3, l.size()));

        // An energy of a million or more is left out, however many digits it has.
        m.setProperty("ENERGY", "12345678901.5");
        // trim drops trailing spaces, so the header must end in 2D with no energy at all.
        String header = lines(export(m, "sdf")).get(1);
        assertTrue(header, header.trim().endsWith("2D"));
    }

    @Test
    public void rdfile() throws Exception {
        MolExport export = new MolExport();
        // For rdf, open returns the file header: $RDFILE 1 and a $DATM line with two-digit date
        // and time fields.
        String header = (String) export.open("rdf");
        assertTrue(header, header.matches("\\$RDFILE 1\n\\$DATM    \\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d\n"));

        Molecule m = chain(2);
        // The $REGNO value RI42 is split after its two letters: RI becomes the $RIREG keyword and
        // 42 its number on the $MFMT line.
        m.setProperty("$REGNO", "RI42");
        // The note is 12 characters plus 70 x's, 82 in all. The writer puts 73 of them on the
        // $DATUM line ending with +, and the last 9 x's on the next line.
        m.setProperty("NOTE", "a long note " + "x".repeat(70));
        // A molecule property is written as $DATUM $MFMT followed by the molfile itself; its name
        // line is empty and its counts line is at index end + 9.
        m.properties().set("START", new MMoleculeProp(chain(1)));
        String s = (String) export.convert(m);
        List<String> l = lines(s);
        assertEquals("$MFMT $RIREG 42", l.get(0));
        int end = l.indexOf("M  END");
        assertEquals(Arrays.asList("$DTYPE NOTE",
                "$DATUM a long note " + "x".repeat(61) + "+",
                "x".repeat(9),
                "$DTYPE START", "$DATUM $MFMT", ""), l.subList(end + 1, end + 7));
        assertEquals("  1  0  0  0  0  0            999 V2000", l.get(end + 9));
        // MI and ME numbers are split the same way: MI1001 gives $MFMT $MIREG 1001.
        for (String regno : new String[] {"MI1001", "ME1002"}) {
            m.setProperty("$REGNO", regno);
            assertEquals("$MFMT $" + regno.substring(0, 2) + "REG " + regno.substring(2),
                    lines((String) export.convert(m)).get(0));
        }

        // A molecule with no atoms gives only its registry number.
        Molecule empty = new Molecule();
        // A molecule with no atoms gets no $MFMT record; the whole output is the $MIREG line.
        empty.setProperty("$REGNO", "MI7");
        assertEquals("$MIREG 7\n", export.convert(empty));
    }

    /** A root C-R1 with the members -C and -O of R1; R1 occurs more than once, rest H. */
    private static RgMolecule rgroupQuery() {
        RgMolecule rg = new RgMolecule();
        Molecule root = rg.getRoot();
        atom(root, 6, 0, 0);
        // Atom 134 with R-group 1 is written R# in V2 and carries RGROUPS=(1 1) in V3.
        atom(root, 134, 1.54, 0).setRgroup(1);
        bond(root, 0, 1, 1);
        rg.setDim(2);
        for (int atno : new int[] {6, 8}) {
            Molecule member = new Molecule();
            // Each member is a single atom with attachment point 1, written as APO in V2 and
            // ATTCHPT=1 in V3.
            atom(member, atno, 0, 0).setAttach(1);
            member.setDim(2);
            rg.addRgroupMember(1, member);
        }
        // Written as M  LOG  1   1   0   1   >1 in V2, and as RLOGIC 0 1 >1 inside RGROUP 1 in V3.
        rg.setRlogic(1, 0, true, ">1");
        return rg;
    }

    @Test
    public void rgfileV2() throws Exception {
        String s = export(rgroupQuery(), "mol");
        List<String> l = lines(s);
        // An R-group query is written as an RGfile even with the plain mol format. Its first line
        // is $MDL  REV  1 and a ten-digit stamp, followed by $MOL and $HDR.
        assertTrue(l.get(0), l.get(0).matches("\\$MDL  REV  1 \\d{10}"));
        assertEquals(Arrays.asList("$MOL", "$HDR"), l.subList(1, 3));
        // subList(6) skips the three header lines inside $HDR. The root CTAB comes first with LOG
        // and RGP, then each member of R1 in its own $CTAB inside $RGP, in the order the members
        // were added.
        assertEquals(String.join("\n",
                "$END HDR",
                "$CTAB",
                "  2  1  0  0  0  0            999 V2000",
                "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0",
                "    0.8250    0.0000    0.0000 R#  0  0  0  0  0  0  0  0  0  0  0  0",
                "  1  2  1  0  0  0  0",
                "M  LOG  1   1   0   1   >1",
                "M  RGP  1   2   1",
                "M  END",
                "$END CTAB",
                "$RGP",
                "  1",
                "$CTAB",
                "  1  0  0  0  0  0            999 V2000",
                "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0",
                "M  APO  1   1   1",
                "M  END",
                "$END CTAB",
                "$CTAB",
                "  1  0  0  0  0  0            999 V2000",
                "    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0",
                "M  APO  1   1   1",
                "M  END",
                "$END CTAB",
                "$END RGP",
                "$END MOL",
                ""), String.join("\n", l.subList(6, l.size())));

        // The rgf format wraps a plain molecule, and a plain reaction, into an RGfile.
        assertHas(export(chain(1), "rgf"), "$MDL  REV  1 ", "$CTAB\n  1  0  0", "$END CTAB\n$END MOL\n");
        // Each component is chain(1); rgf puts the whole $RXN text inside a single $CTAB of the
        // RGfile.
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(chain(1), RxnMolecule.REACTANTS);
        rxn.addComponent(chain(1), RxnMolecule.PRODUCTS);
        assertHas(export(rxn, "rgf"), "$MDL  REV  1 ", "$CTAB\n$RXN\n", "$END CTAB\n$END MOL\n");
    }

    @Test
    public void rgroupQueryV3() throws Exception {
        // The chiral flag is the root's, set and read through either object.
        RgMolecule q = rgroupQuery();
        // The flag is set on the root here and on the RgMolecule itself below; both show up as
        // chiral flag 1, in the V3 COUNTS and in the V2 counts line.
        q.getRoot().setAbsStereo(true);
        assertHas(export(q, "mol:V3"), "M  V30 COUNTS 2 1 0 0 1\n");
        q = rgroupQuery();
        q.setAbsStereo(true);
        assertHas(export(q, "mol"), "  2  1  0  0  1  0            999 V2000\n");
        Molecule c = chiral();
        c.setAbsStereo(true);
        // A plain chiral molecule written as rgf also gets flag 1 in the counts line of its CTAB.
        assertHas(export(c, "rgf"), "  4  3  0  0  1  0            999 V2000\n");

        String s = export(rgroupQuery(), "mol:V3");
        // V3 writes the R-group atom with unscaled coordinates and the list of R-group numbers it
        // stands for.
        assertHas(s, "M  V30 2 R# 1.54 0 0 0 RGROUPS=(1 1)\n");
        // The members follow the root CTAB in one RGROUP block, each as its own CTAB, and the
        // record ends with M  END.
        assertEquals(String.join("\n",
                "M  V30 BEGIN RGROUP 1",
                "M  V30 RLOGIC 0 1 >1",
                "M  V30 BEGIN CTAB",
                "M  V30 COUNTS 1 0 0 0 0",
                "M  V30 BEGIN ATOM",
                "M  V30 1 C 0 0 0 0 ATTCHPT=1",
                "M  V30 END ATOM",
                "M  V30 END CTAB",
                "M  V30 BEGIN CTAB",
                "M  V30 COUNTS 1 0 0 0 0",
                "M  V30 BEGIN ATOM",
                "M  V30 1 O 0 0 0 0 ATTCHPT=1",
                "M  V30 END ATOM",
                "M  V30 END CTAB",
                "M  V30 END RGROUP",
                "M  END"), block(s, "M  V30 BEGIN RGROUP", 16));
    }

    private static RxnMolecule reaction() {
        RxnMolecule rxn = new RxnMolecule();
        rxn.setComment("hydrogenation");
        Molecule ethene = chain(2);
        // setType(2) makes the reactant's bond line show type 2, while the product keeps type 1.
        ethene.getBond(0).setType(2);
        rxn.addComponent(ethene, RxnMolecule.REACTANTS);
        rxn.addComponent(chain(2), RxnMolecule.PRODUCTS);
        Molecule pt = new Molecule();
        atom(pt, 78, 0, 0);
        pt.setDim(2);
        // Platinum is added as an agent, and its record follows those of the reactant and the
        // product.
        rxn.addComponent(pt, RxnMolecule.AGENTS);
        return rxn;
    }

    @Test
    public void rxnfileV2() throws Exception {
        List<String> l = lines(export(reaction(), "rxn"));
        assertEquals(Arrays.asList("$RXN", ""), l.subList(0, 2));
        // Index 2 holds a 15-character field and then a 12-digit stamp whose four-digit year takes
        // characters 19 to 22.
        assertTrue(l.get(2), l.get(2).matches(".{15}\\d{12}"));
        assertEquals("the year has four digits", String.valueOf(Year.now().getValue()), l.get(2).substring(19, 23));
        assertEquals(Arrays.asList("hydrogenation", "  1  1  1", "$MOL"), l.subList(3, 6));
        // Each $MOL record takes three header lines before its counts line, so the reactant's
        // counts line is index 9 and its bond line index 12.
        assertEquals("  2  1  0  0  0  0            999 V2000", l.get(9));
        assertEquals("  1  2  2  0  0  0  0", l.get(12));
        // The product's bond line is index 21, after the second $MOL at index 14. The agent's Pt
        // atom line is index 28, and its M  END at index 29 is followed only by the empty string
        // from the final newline.
        assertEquals("  1  2  1  0  0  0  0", l.get(21));
        assertEquals("    0.0000    0.0000    0.0000 Pt  0  0  0  0  0  0  0  0  0  0  0  0", l.get(28));
        assertEquals(Arrays.asList("$MOL", "M  END", ""), Arrays.asList(l.get(14), l.get(29), l.get(30)));
    }

    @Test
    public void rxnfileV3() throws Exception {
        String s = export(reaction(), "rxn:V3");
        // (?s) lets .* run across lines. The record opens with $RXN V3000, an empty line, and the
        // 15-character field with a 12-digit stamp.
        assertTrue(s, s.matches("(?s)\\$RXN V3000\n\n.{15}\\d{12}\n.*"));
        // COUNTS 1 1 1 matches the V2 counts line; each component then sits inside BEGIN and END
        // REACTANT, PRODUCT or AGENT with its own CTAB.
        assertEquals(String.join("\n",
                "hydrogenation",
                "M  V30 COUNTS 1 1 1",
                "M  V30 BEGIN REACTANT",
                "M  V30 BEGIN CTAB",
                "M  V30 COUNTS 2 1 0 0 0"), block(s, "hydrogenation", 5));
        // Bond 1 between atoms 1 and 2 has type 2 in the reactant and 1 in the product. The agent
        // follows the product, and the record ends after END AGENT with M  END.
        assertHas(s, "M  V30 1 2 1 2\nM  V30 END BOND\nM  V30 END CTAB\nM  V30 END REACTANT\n"
                + "M  V30 BEGIN PRODUCT\n",
                "M  V30 1 1 1 2\nM  V30 END BOND\nM  V30 END CTAB\nM  V30 END PRODUCT\n"
                + "M  V30 BEGIN AGENT\nM  V30 BEGIN CTAB\nM  V30 COUNTS 1 0 0 0 0\n",
                "M  V30 1 Pt 0 0 0 0\nM  V30 END ATOM\nM  V30 END CTAB\nM  V30 END AGENT\nM  END\n");

        // After a V2 reaction, one that a stereo group turns into V3 is written as it is alone.
        RxnMolecule stereo = reaction();
        // Putting the reactant's first atom in a stereo group moves this reaction out of V2, as
        // the V3 atom line M  V30 2 C 1.54 0 0 0 shows.
        stereo.getReactant(0).getAtom(0).setStereoGroupType(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One exporter writes a V2 reaction and then the stereo one, to check that nothing from
        // the first changes how the second is written.
        MolExporter exporter = new MolExporter(out, "rxn");
        exporter.write(reaction());
        exporter.write(stereo);
        // replaceAll removes the 12-digit stamps so texts written at different moments can be
        // compared. The shared exporter's output must end with the text of the stereo reaction
        // written alone.
        String alone = export(stereo, "rxn").replaceAll("\\d{12}", "");
        assertHas(alone, "M  V30 2 C 1.54 0 0 0\n");
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").replaceAll("\\d{12}", "").endsWith(alone));
    }

    @Test
    public void sgroups() throws Exception {
        // C1-C2-C3-C4-C5-C6: superatom CH2OH on 1-2 attached at 2, multiple group x2 on 3-4,
        // repeating unit on 5 with stored round brackets, melting point on 6.
        Molecule m = chain(6);
        // Type 0 is written SUP; the next two calls make atoms 1 and 2 its members.
        Sgroup sup = new Sgroup(m, 0);
        sup.setSubscript("CH_2OH");
        m.setSgroupParent(m.getAtom(0), sup, true);
        m.setSgroupParent(m.getAtom(1), sup, true);
        // Attach 1 on atom 2 becomes the superatom's attachment point, written SAP=(3 2 0 1) in V3
        // and as an SAP line naming atom 2 in V2.
        m.getAtom(1).setAttach(1);
        // Multiplier 2 over atoms 3 and 4, written SMT 2 in V2 and MULT=2 in V3, with PATOMS=(1
        // 3).
        MultipleSgroup mul = new MultipleSgroup(m, 2);
        m.setSgroupParent(m.getAtom(2), mul, true);
        m.setSgroupParent(m.getAtom(3), mul, true);
        // Marking the molecule not contracted shows up as SDS EXP for group 2 in V2 and as
        // ESTATE=E in V3.
        m.setGUIContracted(false);
        RepeatingUnitSgroup sru = new RepeatingUnitSgroup(m);
        sru.setSubscript("n");
        m.setSgroupParent(m.getAtom(4), sru, true);
        // Bond index 3 (C4-C5) is the head and index 4 (C5-C6) the tail. They are written
        // one-based as CRS 4 5, XBHEAD=(1 4) and XBCORR=(2 4 5), the pair built by
        // getBondCorrespondence.
        sru.setCrossingBonds(new MolBond[] {m.getBond(3)}, new MolBond[] {m.getBond(4)});
        // Stored bracket from (7, -1) to (8, 1). V2 scales it by 15/28 to 3.7500, 4.2857 and
        // ±0.5357, while V3 writes 7, 8 and ±1 as given, with BRKTYP=PAREN.
        sru.addBracket(new MBracket(0, 0, new DPoint3(7, -1, 0), new DPoint3(8, -1, 0),
                new DPoint3(8, 1, 0), new DPoint3(7, 1, 0)));
        DataSgroup mp = new DataSgroup(m);
        mp.setFieldName("mp");
        // Field type 2 is written as N in SDT and FIELDINFO, followed by the units C.
        mp.setFieldType(2);
        mp.setUnits("C");
        mp.setData("123.5");
        m.setSgroupParent(m.getAtom(5), mp, true);

        // The four groups are listed in STY in the order they were added. The superatom label
        // CH_2OH is written CH2OH, and the computed multiple-group brackets have y of ±0.77 scaled
        // to ±0.4125.
        String v2 = export(m, "mol");
        assertEquals(String.join("\n",
                "M  STY  4   1 SUP   2 MUL   3 SRU   4 DAT",
                "M  SBT  1   3   1",
                "M  SAL   1  2   1   2",
                "M  SBL   1  1   2",
                "M  SMT   1 CH2OH",
                "M  SAP   1  1   2   0  1",
                "M  SCL   1 CXN",
                "M  SAL   2  2   3   4",
                "M  SPA   2  1   3",
                // computed brackets across bonds 2-3 and 4-5, at x = 2.31 and 5.39 (x 15/28)
                "M  SDI   2  4    2.8875    0.4125    2.8875   -0.4125",
                "M  SDI   2  4    1.2375   -0.4125    1.2375    0.4125",
                "M  SBL   2  2   2   4",
                "M  SMT   2 2",
                "M  SDS EXP  1   2",
                "M  SAL   3  1   5",
                "M  SDI   3  4    3.7500    0.5357    3.7500   -0.5357",
                "M  SDI   3  4    4.2857   -0.5357    4.2857    0.5357",
                "M  CRS   3  2   4   5",
                "M  SBL   3  2   4   5",
                "M  SMT   3 n",
                "M  SAL   4  1   6",
                "M  SDT   4 mp                            N C                     ",
                "M  SDD   4     0.0000    0.0000    ARU   ALL  0       0  ",
                "M  SED   4 123.5",
                "M  END"), block(v2, "M  STY", 25));

        // V3 writes each group as one logical line, broken with a trailing - into continuation
        // lines. Bracket coordinates are not scaled here, so the computed brackets sit at x 2.31
        // and 5.39.
        String v3 = export(m, "mol:V3");
        assertEquals(String.join("\n",
                "M  V30 BEGIN SGROUP",
                "M  V30 1 SUP 0 ATOMS=(2 1 2) SAP=(3 2 0 1) XBONDS=(1 2) LABEL=CH2OH",
                "M  V30 2 MUL 0 ATOMS=(2 3 4) XBONDS=(2 2 4) BRKXYZ=(9 2.31 -0.77 0 2.31 0.77 -",
                "M  V30 0 0 0 0) BRKXYZ=(9 5.39 0.77 0 5.39 -0.77 0 0 0 0) PATOMS=(1 3) MULT=2 -",
                "M  V30 ESTATE=E",
                "M  V30 3 SRU 0 ATOMS=(1 5) XBONDS=(2 4 5) XBHEAD=(1 4) XBCORR=(2 4 5) -",
                "M  V30 BRKXYZ=(9 7 1 0 7 -1 0 0 0 0) BRKXYZ=(9 8 -1 0 8 1 0 0 0 0) -",
                "M  V30 BRKTYP=PAREN LABEL=n",
                "M  V30 4 DAT 0 ATOMS=(1 6) FIELDNAME=mp FIELDINFO=\"N C\" -",
                "M  V30 FIELDDISP=\"    0.0000    0.0000    ARU   ALL  0       0\" -",
                "M  V30 FIELDDATA=123.5",
                "M  V30 END SGROUP"), block(v3, "M  V30 BEGIN SGROUP", 12));
        // COUNTS 6 5 4 means six atoms, five bonds and four groups.
        assertHas(v3, "M  V30 COUNTS 6 5 4 0 0\n");

        // An aryl generic takes id 1, so the charge of the NH3+ superatom 2 names PARENT=2.
        Molecule g = new Molecule();
        atom(g, 136, 0, 0).setAliasstr("ARY");
        atom(g, 7, 1.54, 0).setCharge(1);
        bond(g, 0, 1, 1);
        g.setDim(2);
        Sgroup nh3 = new Sgroup(g, 0);
        nh3.setSubscript("NH3");
        g.setSgroupParent(g.getAtom(1), nh3, true);
        // setChargeLocation(2) adds a MRV_CHARGE_ON_GROUP data group with no atoms, ATOMS=(0),
        // tied to the superatom through PARENT.
        nh3.setChargeLocation(2);
        assertHas(export(g, "mol:V3"), "M  V30 2 SUP 0 ATOMS=(1 2) XBONDS=(1 1) LABEL=NH3\n",
                "M  V30 3 DAT 0 ATOMS=(0) PARENT=2 FIELDNAME=MRV_CHARGE_ON_GROUP -\n");
    }

    @Test
    public void conversionsBeforeWriting() throws Exception {
        // C1-C2-C3 with Fe4 bound to C1 by a coordinate bond and to the centre *5 of a
        // multicenter group over C2 and C3; C3 carries +1, shown on the superatom X.
        Molecule m = chain(3);
        MDocument doc = new MDocument(m);
        // Enabled page settings of 210 by 297 are written as MRV_PAGE_WIDTH and MRV_PAGE_HEIGHT
        // data groups on atom 1, with the values 210.0 and 297.0.
        doc.getPageSettings().setEnabled(true);
        doc.getPageSettings().setSize(210, 297);
        atom(m, 26, 0, 2);
        // Type 9 is written as a type 8 bond 1-4 plus a MRV_COORDINATE_BOND_TYPE group over atoms
        // 1 and 4 with data 3; the caller's bond keeps type 9.
        MolBond coordinate = bond(m, 0, 3, 9);
        atom(m, 136, 2.31, 1).setAliasstr("*");
        bond(m, 4, 3, 1);
        MulticenterSgroup mc = new MulticenterSgroup(m);
        m.setSgroupParent(m.getAtom(1), mc, true);
        m.setSgroupParent(m.getAtom(2), mc, true);
        // The central atom, index 4, is written as data 5 of a MRV_MULTICENTER_ATOM_INDEX group
        // over atoms 2 and 3, the multicenter group's members.
        mc.setCentralAtom(m.getAtom(4));
        Sgroup x = new Sgroup(m, 0);
        x.setSubscript("X");
        m.setSgroupParent(m.getAtom(2), x, true);
        m.getAtom(2).setCharge(1);
        // Charge location 2 on X gives a MRV_CHARGE_ON_GROUP group with PARENT=1.
        x.setChargeLocation(2);

        String s = export(m, "mol:V3");
        assertHas(s, "M  V30 3 8 1 4\n",
                "M  V30 2 DAT 0 ATOMS=(1 1) FIELDNAME=MRV_PAGE_WIDTH -\n",
                "FIELDDATA=210.0\n",
                "M  V30 3 DAT 0 ATOMS=(1 1) FIELDNAME=MRV_PAGE_HEIGHT -\n",
                "FIELDDATA=297.0\n",
                "M  V30 11 DAT 0 ATOMS=(2 2 3) FIELDNAME=MRV_MULTICENTER_ATOM_INDEX -\n",
                "\"    0.0000    0.0000    DR    ALL  0       0\" FIELDDATA=5\n",
                "M  V30 12 DAT 0 ATOMS=(2 1 4) FIELDNAME=MRV_COORDINATE_BOND_TYPE -\n",
                "\"    0.0000    0.0000    DR    ALL  0       0\" FIELDDATA=3\n",
                "M  V30 13 DAT 0 ATOMS=(0) PARENT=1 FIELDNAME=MRV_CHARGE_ON_GROUP -\n",
                "\"    0.0000    0.0000    DR    ALL  0       0\" FIELDDATA=1\n");
        // In V2 the same data appear as SED lines, and the charge group's parent as SPL: group 13
        // has parent 1.
        assertHas(export(m, "mol"), "  1  4  8  0  0  0  0\n", "M  SPL  1  13   1\n", "M  SED  12 3\n");
        assertEquals("the caller's bond stays a coordinate bond", 9, coordinate.getType());
        // After both exports the molecule still holds exactly mc and x, in that order.
        assertEquals("the caller's groups are kept", Arrays.asList(mc, x),
                Arrays.asList(m.getSgroup(0), m.getSgroup(1)));
        assertEquals(2, m.getSgroupCount());

        // In a reaction the groups are converted in the record of the component that holds them.
        RxnMolecule rxn = reaction();
        // m joins as a second agent with 5 atoms and 4 bonds. Its record counts 4 groups, with the
        // three converted data groups numbered 2 to 4.
        rxn.addComponent(m, RxnMolecule.AGENTS);
        assertHas(block(export(rxn, "rxn:V3"), "M  V30 COUNTS 5 4 4 0 0", 32),
                "M  V30 3 8 1 4\n",
                "M  V30 2 DAT 0 ATOMS=(2 2 3) FIELDNAME=MRV_MULTICENTER_ATOM_INDEX -\n",
                "M  V30 3 DAT 0 ATOMS=(2 1 4) FIELDNAME=MRV_COORDINATE_BOND_TYPE -\n",
                "M  V30 4 DAT 0 ATOMS=(0) PARENT=1 FIELDNAME=MRV_CHARGE_ON_GROUP -\n");
        // In the V2 reaction the coordinate bond is type 8, and SED lines carry 5 for the central
        // atom and 3 for the bond type.
        assertHas(block(export(rxn, "rxn"), "  5  4  0", 32), "  1  4  8  0", "M  SED   2 5\n", "M  SED   3 3\n");
    }

    @Test
    public void optionDescriptors() {
        List<String> list = new ArrayList<>();
        // The descriptors for sdf are added to the list, each as a name, a colon and a
        // description; the seven names come back in a fixed order.
        new MolExport().getOptionDescriptors("sdf", null, list);
        assertEquals(7, list.size());
        assertEquals(Arrays.asList("P", "V2", "V3", "V3ea", "V3ec", "b", "omitClean0D"),
                Arrays.asList(list.stream().map(d -> d.substring(0, d.indexOf(':'))).toArray()));
        // The V3 description names the format that was asked for, sdf.
        assertTrue(list.get(2), list.get(2).startsWith("V3: Write the sdf with V3000 "));
    }

    @Test
    public void errors() throws Exception {
        MolExport export = new MolExport();
        // V2 is forced, so a 1000-atom chain cannot switch to V3, and convert throws instead.
        export.open("mol:V2");
        try {
            export.convert(chain(1000));
            fail("V2 holds at most 999 atoms");
        } catch (MolExportException e) {
            assertEquals("molecule cannot be represented in V2 format", e.getMessage());
        }
        try {
            // A null molecule is refused with its own message.
            export.convert(null);
            fail("nothing to write");
        } catch (MolExportException e) {
            assertEquals("no molecule to export", e.getMessage());
        }
        // V3ex and V3e are not accepted V3e forms, and V3,Q adds an unknown Q; open throws
        // IllegalArgumentException naming the rejected part.
        for (String option : new String[] {"mol:V3ex", "mol:V3e", "mol:V3,Q"}) {
            try {
                new MolExport().open(option);
                fail(option);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(option.endsWith("Q") ? "Q" : "V3e"));
            }
        }
        try {
            // The MolExporter constructor itself throws for a format it cannot write, and the
            // message names that format.
            new MolExporter(new ByteArrayOutputStream(), "mrv");
            fail("no module writes mrv");
        } catch (MolExportException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("mrv"));
        }
    }
}
