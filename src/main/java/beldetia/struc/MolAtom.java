package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An atom of a molecule graph: element, charge, isotope, radical, coordinates, stereo flags and
 * query data. The atom keeps its bonds in the order they were added; {@link #getBond(int)} and
 * {@link #getLigand(int)} share that order.
 */
public class MolAtom implements Cloneable {
    /**
     * The leading space puts a blank entry at index 0, so each symbol sits at its atomic number:
     * SYMBOLS[6] is "C" and the last, "Mt", is 109.
     */
    private static final String[] SYMBOLS = (" H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca"
            + " Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd"
            + " In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os"
            + " Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf"
            + " Db Sg Bh Hs Mt").split(" ");

    private int atno;
    private double x, y, z;
    private int charge;
    private int massno;
    private int radical;
    private int flags;
    private String aliasstr;
    private String extraLabel;
    private String querystr;
    private int[] list;
    private int rgroup;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int attach;
    private int valenceProp = -1;
    private int atomMap;
    private int reactionStereo;
    private boolean stereoCare;
    private boolean specIsotopeSymbolUsed;
    private int[] linkNode;
    private HashMap<String, Integer> qprops = new HashMap<>();
    ArrayList<MolBond> bonds = new ArrayList<>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    /** Copy of the atom without its bonds. */
    MolAtom cloneAtom() {
        try {
            MolAtom a = (MolAtom) clone();
            // clone() copies fields shallowly, so the query map gets its own copy here. The list
            // and linkNode arrays stay shared with the original; their setters replace the arrays
            // rather than write into them.
            a.qprops = new HashMap<>(qprops);
            // The bonds belong to the graph. The copy starts with none and gets them again as the
            // copied bonds are added.
            a.bonds = new ArrayList<>();
            return a;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Element symbol; 128 and 129 (atom lists) give "L", 134 gives "R#", unknown numbers "*". */
    public static String symbolOf(int atno) {
        // Atomic number 0, negative numbers and numbers from 110 up fall through to the codes
        // below.
        if (atno > 0 && atno < SYMBOLS.length) {
            return SYMBOLS[atno];
        }
        return atno == 128 || atno == 129 ? "L" : atno == 134 ? "R#" : "*";
    }

    /** Isotope symbol: D and T for hydrogen 2 and 3, the element symbol otherwise. */
    public static String symbolOf(int atno, int massno) {
        if (atno == 1 && (massno == 2 || massno == 3)) {
            return massno == 2 ? "D" : "T";
        }
        return symbolOf(atno);
    }

    /**
     * Sign of the permutation that sorts the four values: 1 even, -1 odd, 0 if two are equal.
     */
    public static int paritySign(int a, int b, int c, int d) {
        int[] v = {a, b, c, d};
        int sign = 1;
        // Counts inversions, flipping the sign for each: (2, 1, 3, 4) has one and gives -1, and
        // (2, 1, 4, 3) has two and gives 1. The first equal pair returns 0 at once.
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (v[i] == v[j]) {
                    return 0;
                }
                if (v[i] > v[j]) {
                    sign = -sign;
                }
            }
        }
        return sign;
    }

    public int getAtno() { return atno; }

    /** Element symbol, or D and T when the special isotope symbol is used. */
    public String getSymbol() { return specIsotopeSymbolUsed ? symbolOf(atno, massno) : symbolOf(atno); }

    public int getCharge() { return charge; }
    public void setCharge(int charge) { this.charge = charge; }
    public int getMassno() { return massno; }
    public void setMassno(int massno) { this.massno = massno; }
    public boolean isSpecIsotopeSymbolUsed() { return specIsotopeSymbolUsed; }
    public void setSpecIsotopeSymbolUsed(boolean b) { specIsotopeSymbolUsed = b; }

    /** Radical code: 1 monovalent, 2 and 6 divalent singlet, 10 divalent triplet. */
    public int getRadical() { return radical; }
    public void setRadical(int radical) { this.radical = radical; }

    /** Number of unpaired electrons that the radical code stands for. */
    public int getRadicalCount() {
        // Every code other than 0 and 1 counts as two, not only 2, 6 and 10.
        return radical == 0 ? 0 : radical == 1 ? 1 : 2;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Flags: bits 0-2 hold the 0D parity (1, 2, or 3 for either), bit 2 the absolute flag. */
    public int getFlags() { return flags; }

    public void setFlags(int value, int mask) {
        // Only the bits in mask change: flags 10 with setFlags(1, 7) gives 9.
        flags = (flags & ~mask) | (value & mask);
    }

    public String getAliasstr() { return aliasstr; }
    public void setAliasstr(String s) { aliasstr = s; }
    public String getExtraLabel() { return extraLabel; }
    public void setExtraLabel(String s) { extraLabel = s; }
    public String getQuerystr() { return querystr; }
    public void setQuerystr(String s) { querystr = s; }

    /** Atomic numbers of an atom list (atno 128, or 129 for a NOT list). */
    public int[] getList() { return list; }
    public void setList(int[] list) { this.list = list; }

    /** R-group number of an R atom (atno 134). */
    public int getRgroup() { return rgroup; }
    public void setRgroup(int rgroup) { this.rgroup = rgroup; }

    /** 0 none, 1 ABS, 2 OR, 3 AND. */
    public int getStereoGroupType() { return stereoGroupType; }
    public void setStereoGroupType(int type) { stereoGroupType = type; }
    public int getStereoGroupNumber() { return stereoGroupNumber; }
    public void setStereoGroupNumber(int n) { stereoGroupNumber = n; }

    /** Attachment points: 1 first, 2 second, 3 both. */
    public int getAttach() { return attach; }
    public void setAttach(int attach) { this.attach = attach; }

    /** Valence property: -1 not set, 0 zero valence. */
    public int getValenceProp() { return valenceProp; }
    public void setValenceProp(int v) { valenceProp = v; }
    public int getAtomMap() { return atomMap; }
    public void setAtomMap(int map) { atomMap = map; }
    public int getReactionStereo() { return reactionStereo; }
    public void setReactionStereo(int rs) { reactionStereo = rs; }
    public boolean getStereoCare() { return stereoCare; }
    public void setStereoCare(boolean b) { stereoCare = b; }

    /** Query property by key ("s", "rb", "u", "H", ...), -1 if absent. */
    public int getQPropAsInt(String key) {
        Integer v = qprops.get(key);
        return v == null ? -1 : v;
    }

    public void setQProp(String key, int value) {
        qprops.put(key, value);
    }

    /** True if a query property other than the keys standing in {@code excluded} is set. */
    public boolean hasSMARTSPropsExcluding(String excluded) {
        for (String key : qprops.keySet()) {
            // A key counts as excluded when it occurs anywhere inside the string, so "rb" there
            // also covers the keys "r" and "b".
            if (excluded.indexOf(key) < 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isQuery() {
        return querystr != null || !qprops.isEmpty() || list != null;
    }

    /**
     * SMARTS text of the atom for the given options: the query string when one is set, otherwise
     * the atomic number with the query properties, such as {@code [#6;H2;s3]}.
     */
    public String getAtomSymbol(int options, int index, Object labels, Object context) {
        if (querystr != null) {
            return querystr;
        }
        StringBuilder sb = new StringBuilder("[#").append(atno);
        // The sorted copy gives the same text whatever the hash order. Upper case sorts first, so
        // {s=3, H=2} on carbon gives [#6;H2;s3].
        for (Map.Entry<String, Integer> e : new TreeMap<>(qprops).entrySet()) {
            sb.append(';').append(e.getKey()).append(e.getValue());
        }
        // A zero valence property is not written; only a positive one is.
        if (valenceProp > 0) {
            sb.append(";v").append(valenceProp);
        }
        return sb.append(']').toString();
    }

    public boolean isLinkNode() { return linkNode != null; }
    public int getMinRepetitions() { return linkNode == null ? 1 : linkNode[0]; }
    public int getMaxRepetitions() { return linkNode == null ? 1 : linkNode[1]; }

    /** Index into the bond list of outer neighbour k (0 or 1) of a link node, -1 if none. */
    public int getLinkNodeOuterAtom(int k) {
        return linkNode == null ? -1 : linkNode[2 + k];
    }

    public void setLinkNode(int min, int max, int outer1, int outer2) {
        linkNode = new int[] {min, max, outer1, outer2};
    }

    public int getBondCount() { return bonds.size(); }
    public MolBond getBond(int j) { return bonds.get(j); }

    public MolAtom getLigand(int j) {
        return bonds.get(j).getOtherAtom(this);
    }

    public boolean hasWedgedBond() {
        for (MolBond b : bonds) {
            // 0x30 catches up, down and either wedges, whichever end this atom is.
            if ((b.getFlags() & 0x30) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Twice the sum of the bond orders.
     * @param aromaticAs3 an aromatic bond counts 3 (one and a half) instead of 2
     * @param withImplicitH the implicit hydrogens are counted as single bonds
     */
    public int twicesumbonds(boolean aromaticAs3, boolean withImplicitH) {
        int sum = 0;
        for (MolBond b : bonds) {
            int t = b.getType();
            // Types 1 to 3 count 2, 4 or 6, and aromatic counts 3 or 2. Every other type,
            // coordinate and any included, counts as single. A carbon with two aromatic bonds
            // gives 6 with aromaticAs3 and 4 without.
            sum += t == 4 ? (aromaticAs3 ? 3 : 2) : t >= 1 && t <= 3 ? 2 * t : 2;
        }
        return withImplicitH ? sum + 2 * getImplicitHcount() : sum;
    }

    /**
     * Implicit hydrogens from the valence rules: the smallest allowed valence of the element,
     * shifted by the charge and reduced by unpaired electrons, that holds the bonds, each
     * aromatic bond counted as one.
     */
    public int getImplicitHcount() {
        if (valenceProp >= 0) {
            // This must call twicesumbonds without implicit hydrogens, since that path calls back
            // into this method. The sum rounds up: valence 4 with two aromatic bonds and a single
            // gives (8 + 1) / 2 = 4, so no hydrogen.
            return Math.max(0, valenceProp - (twicesumbonds(true, false) + 1) / 2);
        }
        int[] valences;
        switch (atno) {
            case 1: case 9: case 17: case 35: case 53: valences = new int[] {1}; break;
            case 5: valences = new int[] {3}; break;
            case 6: case 14: valences = new int[] {4}; break;
            case 7: valences = new int[] {3}; break;
            case 15: case 33: valences = new int[] {3, 5}; break;
            case 8: valences = new int[] {2}; break;
            case 16: case 34: case 52: valences = new int[] {2, 4, 6}; break;
            // Elements not listed get no implicit hydrogens.
            default: return 0;
        }
        // bonded counts an aromatic bond as one and a half, rounded up; least counts it as one. A
        // benzene carbon has bonded 3 and least 2, and so gets one hydrogen.
        int bonded = (twicesumbonds(true, false) + 1) / 2;
        int least = twicesumbonds(false, false) / 2; // an aromatic bond holds one at the least
        // The first valence that holds least wins: sulfur with four single bonds skips 2 and takes
        // 4, leaving no hydrogen.
        for (int v : valences) {
            // Carbon and silicon lose one per unit of charge of either sign. Boron gains from a
            // negative charge, and the others gain from a positive one: N+ allows 4, O- 1, C+ 3
            // and B- 4.
            int shift = atno == 6 || atno == 14 ? -Math.abs(charge) : atno == 5 ? -charge : charge;
            int free = v + shift - getRadicalCount();
            if (free >= least) {
                return Math.max(0, free - bonded);
            }
        }
        // No listed valence holds the bonds, so the atom gets no hydrogen.
        return 0;
    }
}
