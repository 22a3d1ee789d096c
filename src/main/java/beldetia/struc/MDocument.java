package beldetia.struc;

import java.util.ArrayList;

/**
 * A document holding a molecule, its page settings and the colours of its atom, bond and
 * extra-label sets (-1 where a set has no colour).
 */
public class MDocument {
    private final PageSettings pageSettings = new PageSettings();
    private final ArrayList<Long> atomSetRGB = new ArrayList<>();
    private final ArrayList<Long> bondSetRGB = new ArrayList<>();
    private final ArrayList<Long> extraLabelSetRGB = new ArrayList<>();

    /** A document for the molecule; the molecule then belongs to it. */
    public MDocument(Molecule molecule) {
        // The molecule is not kept here; only the molecule is told about its document.
        molecule.setDocument(this);
    }

    public PageSettings getPageSettings() { return pageSettings; }

    public int getAtomSetSize() { return atomSetRGB.size(); }
    public int getBondSetSize() { return bondSetRGB.size(); }
    public int getExtraLabelSetSize() { return extraLabelSetRGB.size(); }
    /**
     * intValue keeps the low 32 bits, so the -1 of an uncoloured set stays -1.
     */
    public int getAtomSetRGB(int i) { return atomSetRGB.get(i).intValue(); }
    public int getBondSetRGB(int i) { return bondSetRGB.get(i).intValue(); }
    /**
     * This is returned as a long, without truncation.
     */
    public long getExtraLabelSetRGBs(int i) { return extraLabelSetRGB.get(i); }

    /** Sets the colour of atom set i (-1 for none); the sets below i get no colour. */
    public void setAtomSetRGB(int i, int rgb) { setColor(atomSetRGB, i, rgb); }
    public void setBondSetRGB(int i, int rgb) { setColor(bondSetRGB, i, rgb); }
    public void setExtraLabelSetRGB(int i, long rgb) { setColor(extraLabelSetRGB, i, rgb); }

    /**
     * Gaps are filled with -1: setting set 3 on an empty list gives 4 sets, with sets 0 to 2 at
     * -1.
     */
    private static void setColor(ArrayList<Long> sets, int i, long rgb) {
        while (sets.size() <= i) {
            sets.add(-1L);
        }
        sets.set(i, rgb);
    }
}
