/*
 * Computes tetrahedral and axial (cumulene) stereo parities of molecule-graph atoms, from stored
 * atom flags in 0D, wedges in 2D or coordinates in 3D. It also sets requested parities by choosing
 * and stepping wedge bonds. prepareGraph must run before the instance calls, because it builds a
 * work graph, ring data, invariants, a flag word per atom and the initial parities. getParity,
 * setParity, applyParities and the stereo-config calls then use that state, and copyStereoBack
 * carries changes to the input graph. Ligand priorities come from a digraph of DiGraphElement
 * nodes that is grown and ranked level by level, and modfunc dispatches to all of these.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolExporter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;
import beldetia.util.BondTable;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Holds the per-graph state that prepareGraph builds. The static helpers take their graph and
 * arrays as parameters and work without that state, as the Object[] forms of modfunc do.
 */
public final class Parity extends MarvinModule implements StereoConstants
{
    private static final Logger logger = Logger.getLogger(Parity.class.getName());
    /**
     * Special atom numbers (list, not-list, two pseudo kinds and R-group). Any of them as a ligand
     * makes checkNeighborStereo and noQueryAtoms reject.
     */
    static final int ATOM_LIST = 128;
    static final int NOT_ATOM_LIST = 129;
    static final int PSEUDO_ATOM_131 = 131;
    static final int PSEUDO_ATOM_132 = 132;
    static final int RGROUP_ATOM = 134;
    /**
     * Equals 256 | 128. combineParity flips an axial result between 256 and 128 by XOR with this
     * mask, for example 256 ^ 384 = 128.
     */
    static final int ELEMENT_PARITY_MASK = 384;
    /**
     * Bond wedge bits: 16 is up and 32 is down. Both set (48) is treated throughout as an either
     * wedge, and the parity routines answer it with 3.
     */
    static final int BOND_UP_FLAG = 16;
    static final int BOND_DOWN_FLAG = 32;
    static final int BOND_STEREO_MASK = 48;
    static final int NO_STEREO = 0;
    static final int WEDGE_MASK = 48;
    /**
     * Atom number of a lone-pair pseudo atom. As a ligand it ranks just below plain hydrogen,
     * through MAX_RANK_MINUS_ONE.
     */
    static final int LONE_PAIR = 130;
    /**
     * Rank sentinels that lie above any atom index. Plain hydrogen or an absent fourth ligand gets
     * MAX_RANK and a lone pair gets MAX_RANK_MINUS_ONE. A hydrogen or empty slot at the second end
     * of an axial chain gets MAX_RANK_MINUS_TWO.
     */
    static final int MAX_RANK = Integer.MAX_VALUE;
    static final int MAX_RANK_MINUS_ONE = Integer.MAX_VALUE - 1;
    static final int MAX_RANK_MINUS_TWO = Integer.MAX_VALUE - 2;
    /**
     * Sort-key base for candidates that must go last. Its low 16 bits are zero, so masking a key
     * with 0xffff still yields the bond position.
     */
    static final int HIGH_RANK_BASE = Integer.MAX_VALUE - 65535;
    /**
     * Relative threshold in triangleSign. A triple product whose square is below EPSILON times the
     * three squared lengths counts as coplanar.
     */
    static final double EPSILON = 1.0E-16;
    /**
     * A double bond is considered for bond parity only if at least one end is in no ring, or has a
     * smallest ring of this size or larger.
     */
    static final int RING_SIZE_LIMIT = 8;
    /**
     * Graph all work is done on: either the input itself or an expanded copy made by
     * copyForStereo. For a copy, bondIndexMap and atomIndexMap give each input bond's and atom's
     * index in the copy.
     */
    private MoleculeGraph workGraph = null;
    private MoleculeGraph inputGraph = null;
    private int[] bondIndexMap = null;
    private int[] atomIndexMap = null;
    /**
     * Taken from the input's getGrinvCC at the end of prepareGraph and raised by useOnlyFirstAtom.
     * Opcode 10 returns it.
     */
    private long changeCounter = 0L;
    private int stateCounter = 0;
    /**
     * Neighbor lists of workGraph. The code pairs ctab[i][j] with atom i's bond j, and bondTable
     * gives the bond index for a pair of atoms.
     */
    private int[][] ctab = null;
    private BondTable bondTable = null;
    /**
     * One bit word per atom. The low two bits are the parity type, 1 tetrahedral and 2 axial chain
     * center, as printFlags labels them. The other bits are the constants below.
     */
    int[] parityFlags = null;
    static final int PARITY_TYPE_MASK = 3;
    static final int ASYMMETRIC_FLAG = 4;
    static final int CHIRAL_CENTER_FLAG = 8;
    /**
     * Set on candidates with two neighbors of equal invariant; ASYMMETRIC_FLAG is set otherwise.
     */
    static final int EQUAL_LIGANDS_FLAG = 16;
    static final int HAS_WEDGE_FLAG = 32;
    static final int RING_ATOM_FLAG = 64;
    /**
     * TWO_EQUAL_IN_RING_FLAG marks ring atoms re-flagged by assignRingParityMarks.
     * RING_CHECKED_FLAG is a scratch bit of that pass and is cleared before the pass ends.
     */
    static final int TWO_EQUAL_IN_RING_FLAG = 128;
    static final int RING_CHECKED_FLAG = 256;
    /**
     * Set when the input already gives a parity: a stored 0D parity, a wedge in 2D, or always in
     * other dimensions. Stereo ranking is only done for atoms with this bit.
     */
    static final int PARITY_GIVEN_FLAG = 512;
    /**
     * Atom that is the single shared atom of two rings, as found by markSoleCommonAtoms.
     */
    static final int SOLE_COMMON_ATOM_FLAG = 1024;
    /**
     * Set on sole common atoms found by checkRingChirality. prepareGraph counts these atoms as
     * chiral, like CHIRAL_CENTER_FLAG.
     */
    static final int RING_CHIRAL_FLAG = 2048;
    /**
     * Ring data from collectRingSetsOf. ringBondFlags is per bond, ringCounts holds the number of
     * listed rings containing each atom, and ringSizes holds the size of the first such ring.
     */
    private boolean[] ringBondFlags = null;
    /**
     * Graph invariants of workGraph, class 3, used to find equivalent neighbors.
     */
    private int[] grinv = null;
    /**
     * 0D only: the stored parity for stereo atoms, 3 where none is stored, and 0 for non-stereo
     * atoms.
     */
    private int[] zeroDimParities = null;
    /**
     * Packed coordinates: x, y and z of atom i sit at 3*i, 3*i+1 and 3*i+2.
     */
    private double[] coords = null;
    /**
     * Per-atom hydrogen word, laid out as in fillHydrogenInfo. prepareGraph also ORs HYDROGEN_FLAG
     * into plain hydrogen atoms.
     */
    private int[] hydrogenInfo = null;
    private static final int HYDROGEN_FLAG = 65536;
    private static final int BYTE_MASK = 255;
    private static final int EXPLICIT_H_SHIFT = 8;
    private boolean[] lonePairAtoms = null;
    /**
     * Non-0D parities from prepareGraph: computed for stereo atoms, and 3 when undetermined.
     */
    private int[] wedgeParities = null;
    /**
     * Aromatized clone used by computeLocalParities and getAlleneStereo.
     */
    private MoleculeGraph aromatizedCopy = null;
    /**
     * parityValid guards computeLocalParities and localParityValid guards getAlleneStereo.
     * setParity and applyParities clear both.
     */
    private boolean parityValid = false;
    private boolean localParityValid = false;
    /**
     * Per-atom results of computeLocalParities and getAlleneStereo. bondParities holds the
     * getStereo2 results per bond.
     */
    private int[] localParities = null;
    private int[] bondParities = null;
    private int[] ringCounts = null;
    private int[] ringSizes = null;
    private boolean guiContractedSaved = false;
    /**
     * When true, a wedge counts only at the bond's first atom (see bondStereoOf), and prepareGraph
     * requires a wedge that starts at the atom.
     */
    private boolean onlyFirstAtom = true;

    static {
        // Loads DiGraphElement when this class is initialised. A failure is only printed to
        // standard error.
        try {
            Class.forName("beldetia.marvin.modules.DiGraphElement");
        }
        catch (Exception ex) {
            System.err.println("could not load module from Parity: " + ex.getMessage());
        }
    }

    /**
     * int[] arrays carry an opcode in element 0: 1 getParity, 2 setParity, 3 getStereoConfig, 4
     * setStereoConfig, 5 hasParity, 6 and 8 applyParities, 7 checkParities, 10 the change counter,
     * 11 a bond parity. Opcode 8 keeps existing wedges. These calls need a prior prepareGraph,
     * which a MoleculeGraph argument triggers. Object[] arrays start with a graph and do not use
     * prepared state. A Boolean sets useOnlyFirstAtom, and unhandled input returns null.
     */
    public Object modfunc(Object o) {
        if (o instanceof int[]) {
            int[] args = (int[]) o;
            if (args[0] != 0) {
                if (args[0] == 1) {
                    int parity = this.getParity(args[1]);
                    return Integer.valueOf(parity);
                }
                if (args[0] == 2) {
                    boolean result = this.setParity(args[1], args[2]);
                    return Boolean.valueOf(result);
                }
                if (args[0] == 3) {
                    int config = this.getStereoConfig(args[1]);
                    return Integer.valueOf(config);
                }
                if (args[0] == 4) {
                    boolean result = this.setStereoConfig(args[1], args[2]);
                    return Boolean.valueOf(result);
                }
                if (args[0] == 5) {
                    boolean result = this.hasParity(args[1]);
                    return Boolean.valueOf(result);
                }
                if (args[0] == 6) {
                    // Parities come from elements 1 to n-1, one per atom. applyParities returns
                    // false unless there is exactly one per work-graph atom.
                    int[] parities = new int[args.length - 1];
                    System.arraycopy(args, 1, parities, 0, parities.length);
                    boolean result = this.applyParities(parities, false);
                    return Boolean.valueOf(result);
                }
                if (args[0] == 8) {
                    int[] parities = new int[args.length - 1];
                    System.arraycopy(args, 1, parities, 0, parities.length);
                    boolean result = this.applyParities(parities, true);
                    return Boolean.valueOf(result);
                }
                if (args[0] == 7) {
                    boolean result = this.checkParities();
                    return Boolean.valueOf(result);
                }
                if (args[0] == 10) {
                    return Long.valueOf(this.changeCounter);
                }
                if (args[0] == 11) {
                    int bondIndex = args[1];
                    // Fills bondParities on first use; later calls reuse it until parityValid is
                    // cleared.
                    if (!this.parityValid) {
                        this.computeLocalParities();
                    }
                    return Integer.valueOf(this.bondParities[bondIndex]);
                }
            }
        }
        else if (o instanceof MoleculeGraph) {
            this.prepareGraph((MoleculeGraph) o);
        }
        else if (o instanceof Object[]) {
            Object[] args = (Object[]) o;
            MoleculeGraph graph = (MoleculeGraph) args[0];
            // Form {graph, atom, type}: type 1 gives a tetrahedral and type 2 an axial stereo
            // value. Graphs below 2D return the atom's stored low three flag bits. Ring counts are
            // recomputed for this graph on every call.
            if (args[1] instanceof MolAtom) {
                int dim = graph.getDim();
                this.ringCounts = new int[graph.getAtomCount()];
                collectRingSetsOf(graph, this.ringCounts, null, null, null);
                MolAtom atom = (MolAtom) args[1];
                int type = (Integer) args[2];
                int stereo = 0;
                if (type == 1) {
                    stereo = dim < 2 ? atom.getFlags() & 7 : computeTetrahedralParity(graph, atom, this.ringCounts, this.onlyFirstAtom);
                }
                else if (type == 2) {
                    stereo = dim < 2 ? atom.getFlags() & 7 : computeAtomStereo(graph, atom, this.ringCounts, this.onlyFirstAtom);
                }
                return Integer.valueOf(stereo);
            }
            // Form {graph, atomIndex, int[], Boolean}: the parity of one atom through
            // computeAtomParity, with stereo-aware ranking when the Boolean is true. Other
            // argument types give null.
            if (args[1] instanceof Integer) {
                this.ringCounts = new int[graph.getAtomCount()];
                collectRingSetsOf(graph, this.ringCounts, null, null, null);
                int atomIndex = (Integer) args[1];
                if (args[2] instanceof int[] && args[3] instanceof Boolean) {
                    int[] parities = (int[]) args[2];
                    int[] descriptors = (int[]) args[2];
                    boolean useStereo = (Boolean) args[3];
                    int[] hydrogens = new int[graph.getAtomCount()];
                    fillHydrogenInfo(hydrogens, graph);
                    int result = computeAtomParity(graph, atomIndex, parities, descriptors, this.ringCounts, this.onlyFirstAtom, useStereo, hydrogens);
                    return Integer.valueOf(result);
                }
                return null;
            }
            // Form {graph, Boolean keepExisting, atoms, parities}: writes the parities through the
            // static setParities.
            if (args[1] instanceof Boolean) {
                boolean keepExisting = (Boolean) args[1];
                boolean result = setParities(graph, (int[]) args[2], (int[]) args[3], keepExisting);
                return Boolean.valueOf(result);
            }
            // Any other Object[] clears stereo marks: atom parity bits in 0D, all wedge bits in
            // 2D, and nothing in other dimensions.
            int dim = graph.getDim();
            if (dim == 0) {
                for (int i = 0; i < graph.getAtomCount(); i++) {
                    graph.getAtom(i).setFlags(0, 7);
                }
            }
            else if (dim == 2) {
                for (int i = 0; i < graph.getBondCount(); i++) {
                    graph.getBond(i).setFlags(0, BOND_STEREO_MASK);
                }
            }
        }
        else if (o instanceof Boolean) {
            this.useOnlyFirstAtom((Boolean) o);
        }
        return null;
    }

    /**
     * Runs prepareGraph on a fresh instance and reports the atoms flagged asymmetric, meaning
     * tetrahedral candidates whose neighbors all have different invariants. Graphs with fewer than
     * four atoms give all false, because prepareGraph sets no flags for them.
     */
    public static boolean[] asymmetricAtoms(MoleculeGraph graph) {
        Parity parity = new Parity();
        parity.prepareGraph(graph);
        int atomCount = graph.getAtomCount();
        boolean[] result = new boolean[atomCount];
        int[] flags = parity.parityFlags;
        for (int i = 0; i < atomCount; i++) {
            if ((flags[i] & ASYMMETRIC_FLAG) > 0) {
                result[i] = true;
            }
        }
        return result;
    }

    /**
     * Like asymmetricAtoms, but reports CHIRAL_CENTER_FLAG, which survives the rank and ring
     * pruning in prepareGraph. Atoms with only RING_CHIRAL_FLAG are not included.
     */
    public static boolean[] chiralAtoms(MoleculeGraph graph) {
        int atomCount = graph.getAtomCount();
        boolean[] result = new boolean[atomCount];
        Parity parity = new Parity();
        parity.prepareGraph(graph);
        int[] flags = parity.parityFlags;
        for (int i = 0; i < atomCount; i++) {
            if ((flags[i] & CHIRAL_CENTER_FLAG) > 0) {
                result[i] = true;
            }
        }
        return result;
    }

    /**
     * The counter moves only on a real change. Parities already computed by prepareGraph are not
     * recomputed here.
     */
    public void useOnlyFirstAtom(boolean onlyFirstAtom) {
        if (onlyFirstAtom != this.onlyFirstAtom) {
            this.onlyFirstAtom = onlyFirstAtom;
            this.changeCounter += 1L;
        }
    }

    /**
     * Local test for a possible tetrahedral center: not hydrogen, three or four bonds, and at most
     * one implicit hydrogen. A three-bond atom without implicit hydrogen passes only if it is
     * sulfur, or nitrogen whose twicesumbonds(true, false) is 6. Sulfur and phosphorus may carry
     * one double bond, and only to a single-bonded or charged ligand. A triple or higher bond
     * rejects. Example: a carbon with three heavy neighbors and one implicit hydrogen passes.
     */
    public static boolean isTHParityLocalConditionFulfilled(MolAtom atom) {
        int atno = atom.getAtno();
        if (atno == 1) {
            return false;
        }
        int bondCount = atom.getBondCount();
        if (bondCount >= 3 && bondCount <= 4) {
            int implicitHcount = atom.getImplicitHcount();
            if (implicitHcount <= 1 && (bondCount != 3 || implicitHcount != 0 || atno == 16
                    || atno == 7 && atom.twicesumbonds(true, false) == 6)) {
                int hydrogenCount = 0;
                int lonePairCapable = atno != 16 && atno != 15 ? 0 : 1;
                int doubleBondCount = 0;
                for (int i = bondCount - 1; i >= 0; i--) {
                    MolAtom ligand = atom.getLigand(i);
                    if (ligand.getAtno() == 1 && ligand.getMassno() == 0) {
                        hydrogenCount++;
                    }
                    int type = atom.getBond(i).getType();
                    if (type == 2) {
                        doubleBondCount++;
                        if (lonePairCapable != 0) {
                            MolAtom doubleLigand = atom.getLigand(i);
                            if (doubleBondCount > 1 || doubleLigand.getBondCount() != 1 && doubleLigand.getCharge() == 0) {
                                return false;
                            }
                        }
                    }
                    else if (type > 2) {
                        return false;
                    }
                }
                // Implicit plus explicit plain hydrogens; two of them would be equal ligands, so
                // the atom fails.
                if (implicitHcount + hydrogenCount > 1) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Atoms without a parity type report false, as do all atoms of graphs with fewer than four
     * atoms.
     */
    boolean hasParity(int atomIndex) {
        if (this.workGraph.getAtomCount() < 4) {
            return false;
        }
        return (this.parityFlags[atomIndex] & PARITY_TYPE_MASK) > 0;
    }

    /**
     * Returns the values stored by prepareGraph: zeroDimParities in 0D and wedgeParities
     * otherwise.
     */
    int getParity(int atomIndex) {
        if (this.workGraph.getAtomCount() < 4) {
            return 0;
        }
        if (this.workGraph.getDim() == 0) {
            return this.zeroDimParities[atomIndex];
        }
        return this.wedgeParities[atomIndex];
    }

    /**
     * Reads the current parities back and re-applies them. In 2D checkParityAssignment rebuilds
     * the wedges, and in 1D the parities are written as atom flags. 0D and 3D give false.
     */
    boolean checkParities() {
        int[] parities = new int[this.workGraph.getAtomCount()];
        for (int i = 0; i < this.workGraph.getAtomCount(); i++) {
            parities[i] = this.getParity(i);
        }
        int dim = this.workGraph.getDim();
        return dim == 2 ? this.checkParityAssignment(parities) : dim == 1 ? this.setAllParities(parities) : false;
    }

    /**
     * First gives every atom with a nonzero requested parity the tetrahedral type bit. In 0D the
     * parities become atom flags. In 2D with keepExisting, assignAtomParity tries each atom in
     * index order. If it stops early, the groups whose parities still differ are cleared and
     * solved by tryAssign. A group that cannot be solved rolls every bond back to the snapshot.
     * Without keepExisting, checkParityAssignment rebuilds all wedges.
     */
    boolean applyParities(int[] parities, boolean keepExisting) {
        markParityAtoms(this.parityFlags, parities);
        if (parities.length != this.workGraph.getAtomCount()) {
            return false;
        }
        this.parityValid = false;
        this.localParityValid = false;
        if (this.workGraph.getDim() == 0) {
            return this.setAllParities(parities);
        }
        if (this.workGraph.getDim() == 2) {
            // Marks bonds whose atom order gets swapped on the work graph. copyStereoBack then
            // swaps the same input bonds, and restoreBondStereo can undo the swaps.
            boolean[] swapped = new boolean[this.workGraph.getBondCount()];
            // Snapshot of every bond's wedge bits, used for the rollback below.
            int[] savedStereo = saveBondStereo(this.workGraph);
            // Atoms with more than one neighbor holding a nonzero parity. Wedges on bonds to such
            // non-stereo atoms are preferred when bonds are chosen.
            boolean[] branchAtoms = findBranchAtoms(parities, this.workGraph);
            if (keepExisting) {
                boolean ok = true;
                BitSet usedBonds = new BitSet(this.workGraph.getBondCount());
                for (int i = 0; i < parities.length && ok; i++) {
                    ok = assignAtomParity(i, this.workGraph, parities, this.parityFlags, this.ringBondFlags, branchAtoms, this.ringSizes, swapped, this.ringCounts, this.onlyFirstAtom, usedBonds);
                }
                if (ok) {
                    copyStereoBack(this.workGraph, this.inputGraph, this.atomIndexMap, this.bondIndexMap, swapped);
                    return true;
                }
                Vector groups = this.collectStereoGroups(parities);
                for (int i = 0; i < groups.size(); i++) {
                    int[] group = (int[]) groups.elementAt(i);
                    // Groups whose atoms already show the requested parities keep their wedges.
                    if (!parityMatches(group, parities, this.workGraph)) {
                        clearStereoFlags(this.workGraph, group);
                        boolean[] secondWedge = new boolean[group.length];
                        MolBond[][] bonds = collectStereoBonds(group, branchAtoms, this.parityFlags, this.ringCounts, this.ringSizes, parities, swapped, secondWedge, this.workGraph, this.ctab, this.bondTable, this.onlyFirstAtom);
                        if (!tryAssign(bonds, group, 0, parities, this.workGraph, this.parityFlags)) {
                            // Rollback goes through restoreBondStereo, which also reverses the
                            // swapped bonds, so the copy back passes no swap list.
                            restoreBondStereo(this.workGraph, savedStereo, swapped);
                            copyStereoBack(this.workGraph, this.inputGraph, this.atomIndexMap, this.bondIndexMap, null);
                            return false;
                        }
                        propagateWedges(secondWedge, bonds, group, parities, swapped, this.workGraph);
                    }
                }
                copyStereoBack(this.workGraph, this.inputGraph, this.atomIndexMap, this.bondIndexMap, swapped);
                return true;
            }
            return this.checkParityAssignment(parities);
        }
        return false;
    }

    /**
     * With atoms null, parities holds one entry per atom; otherwise parities[i] belongs to
     * atoms[i] and the lengths must match. 0D writes the low three atom flag bits. In 2D each
     * atom's target is its current local parity overlaid with the request. keepExisting changes
     * wedges only where a parity changes, while the other mode clears the wedges of the listed
     * atoms and places new ones. Either failure falls back to assignBondFlags, and other
     * dimensions return false.
     */
    static boolean setParities(MoleculeGraph graph, int[] atoms, int[] parities, boolean keepExisting) {
        int atomCount = graph.getAtomCount();
        int count = atoms == null ? atomCount : atoms.length;
        if (count != parities.length) {
            return false;
        }
        int dim = graph.getDim();
        if (dim == 0) {
            for (int i = count - 1; i >= 0; i--) {
                graph.getAtom(atoms == null ? i : atoms[i]).setFlags(parities[i], 7);
            }
            return true;
        }
        if (dim == 2) {
            // An all-zero request only removes up and down wedges whose first atom is listed,
            // leaving either (48) wedges in place.
            if (allEqualTo(parities, 0)) {
                clearBondStereoOf(atoms, graph);
                return true;
            }
            boolean ok = true;
            int[] parityTypes = new int[atomCount];
            int[] targetParities = new int[atomCount];
            int[] currentParities = new int[atomCount];
            for (int i = atomCount - 1; i >= 0; i--) {
                parityTypes[i] = graph.getParityType(i);
                int localParity = graph.getLocalParity(i);
                targetParities[i] = localParity;
                // The current parity counts only for atoms that have a parity type.
                currentParities[i] = parityTypes[i] != 0 ? localParity : 0;
            }
            if (atoms != null) {
                for (int i = 0; i < count; i++) {
                    targetParities[atoms[i]] = parities[i];
                }
            }
            else {
                targetParities = parities;
            }
            boolean[] ringBonds = new boolean[graph.getBondCount()];
            int[] ringSizes = new int[atomCount];
            int[] ringCounts = new int[atomCount];
            collectRingSetsOf(graph, ringCounts, ringBonds, ringSizes, null);
            boolean[] branchAtoms = findBranchAtoms(targetParities, graph);
            int[][] ctab = graph.getCtab();
            if (keepExisting) {
                BitSet usedBonds = new BitSet(graph.getBondCount());
                // usedBonds stops two atoms from claiming the same bond.
                for (int i = count - 1; i >= 0; i--) {
                    int atomIndex = atoms == null ? i : atoms[i];
                    MolAtom atom = graph.getAtom(atomIndex);
                    int oldParity = currentParities[atomIndex];
                    int newParity = targetParities[atomIndex];
                    if (newParity != oldParity) {
                        MolBond bond;
                        // An atom that had no parity gets a new wedge, stepped to the target.
                        // Otherwise findWedgeBond turns the atom's existing outgoing wedge.
                        if (oldParity == 0) {
                            bond = findWedgeBondStrict(graph, atomIndex, ctab, parityTypes, ringBonds, branchAtoms, ringSizes, targetParities, keepExisting, usedBonds);
                            if (bond == null) {
                                ok = false;
                                break;
                            }
                            usedBonds.set(graph.indexOf(bond));
                            ok = setBondStereo(bond, newParity, oldParity, atom, ringCounts, graph);
                        }
                        else {
                            bond = findWedgeBond(atom, newParity, graph, ringCounts);
                            ok = bond != null;
                        }
                        if (bond != null) {
                            MolBond secondBond = null;
                            // A second wedge is added only on four-bonded atoms with a definite
                            // parity, that is not 0 or 3.
                            if (atom.getBondCount() == 4 && newParity != 0 && newParity != 3) {
                                secondBond = findSecondWedgeBond(graph, bond, atomIndex, ctab, parityTypes, ringBonds, branchAtoms, ringSizes, null, usedBonds);
                            }
                            if (secondBond != null) {
                                usedBonds.set(graph.indexOf(secondBond));
                                setBondStereo(secondBond, newParity, oldParity, atom, ringCounts, graph);
                            }
                        }
                    }
                    else if (newParity > 0 && newParity != 3 && countWedgeBonds(atom, true) == 1) {
                        MolBond bond = findOutgoingStereoBond(atom);
                        if (bond != null) {
                            MolBond secondBond = null;
                            if (atom.getBondCount() == 4) {
                                secondBond = findSecondWedgeBond(graph, bond, atomIndex, ctab, parityTypes, ringBonds, branchAtoms, ringSizes, null, usedBonds);
                            }
                            if (secondBond != null) {
                                usedBonds.set(graph.indexOf(secondBond));
                                setBondStereo(secondBond, newParity, oldParity, atom, ringCounts, graph);
                            }
                        }
                    }
                    if (!ok) {
                        break;
                    }
                }
            }
            else {
                clearBondStereoOf(atoms, graph);
                BitSet usedBonds = new BitSet(graph.getBondCount());
                for (int i = count - 1; i >= 0; i--) {
                    int atomIndex = atoms == null ? i : atoms[i];
                    MolAtom atom = graph.getAtom(atomIndex);
                    int oldParity = 0;
                    int newParity = targetParities[atomIndex];
                    MolBond bond = findWedgeBondLoose(graph, null, atom, atomIndex, ctab, parityTypes, ringBonds, branchAtoms, ringSizes, null, usedBonds);
                    if (bond == null) {
                        ok = false;
                        break;
                    }
                    usedBonds.set(graph.indexOf(bond));
                    ok = setBondStereo(bond, newParity, oldParity, atom, ringCounts, graph);
                    if (bond != null) {
                        MolBond secondBond = null;
                        if (atom.getBondCount() == 4 && newParity != 0 && newParity != 3) {
                            secondBond = findSecondWedgeBond(graph, bond, atomIndex, ctab, parityTypes, ringBonds, branchAtoms, ringSizes, null, usedBonds);
                        }
                        if (secondBond != null) {
                            usedBonds.set(graph.indexOf(secondBond));
                            setBondStereo(secondBond, newParity, oldParity, atom, ringCounts, graph);
                        }
                    }
                    if (!ok) {
                        break;
                    }
                }
            }
            if (!ok) {
                ok = assignBondFlags(graph, targetParities, parityTypes, branchAtoms, ringCounts);
            }
            return ok;
        }
        return false;
    }

    /**
     * Target and current parity are compared with 3 read as 0. On a change, findWedgeBondStrict
     * finds a bond and wedgeForParity steps it. Four-bonded atoms with a nonzero target also get a
     * second bond, which is stepped once before its first check. When the parity already matches
     * and exactly one wedge counts, only the second wedge is added. Returns false when no bond is
     * found, a step sequence runs out, or keepExisting is false on a change.
     */
    static boolean assignAtomParity(int atomIndex, MoleculeGraph graph, int[] parities, int[] flags, boolean[] ringBonds, boolean[] branchAtoms, int[] ringSizes,
            boolean[] swapped, int[] ringCounts, boolean keepExisting, BitSet usedBonds) {
        MolAtom atom = graph.getAtom(atomIndex);
        int[][] ctab = graph.getCtab();
        int target = parities[atomIndex];
        int newParity = target == 3 ? 0 : target;
        int localParity = graph.getLocalParity(atomIndex);
        int oldParity = localParity == 3 ? 0 : localParity;
        if (newParity != oldParity) {
            if (keepExisting && rewedgeAtomBonds(atomIndex, newParity, graph)) {
                return true;
            }
            MolBond bond = findWedgeBondStrict(graph, atomIndex, ctab, flags, ringBonds, branchAtoms, ringSizes, parities, keepExisting, usedBonds);
            if (bond == null || !keepExisting) {
                return false;
            }
            usedBonds.set(graph.indexOf(bond));
            MolBond secondBond = null;
            // Only four-bonded atoms get a second wedge, chosen among the remaining bonds.
            if (atom.getBondCount() == 4 && newParity != 0) {
                secondBond = findSecondWedgeBond(graph, bond, atomIndex, ctab, flags, ringBonds, branchAtoms, ringSizes, parities, usedBonds);
            }
            if (!wedgeForParity(atomIndex, bond, newParity, graph, swapped)) {
                return false;
            }
            if (secondBond != null) {
                usedBonds.set(graph.indexOf(secondBond));
                if (!wedgeForParityFrom(atomIndex, secondBond, newParity, graph, swapped, true)) {
                    return false;
                }
            }
        }
        else if (newParity > 0 && countWedgeBonds(atom, keepExisting) == 1) {
            MolBond bond = findOutgoingStereoBond(atom);
            if (bond != null && keepExisting) {
                MolBond secondBond = null;
                if (atom.getBondCount() == 4) {
                    secondBond = findSecondWedgeBond(graph, bond, atomIndex, ctab, flags, ringBonds, branchAtoms, ringSizes, parities, usedBonds);
                }
                if (secondBond != null) {
                    usedBonds.set(graph.indexOf(secondBond));
                    setBondStereo(secondBond, newParity, oldParity, atom, ringCounts, graph);
                }
            }
        }
        return true;
    }

    // Clears the atom's outgoing up/down wedges and steps each of them again towards the given parity.
    static boolean rewedgeAtomBonds(int atomIndex, int parity, MoleculeGraph graph) {
        MolAtom atom = graph.getAtom(atomIndex);
        int count = 0;
        int bondCount = atom.getBondCount();
        int[] wedged = new int[bondCount];
        for (int i = 0; i < bondCount; i++) {
            MolBond bond = atom.getBond(i);
            if (isOutgoingWedge(bond, atom)) {
                wedged[count] = i;
                // Bits are cleared while the positions are collected, so each later step starts
                // from an unwedged bond.
                bond.setFlags(0, BOND_STEREO_MASK);
                count++;
            }
        }
        int[] bondPositions = new int[count];
        System.arraycopy(wedged, 0, bondPositions, 0, count);
        for (int i = 0; i < count; i++) {
            // swapped is null, so the bond keeps its atom order. Stepping stops at the first
            // matching parity or when the steps run out, and the outcome is not kept.
            wedgeForParityFrom(atomIndex, atom.getBond(bondPositions[i]), parity, graph, null, true);
        }
        return false;
    }

    /**
     * Rebuilds all wedges of the graph, keeping only either (48) wedges. It takes each unprocessed
     * atom with a definite parity, collects its connected stereo group, ranks candidate bonds with
     * includeAll true, solves the group with tryAssign and then adds second wedges. Returns false
     * at the first group that cannot be solved; groups solved before it keep their wedges. The
     * HAS_WEDGE bits that tryAssign writes go to a local array.
     */
    static boolean assignBondFlags(MoleculeGraph graph, int[] parities, int[] flags, boolean[] branchAtoms, int[] ringCounts) {
        clearBondStereo(graph);
        int[][] ctab = graph.getCtab();
        BondTable table = graph.getBondTable();
        int length = parities.length;
        int[] groupFlags = new int[length];
        boolean[] done = new boolean[length];
        for (int i = 0; i < length; i++) {
            int parity = parities[i];
            if (!done[i] && parity != 0 && parity != 3) {
                int[] group = collectStereoGroup(parities, i, graph, ctab);
                for (int j = 0; j < group.length; j++) {
                    done[group[j]] = true;
                }
                boolean[] secondWedge = new boolean[group.length];
                MolBond[][] bonds = collectStereoBonds(group, branchAtoms, flags, ringCounts, ringCounts, parities, null, secondWedge, graph, ctab, table, true);
                if (!tryAssign(bonds, group, 0, parities, graph, groupFlags)) {
                    return false;
                }
                propagateWedges(secondWedge, bonds, group, parities, null, graph);
            }
        }
        return true;
    }

    /**
     * Counts bonds with any wedge bits, 48 included. With outgoingOnly, only bonds whose first
     * atom is this atom count.
     */
    static int countWedgeBonds(MolAtom atom, boolean outgoingOnly) {
        int count = 0;
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = atom.getBond(i);
            if ((bond.getFlags() & BOND_STEREO_MASK) != 0) {
                if (outgoingOnly) {
                    if (bond.getAtom1() == atom) {
                        count++;
                    }
                }
                else {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Turns the atom's existing outgoing wedge towards the parity and returns it, or returns null
     * on a mismatch; the bond stays changed either way. An either wedge is tried as up, then as
     * down. Parity 0 clears the wedge, and 3 makes it either and returns at once without a check.
     * Otherwise the wedge is flipped by XOR with 48, so up 16 becomes down 32.
     */
    static MolBond findWedgeBond(MolAtom atom, int parity, MoleculeGraph graph, int[] ringCounts) {
        MolBond bond = findOutgoingStereoBond(atom);
        if (bond == null) {
            return null;
        }
        int stereo = bond.getFlags() & BOND_STEREO_MASK;
        if (stereo == 48) {
            bond.setFlags(BOND_UP_FLAG, BOND_STEREO_MASK);
            if (computeTetrahedralParity(graph, atom, ringCounts, true) == parity) {
                return bond;
            }
            bond.setFlags(BOND_DOWN_FLAG, BOND_STEREO_MASK);
        }
        else if (parity == 0) {
            bond.setFlags(0, BOND_STEREO_MASK);
        }
        else {
            if (parity == 3) {
                bond.setFlags(48, BOND_STEREO_MASK);
                return bond;
            }
            bond.setFlags(stereo ^ BOND_STEREO_MASK, BOND_STEREO_MASK);
        }
        if (computeTetrahedralParity(graph, atom, ringCounts, true) == parity) {
            return bond;
        }
        return null;
    }

    /**
     * Scans from the last bond, so of several outgoing wedges the highest-index one is returned;
     * null when there is none.
     */
    static MolBond findOutgoingStereoBond(MolAtom atom) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = atom.getBond(i);
            if (bond.getAtom1() == atom && (bond.getFlags() & BOND_STEREO_MASK) != 0) {
                return bond;
            }
        }
        return null;
    }

    /**
     * Clears the wedge first. Parity 0 leaves it cleared and 3 sets either (48). A definite parity
     * swaps the bond so the atom comes first, with no swap record. The wedge is then stepped until
     * computeTetrahedralParity, with 3 read as 0, equals the target, or stepWedge reports no
     * further state. In the latter case it returns false and the last tried state stays on the
     * bond.
     */
    static boolean setBondStereo(MolBond bond, int parity, int oldParity, MolAtom atom, int[] ringCounts, MoleculeGraph graph) {
        bond.setFlags(0, BOND_STEREO_MASK);
        if (parity == 0) {
            return true;
        }
        if (parity != 3) {
            if (bond.getAtom1() != atom) {
                bond.swap();
            }
            boolean stepped;
            int computed;
            boolean mismatch;
            do {
                stepped = bond.stepWedge();
                computed = computeTetrahedralParity(graph, atom, ringCounts, true);
            } while ((mismatch = parity != (computed == 3 ? 0 : computed)) && stepped);
            if (mismatch) {
                return false;
            }
            return true;
        }
        bond.setFlags(48, BOND_STEREO_MASK);
        return true;
    }

    /**
     * True when every group atom's local parity equals its requested parity, both with 3 read as
     * 0.
     */
    static boolean parityMatches(int[] group, int[] parities, MoleculeGraph graph) {
        for (int i = 0; i < group.length; i++) {
            int atomIndex = group[i];
            int parity = parities[atomIndex];
            int expected = parity == 3 ? 0 : parity;
            int localParity = graph.getLocalParity(atomIndex);
            if (expected != (localParity == 3 ? 0 : localParity)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears all wedge bits, either wedges included, on every bond of the listed atoms, including
     * bonds that lead out of the list.
     */
    static void clearStereoFlags(MoleculeGraph graph, int[] atoms) {
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = graph.getAtom(atoms[i]);
            for (int j = 0; j < atom.getBondCount(); j++) {
                atom.getBond(j).setFlags(0, BOND_STEREO_MASK);
            }
        }
    }

    /**
     * 0D write path: stores each parity in the atom's low three flag bits and copies them to the
     * input. Returns false unless there is one parity per atom.
     */
    boolean setAllParities(int[] parities) {
        if (parities.length != this.workGraph.getAtomCount()) {
            return false;
        }
        for (int i = 0; i < this.workGraph.getAtomCount(); i++) {
            this.workGraph.getAtom(i).setFlags(parities[i], 7);
        }
        copyStereoBack(this.workGraph, this.inputGraph, this.atomIndexMap, this.bondIndexMap, null);
        return true;
    }

    /**
     * Rebuilds the 2D wedges from scratch for graphs of at least four atoms, keeping either
     * wedges. It refreshes HAS_WEDGE_FLAG from the bonds, splits the stereo atoms into connected
     * groups and solves each group with tryAssign. A failing group restores the snapshot on the
     * work graph, undoing swaps there, so the input receives the old wedges with no swap list. On
     * success the swap list gives the input bonds the same direction.
     */
    boolean checkParityAssignment(int[] parities) {
        if (parities.length == this.workGraph.getAtomCount() && this.workGraph.getAtomCount() >= 4) {
            markParityAtoms(this.parityFlags, parities);
            clearBondStereo(this.workGraph);
            for (int i = 0; i < this.workGraph.getAtomCount(); i++) {
                if (this.workGraph.getAtom(i).hasWedgedBond()) {
                    this.parityFlags[i] |= HAS_WEDGE_FLAG;
                }
                else {
                    this.parityFlags[i] &= ~HAS_WEDGE_FLAG;
                }
            }
            Vector groups = this.collectStereoGroups(parities);
            boolean[] branchAtoms = findBranchAtoms(parities, this.workGraph);
            boolean[] swapped = new boolean[this.workGraph.getBondCount()];
            int[] savedStereo = saveBondStereo(this.workGraph);
            for (int i = 0; i < groups.size(); i++) {
                int[] group = (int[]) groups.elementAt(i);
                boolean[] secondWedge = new boolean[group.length];
                MolBond[][] bonds = collectStereoBonds(group, branchAtoms, this.parityFlags, this.ringCounts, this.ringSizes, parities, swapped, secondWedge, this.workGraph, this.ctab, this.bondTable, this.onlyFirstAtom);
                if (!tryAssign(bonds, group, 0, parities, this.workGraph, this.parityFlags)) {
                    restoreBondStereo(this.workGraph, savedStereo, swapped);
                    copyStereoBack(this.workGraph, this.inputGraph, this.atomIndexMap, this.bondIndexMap, null);
                    return false;
                }
                propagateWedges(secondWedge, bonds, group, parities, swapped, this.workGraph);
            }
            copyStereoBack(this.workGraph, this.inputGraph, this.atomIndexMap, this.bondIndexMap, swapped);
            return true;
        }
        return false;
    }

    /**
     * Removes up and down wedges from every bond but leaves either (48) wedges in place.
     */
    static void clearBondStereo(MoleculeGraph graph) {
        for (int i = graph.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = graph.getBond(i);
            if ((bond.getFlags() & BOND_STEREO_MASK) != 48) {
                bond.setFlags(0, BOND_STEREO_MASK);
            }
        }
    }

    /**
     * With atoms null this is clearBondStereo. Otherwise only bonds whose first atom is listed
     * lose their up or down wedge.
     */
    static void clearBondStereoOf(int[] atoms, MoleculeGraph graph) {
        if (atoms == null) {
            clearBondStereo(graph);
            return;
        }
        BitSet set = new BitSet();
        for (int i = 0; i < atoms.length; i++) {
            set.set(atoms[i]);
        }
        for (int i = graph.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = graph.getBond(i);
            if (set.get(graph.indexOf(bond.getAtom1())) && (bond.getFlags() & BOND_STEREO_MASK) != 48) {
                bond.setFlags(0, BOND_STEREO_MASK);
            }
        }
    }

    /**
     * Sets one atom's parity. In 0D it stores the parity, marks it given, raises the input's
     * invariant change count and copies back. In 2D nothing happens when getParity already returns
     * the value. Otherwise the atom's connected stereo group, built from all current parities with
     * this one replaced, loses its up and down wedges and is solved by tryAssign, with rollback on
     * failure. PARITY_GIVEN_FLAG then follows whether each group atom's local parity is 1 or 2.
     * Graphs with fewer than four atoms return false.
     */
    boolean setParity(int atomIndex, int parity) {
        if (this.workGraph.getAtomCount() < 4) {
            return false;
        }
        this.parityValid = false;
        this.localParityValid = false;
        if (this.workGraph.getDim() == 0) {
            this.workGraph.getAtom(atomIndex).setFlags(parity, 7);
            this.parityFlags[atomIndex] |= PARITY_GIVEN_FLAG;
            this.workGraph.incGrinvCCOnly();
            copyStereoBack(this.workGraph, this.inputGraph, this.atomIndexMap, this.bondIndexMap, null);
            return true;
        }
        if (this.workGraph.getDim() == 2) {
            if (this.getParity(atomIndex) == parity) {
                return true;
            }
            int[] parities = new int[this.workGraph.getAtomCount()];
            for (int i = 0; i < this.workGraph.getAtomCount(); i++) {
                parities[i] = this.getParity(i);
            }
            parities[atomIndex] = parity;
            int[] group = collectStereoGroup(parities, atomIndex, this.workGraph, this.ctab);
            for (int i = 0; i < group.length; i++) {
                MolAtom atom = this.workGraph.getAtom(group[i]);
                for (int j = 0; j < atom.getBondCount(); j++) {
                    MolBond bond = atom.getBond(j);
                    if ((bond.getFlags() & BOND_STEREO_MASK) != 48) {
                        bond.setFlags(0, BOND_STEREO_MASK);
                    }
                }
                if (this.workGraph.getAtom(group[i]).hasWedgedBond()) {
                    this.parityFlags[group[i]] |= HAS_WEDGE_FLAG;
                }
                else {
                    this.parityFlags[group[i]] &= ~HAS_WEDGE_FLAG;
                }
            }
            boolean[] branchAtoms = findBranchAtoms(parities, this.workGraph);
            boolean[] swapped = new boolean[this.workGraph.getBondCount()];
            int[] savedStereo = saveBondStereo(this.workGraph);
            boolean[] secondWedge = new boolean[group.length];
            MolBond[][] bonds = collectStereoBonds(group, branchAtoms, this.parityFlags, this.ringCounts, this.ringSizes, parities, swapped, secondWedge, this.workGraph, this.ctab, this.bondTable, this.onlyFirstAtom);
            if (!tryAssign(bonds, group, 0, parities, this.workGraph, this.parityFlags)) {
                restoreBondStereo(this.workGraph, savedStereo, swapped);
                copyStereoBack(this.workGraph, this.inputGraph, this.atomIndexMap, this.bondIndexMap, null);
                return false;
            }
            propagateWedges(secondWedge, bonds, group, parities, swapped, this.workGraph);
            for (int i = 0; i < group.length; i++) {
                int localParity = this.workGraph.getLocalParity(group[i]);
                this.parityFlags[group[i]] &= ~PARITY_GIVEN_FLAG;
                if (localParity == 1 || localParity == 2) {
                    this.parityFlags[group[i]] |= PARITY_GIVEN_FLAG;
                }
            }
            copyStereoBack(this.workGraph, this.inputGraph, this.atomIndexMap, this.bondIndexMap, swapped);
        }
        return true;
    }

    // Collects the connected group of stereo atoms reachable from the given atom.
    static int[] collectStereoGroup(int[] parities, int atomIndex, MoleculeGraph graph, int[][] ctab) {
        // Atoms with a definite parity get the count of their neighbors with positive parity. All
        // others get -1, which marks them as not eligible. The start atom is set to -1 so it is
        // not added twice.
        int[] counts = new int[graph.getAtomCount()];
        for (int i = 0; i < counts.length; i++) {
            if (parities[i] > 0 && parities[i] != 3) {
                int count = 0;
                for (int j = 0; j < ctab[i].length; j++) {
                    if (parities[ctab[i][j]] > 0) {
                        count++;
                    }
                }
                counts[i] = count;
            }
            else {
                counts[i] = -1;
            }
        }
        counts[atomIndex] = -1;
        int[] group = new int[1];
        group[0] = atomIndex;
        // group.length is re-read on each pass while expandStereoGroup appends to the group, so
        // the loop walks breadth first until no eligible neighbor remains. Example: parities 1 on
        // atoms 0, 1 and 2 of a chain 0-1-2, starting at 0, give [0, 1] after the first pass and
        // [0, 1, 2] after the second.
        for (int i = 0; i < group.length; i++) {
            group = expandStereoGroup(i, counts, group, ctab);
        }
        return group;
    }

    /**
     * Splits all definite-parity atoms into connected groups. Each group is seeded at the
     * remaining atom with the most stereo neighbors, the first index winning ties, and grown as in
     * collectStereoGroup. A count of 0 still seeds a group, since largestIndex only skips -1.
     */
    Vector collectStereoGroups(int[] parities) {
        Vector groups = new Vector<>();
        int[] counts = new int[this.workGraph.getAtomCount()];
        for (int i = 0; i < counts.length; i++) {
            if (parities[i] > 0 && parities[i] != 3) {
                int count = 0;
                for (int j = 0; j < this.ctab[i].length; j++) {
                    if (parities[this.ctab[i][j]] > 0) {
                        count++;
                    }
                }
                counts[i] = count;
            }
            else {
                counts[i] = -1;
            }
        }
        int start;
        while ((start = largestIndex(counts)) > -1) {
            counts[start] = -1;
            int[] group = new int[1];
            group[0] = start;
            for (int i = 0; i < group.length; i++) {
                group = expandStereoGroup(i, counts, group, this.ctab);
            }
            groups.addElement(group);
        }
        return groups;
    }

    /**
     * Counts the eligible neighbors of group[position] first, to size the new array. It then
     * appends them and sets their count to -1, so each atom joins only one group, once.
     */
    static int[] expandStereoGroup(int position, int[] counts, int[] group, int[][] ctab) {
        int atomIndex = group[position];
        int added = 0;
        for (int i = 0; i < ctab[atomIndex].length; i++) {
            if (counts[ctab[atomIndex][i]] > -1) {
                added++;
            }
        }
        int[] expanded = new int[group.length + added];
        System.arraycopy(group, 0, expanded, 0, group.length);
        int count = 0;
        for (int i = 0; i < ctab[atomIndex].length; i++) {
            int neighbor = ctab[atomIndex][i];
            if (counts[neighbor] > -1) {
                counts[neighbor] = -1;
                expanded[group.length + count] = neighbor;
                count++;
            }
        }
        return expanded;
    }

    /**
     * An atom is a branch atom when at least two of its neighbors have a parity above 0, with 3
     * included. Example: an atom between two stereo centers is one; an atom next to a single
     * stereo center is not.
     */
    static boolean[] findBranchAtoms(int[] parities, MoleculeGraph graph) {
        boolean[] branchAtoms = new boolean[graph.getAtomCount()];
        int[][] ctab = graph.getCtab();
        for (int i = 0; i < graph.getAtomCount(); i++) {
            int count = 0;
            for (int j = 0; j < ctab[i].length; j++) {
                if (parities[ctab[i][j]] > 0) {
                    count++;
                }
            }
            if (count > 1) {
                branchAtoms[i] = true;
            }
        }
        return branchAtoms;
    }

    /**
     * For each group atom, lists the single bonds that may carry its wedge. A bond already claimed
     * by an earlier group atom is skipped, and so are bonds to atoms with parity 3 unless
     * includeAll. The list is ordered by preference, and each bond is turned so the group atom
     * comes first, recorded in swapped. secondWedge is set for definite-parity atoms with four
     * neighbors, more than one of them outside rings.
     */
    static MolBond[][] collectStereoBonds(int[] group, boolean[] branchAtoms, int[] flags, int[] ringCounts, int[] ringSizes, int[] parities, boolean[] swapped,
            boolean[] secondWedge, MoleculeGraph graph, int[][] ctab, BondTable table, boolean includeAll) {
        MolBond[][] bonds = new MolBond[group.length][];
        boolean[] usedBonds = new boolean[graph.getBondCount()];
        for (int i = 0; i < group.length; i++) {
            int atomIndex = group[i];
            MolAtom atom = graph.getAtom(atomIndex);
            int[] neighbors = ctab[atomIndex];
            int count = 0;
            int[] positions = new int[atom.getBondCount()];
            int nonRingNeighbors = 0;
            for (int j = 0; j < neighbors.length; j++) {
                int neighbor = neighbors[j];
                int bondIndex = table.getBondIndex(atomIndex, neighbor);
                if (atom.getBond(j).getType() == 1 && !usedBonds[bondIndex] && (includeAll || parities[neighbor] != 3)) {
                    positions[count++] = j;
                    usedBonds[bondIndex] = true;
                }
                if (ringCounts[neighbor] == 0) {
                    nonRingNeighbors++;
                }
            }
            int[] candidates = new int[count];
            System.arraycopy(positions, 0, candidates, 0, count);
            // Chained sorts, each working on the tail left by the sort inside it. Terminal ligands
            // come first: hydrogen and lone pair, then terminal heteroatoms by atomic number, then
            // terminal carbon. Next are non-ring neighbors by atomic number, then branch atoms,
            // then ring neighbors by ring size, then the rest by atomic number. Each sort returns
            // the index where its matches end.
            sortByAtno(graph, candidates,
                    sortByRingSize(graph, candidates,
                    sortByBranch(graph, candidates, sortByAtno(graph, candidates, sortByTerminalLigand(graph, candidates, 0, atom, neighbors, flags), atom, neighbors, flags, ringCounts, true, includeAll), atom,
                    neighbors, flags, branchAtoms), atom, neighbors, flags, ringSizes), atom, neighbors, flags, ringCounts, false, includeAll);
            for (int j = 0; j < count; j++) {
                int position = candidates[j];
                orientBondFrom(atom, atom.getBond(position), table.getBondIndex(atomIndex, neighbors[position]), swapped);
            }
            MolBond[] atomBonds = new MolBond[count];
            for (int j = 0; j < count; j++) {
                atomBonds[j] = atom.getBond(candidates[j]);
            }
            bonds[i] = atomBonds;
            secondWedge[i] = parities[atomIndex] != 3 && neighbors.length == 4 && nonRingNeighbors > 1;
        }
        return bonds;
    }

    // Steps the wedges of the group atoms recursively until every local parity matches.
    static boolean tryAssign(MolBond[][] bonds, int[] group, int position, int[] parities, MoleculeGraph graph, int[] flags) {
        // Backtracking search. The wedges of group[position] are stepped until atoms 0 to position
        // all show their requested parities, and then the next position is solved recursively.
        // When that fails, this atom is stepped once more and the check repeats. False means this
        // atom's wedge states ran out, and its HAS_WEDGE_FLAG is then cleared; each successful
        // step sets it. The recursion is as deep as the group is long.
        MolBond[] atomBonds = bonds[position];
        boolean ok = true;
        while (true) {
            if (!checkAtomAt(position, group, parities, graph)) {
                if (!MolBond.stepWedge(atomBonds)) {
                    flags[group[position]] &= ~HAS_WEDGE_FLAG;
                    return false;
                }
                flags[group[position]] |= HAS_WEDGE_FLAG;
                continue;
            }
            if (position + 1 < group.length) {
                ok = tryAssign(bonds, group, position + 1, parities, graph, flags);
                if (!ok) {
                    if (!MolBond.stepWedge(atomBonds)) {
                        flags[group[position]] &= ~HAS_WEDGE_FLAG;
                        return false;
                    }
                    flags[group[position]] |= HAS_WEDGE_FLAG;
                }
            }
            if (ok) {
                return true;
            }
        }
    }

    /**
     * Handles atoms marked in secondWedge whose first candidate bond is wedged and whose second is
     * not. The second bond is turned to start at the atom and stepped until atoms 0 to i of the
     * group still match, or until its states run out. Returns true only if every such atom ended
     * up matching.
     */
    static boolean propagateWedges(boolean[] secondWedge, MolBond[][] bonds, int[] group, int[] parities, boolean[] swapped, MoleculeGraph graph) {
        boolean ok = true;
        for (int i = group.length - 1; i >= 0; i--) {
            if (secondWedge[i]) {
                MolBond[] atomBonds = bonds[i];
                if (atomBonds.length > 1) {
                    MolBond first = atomBonds[0];
                    MolBond second = atomBonds[1];
                    if ((first.getFlags() & BOND_STEREO_MASK) != 0 && (second.getFlags() & BOND_STEREO_MASK) == 0) {
                        orientBondFrom(graph.getAtom(group[i]), second, graph.indexOf(second), swapped);
                        boolean stepped;
                        boolean matches;
                        do {
                            stepped = second.stepWedge();
                            matches = checkAtomAt(i, group, parities, graph);
                        } while (stepped && !matches);
                        ok &= matches;
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Two-bond atoms go to the axial path; the others use computeLocalParities. Non-chiral atoms
     * give 0. In 2D a chiral atom without a wedge gives 3, otherwise the local result.
     */
    int getStereoConfig(int atomIndex) {
        if (this.workGraph.getAtomCount() < 4) {
            return 0;
        }
        if (this.workGraph.getAtom(atomIndex).getBondCount() == 2) {
            return this.getAlleneStereo(atomIndex);
        }
        this.computeLocalParities();
        if (this.workGraph.getDim() != 2) {
            return (this.parityFlags[atomIndex] & CHIRAL_CENTER_FLAG) > 0 ? this.localParities[atomIndex] : 0;
        }
        return (this.parityFlags[atomIndex] & CHIRAL_CENTER_FLAG) > 0 ? (this.parityFlags[atomIndex] & HAS_WEDGE_FLAG) > 0 ? this.localParities[atomIndex] : 3 : 0;
    }

    /**
     * Configs carrying DiGraphElement.DESCRIPTOR_MASK bits, except 24, are reached by varying the
     * parity until getStereoConfig returns them. If the current config is also a descriptor, the
     * parity is flipped with XOR 3 (1 becomes 2); otherwise 1 and then 2 are tried. If none fits,
     * the parity is reset to 0 and false is returned. Any other config goes to setParity as a
     * parity, and 3D graphs return false.
     */
    boolean setStereoConfig(int atomIndex, int config) {
        int current = this.getStereoConfig(atomIndex);
        if (this.workGraph.getDim() <= 2) {
            if (current == config) {
                return true;
            }
            if ((config & DiGraphElement.DESCRIPTOR_MASK) != 0 && config != 24) {
                int parity = this.getParity(atomIndex);
                boolean ok;
                if ((current & DiGraphElement.DESCRIPTOR_MASK) != 0) {
                    ok = this.setParity(atomIndex, parity ^ 3);
                }
                else {
                    ok = this.setParity(atomIndex, 1);
                    if (this.getStereoConfig(atomIndex) != config) {
                        ok = this.setParity(atomIndex, 2);
                    }
                }
                if (this.getStereoConfig(atomIndex) != config) {
                    this.setParity(atomIndex, 0);
                    ok = false;
                }
                return ok;
            }
            return this.setParity(atomIndex, config);
        }
        return false;
    }

    /**
     * Computes localParities and bondParities on an aromatized clone in which every bond of a
     * four-bonded atom is made single. Chiral tetrahedral candidates are split into direct ones,
     * whose neighbors already differ by invariant, and deferred ones; eligible double, aromatic or
     * type-7 bonds are split the same way by their ends. Direct items are solved once with plain
     * ranking. Deferred items are retried with stereo-aware ranking that uses the results so far,
     * until a round resolves nothing new.
     */
    private void computeLocalParities() {
        if (!this.parityValid) {
            this.aromatizedCopy = (MoleculeGraph) this.workGraph.clone();
            this.aromatizedCopy.aromatize();
            MoleculeGraph graph = this.aromatizedCopy;
            singleBondsOnTetravalent(graph);
            fillHydrogenInfo(this.hydrogenInfo, graph);
            int atomCount = graph.getAtomCount();
            int bondCount = graph.getBondCount();
            this.bondParities = new int[bondCount];
            int[] invariants = new int[atomCount];
            // Invariants of class 9 decide below whether an item is direct or deferred.
            graph.getGrinv(invariants, 9);
            int[] directBuffer = new int[atomCount];
            int[] deferredBuffer = new int[atomCount];
            int directCount = 0;
            int deferredCount = 0;
            for (int i = 0; i < atomCount; i++) {
                // A neighbor pair with equal invariants needs the stereo-aware ranking, so the
                // atom waits for the second phase.
                if ((this.parityFlags[i] & CHIRAL_CENTER_FLAG) > 0 && isTetrahedralCandidate(graph.getAtom(i))) {
                    if (hasEqualPair(this.ctab[i], invariants)) {
                        deferredBuffer[deferredCount++] = i;
                    }
                    else {
                        directBuffer[directCount++] = i;
                    }
                }
            }
            int[] directAtoms = new int[directCount];
            System.arraycopy(directBuffer, 0, directAtoms, 0, directCount);
            int[] deferredAtoms = new int[deferredCount];
            System.arraycopy(deferredBuffer, 0, deferredAtoms, 0, deferredCount);
            int directBondCount = 0;
            int deferredBondCount = 0;
            boolean[] distinctEnds = new boolean[2];
            int[] smallestRingSizeForIdx = graph.getSmallestRingSizeForIdx();
            // The atom lists have already been copied out, so the two buffers are reused here for
            // bond indexes.
            for (int i = 0; i < bondCount; i++) {
                MolBond bond = graph.getBond(i);
                int type = bond.getType();
                if (type == 2 || type == 4 || type == 7) {
                    distinctEnds[0] = false;
                    distinctEnds[1] = false;
                    MolAtom atom1 = bond.getAtom1();
                    MolAtom atom2 = bond.getAtom2();
                    int index1 = graph.indexOf(atom1);
                    int index2 = graph.indexOf(atom2);
                    int ringSize1 = smallestRingSizeForIdx[index1];
                    int ringSize2 = smallestRingSizeForIdx[index2];
                    // Both ends need two or three neighbors and no query ligand. The bond is
                    // skipped when both ends lie in rings smaller than RING_SIZE_LIMIT; a
                    // cyclohexene double bond (6 and 6) is skipped, while one with an end outside
                    // rings is kept. distinctEnds records for each end whether its two ligands
                    // already differ.
                    if (checkNeighborStereo(atom1, this.ctab[index1], index2, 0, distinctEnds, invariants, this.hydrogenInfo, index1)
                            && checkNeighborStereo(atom2, this.ctab[index2], index1, 1, distinctEnds, invariants, this.hydrogenInfo, index2)
                            && (ringSize1 == 0 || ringSize1 >= RING_SIZE_LIMIT || ringSize2 == 0 || ringSize2 >= RING_SIZE_LIMIT)) {
                        if (distinctEnds[0] && distinctEnds[1]) {
                            directBuffer[directBondCount++] = i;
                        }
                        else {
                            deferredBuffer[deferredBondCount++] = i;
                        }
                    }
                }
            }
            int[] directBonds = new int[directBondCount];
            System.arraycopy(directBuffer, 0, directBonds, 0, directBondCount);
            int[] deferredBonds = new int[deferredBondCount];
            System.arraycopy(deferredBuffer, 0, deferredBonds, 0, deferredBondCount);
            // bondStereo is null here, so assignAtomStereo ranks the direct atoms without stereo.
            assignAtomStereo(graph, directAtoms, this.ctab, this.parityFlags, this.ringCounts, this.onlyFirstAtom, this.localParities, null, this.hydrogenInfo);
            int[] bondStereo = new int[atomCount];
            // bondStereo receives each resolved bond's parity at both of its atoms, for the
            // stereo-aware ranking of the deferred pass. The loop below joins the two passes with
            // | rather than ||, so the bond pass runs even when the atom pass changed something.
            assignBondStereo(graph, directBonds, this.ctab, null, bondStereo, this.bondParities, this.hydrogenInfo, this.parityFlags);
            // repeat while either pass still resolves new centers
            while (assignAtomStereo(graph, deferredAtoms, this.ctab, this.parityFlags, this.ringCounts, this.onlyFirstAtom, this.localParities, bondStereo, this.hydrogenInfo)
                    | assignBondStereo(graph, deferredBonds, this.ctab, this.localParities, bondStereo, this.bondParities, this.hydrogenInfo, this.parityFlags)) {
            }
            // Re-contracts groups only if expandGroups recorded a contraction.
            this.restoreContraction(this.workGraph);
        }
        this.parityValid = true;
    }

    /**
     * Handles each listed atom once, setting its slot to -1 afterwards so later rounds skip it.
     * Ranks are made only for atoms with PARITY_GIVEN_FLAG. For the others, ranks stay null,
     * computeFromRanks returns 0 and the stored value becomes 3. An atom with a neighbor of atomic
     * number above 109 also gets 3. Returns whether any atom got a nonzero result.
     */
    private static boolean assignAtomStereo(MoleculeGraph graph, int[] atoms, int[][] ctab, int[] flags, int[] ringCounts, boolean onlyFirst, int[] results,
            int[] bondStereo, int[] hydrogens) {
        boolean changed = false;
        boolean[] swapped = new boolean[1];
        int dim = graph.getDim();
        for (int i = 0; i < atoms.length; i++) {
            swapped[0] = false;
            int atomIndex = atoms[i];
            if (atomIndex >= 0) {
                int[] neighbors = ctab[atomIndex];
                int stereo = 0;
                if (!containsHighAtno(neighbors, graph)) {
                    int[] ranks = null;
                    if ((flags[atomIndex] & PARITY_GIVEN_FLAG) > 0) {
                        if (bondStereo == null) {
                            ranks = rankLigands(neighbors, atomIndex, graph, hydrogens);
                        }
                        else {
                            ranks = rankLigandsWithStereo(neighbors, atomIndex, graph, results, bondStereo, swapped, hydrogens, flags);
                        }
                    }
                    stereo = computeFromRanks(ranks, dim, graph, atomIndex, neighbors, ringCounts, onlyFirst, swapped[0]);
                }
                results[atomIndex] = stereo == 0 ? 3 : stereo;
                changed |= stereo != 0;
                atoms[i] = -1;
            }
        }
        return changed;
    }

    /**
     * Catches special atom numbers such as the 128 to 134 constants above.
     */
    private static boolean containsHighAtno(int[] atoms, MoleculeGraph graph) {
        for (int atomIndex : atoms) {
            if (graph.getAtom(atomIndex).getAtno() > 109) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each unresolved bond, findLigandAtom picks the preferred ligand at both ends, and
     * getStereo2 of the bond is taken with them. The value is stored per bond and at both bond
     * atoms, and the bond is marked done. If either end cannot choose, the bond stays for the next
     * round.
     */
    private static boolean assignBondStereo(MoleculeGraph graph, int[] bonds, int[][] ctab, int[] descriptors, int[] bondStereo, int[] bondParities, int[] hydrogens,
            int[] flags) {
        boolean changed = false;
        for (int i = 0; i < bonds.length; i++) {
            int bondIndex = bonds[i];
            if (bondIndex >= 0) {
                MolBond bond = graph.getBond(bondIndex);
                int index1 = graph.indexOf(bond.getAtom1());
                int index2 = graph.indexOf(bond.getAtom2());
                MolAtom ligand1 = findLigandAtom(index1, ctab[index1], index2, graph, descriptors, bondStereo, hydrogens, flags);
                if (ligand1 != null) {
                    MolAtom ligand2 = findLigandAtom(index2, ctab[index2], index1, graph, descriptors, bondStereo, hydrogens, flags);
                    if (ligand2 != null) {
                        int stereo2 = graph.getStereo2(bond, ligand1, ligand2);
                        bondParities[bondIndex] = stereo2;
                        bondStereo[index1] = stereo2;
                        bondStereo[index2] = stereo2;
                        changed |= stereo2 != 0;
                        bonds[i] = -1;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Returns 0 for atoms without a parity type. In 2D an atom without a wedged bond gets no
     * ranks, so computeFromRanks returns 0. Otherwise ranks come from plain or stereo-aware
     * ranking.
     */
    static int computeAtomParity(MoleculeGraph graph, int atomIndex, int[] parities, int[] descriptors, int[] ringCounts, boolean onlyFirst, boolean useStereo, int[] hydrogens) {
        if (graph.getParityType(atomIndex) == 0) {
            return 0;
        }
        MolAtom atom = graph.getAtom(atomIndex);
        int dim = graph.getDim();
        int[] neighbors = graph.getCtab()[atomIndex];
        int[] ranks = null;
        if (dim == 2 && atom.hasWedgedBond() || dim != 2) {
            if (useStereo) {
                ranks = rankLigandsWithStereo(neighbors, atomIndex, graph, parities, descriptors, new boolean[1], hydrogens, null);
            }
            else {
                ranks = rankLigands(neighbors, atomIndex, graph, hydrogens);
            }
        }
        return computeFromRanks(ranks, dim, graph, atomIndex, neighbors, ringCounts, onlyFirst, false);
    }

    /**
     * Axial results are computed for all chain-center atoms at once and cached until
     * localParityValid is cleared. Local parity 1 maps to 256 and 2 to 128; any other nonzero
     * parity, such as 3, gives 384. A definite value is corrected in combineParity by comparing
     * the priority order of the four chain-end ligands with their index order. Hydrogens rank 4,
     * and a center whose chain ends cannot be collected is skipped.
     */
    private int getAlleneStereo(int atomIndex) {
        if (this.workGraph.getParityType(atomIndex) != 2) {
            return 0;
        }
        if (!this.localParityValid) {
            if (this.aromatizedCopy == null) {
                this.expandGroups(this.workGraph);
                this.aromatizedCopy = (MoleculeGraph) this.workGraph.clone();
                this.aromatizedCopy.aromatize();
            }
            fillHydrogenInfo(this.hydrogenInfo, this.aromatizedCopy);
            int atomCount = this.workGraph.getAtomCount();
            for (int i = 0; i < atomCount; i++) {
                int parityType = this.workGraph.getParityType(i);
                int localParity = this.workGraph.getLocalParity(i);
                if (parityType == 2 && localParity != 0) {
                    int stereo = localParity == 1 ? 256 : localParity == 2 ? 128 : localParity;
                    int result;
                    if ((stereo & 3) != 0) {
                        result = 384;
                    }
                    else {
                        int[] ligands = new int[4];
                        int[] ends = new int[4];
                        int[] ranks = new int[4];
                        // ranks receives index-based ranks with hydrogen sentinels, which serve as
                        // the reference order.
                        if (collectChainEndLigands(i, ligands, ends, this.ctab, this.aromatizedCopy, null, ranks, this.onlyFirstAtom) == 0) {
                            continue;
                        }
                        int[] ligandRanks = rankAlleneLigands(ligands, ends, this.aromatizedCopy, i, this.hydrogenInfo);
                        for (int j = 0; j < 4; j++) {
                            int ligand = ligands[j];
                            if (ligand >= 0) {
                                ligandRanks[j] = (this.hydrogenInfo[ligand] & HYDROGEN_FLAG) != 0 ? 4 : ligandRanks[j];
                            }
                        }
                        result = combineParity(ligandRanks, ranks, stereo);
                    }
                    this.localParities[i] = result;
                }
            }
            this.restoreContraction(this.workGraph);
            // The clone is dropped, so the next uncached call builds a fresh one.
            this.aromatizedCopy = null;
        }
        this.localParityValid = true;
        return this.localParities[atomIndex];
    }

    /**
     * Breaks ties, then compares the sign of the priority permutation with that of the reference
     * permutation. Differing signs swap 256 and 128 by XOR 384, and a zero sign gives 0.
     */
    private static int combineParity(int[] ranks, int[] referenceRanks, int stereo) {
        breakRankTie(ranks);
        int paritySign = MolAtom.paritySign(ranks[0], ranks[1], ranks[2], ranks[3]);
        int referenceSign = MolAtom.paritySign(referenceRanks[0], referenceRanks[1], referenceRanks[2], referenceRanks[3]);
        return paritySign == 0 ? 0 : paritySign != referenceSign ? stereo ^ ELEMENT_PARITY_MASK : stereo;
    }

    /**
     * Ranks hold two ligands per chain end, in slots 0-1 and 2-3. On any tie the lowest rank
     * (first occurrence) is kept, its partner in the same pair gets min+1, and the other pair is
     * raised by min+1. Example: [1, 1, 2, 3] has min 1 at slot 0, so slot 1 becomes 2 and slots 2
     * and 3 become 4 and 5, giving [1, 2, 4, 5].
     */
    static void breakRankTie(int[] ranks) {
        if (!allDistinct(ranks)) {
            int min = Integer.MAX_VALUE;
            int minIndex = -1;
            for (int i = 0; i < 4; i++) {
                int rank = ranks[i];
                if (rank < min) {
                    min = rank;
                    minIndex = i;
                }
            }
            int partnerOffset = minIndex % 2 ^ 1;
            int partner = minIndex / 2 * 2 + partnerOffset;
            ranks[partner] = min + 1;
            int shift = min + 1;
            for (int i = 0; i < 4; i++) {
                if (i != minIndex && i != partner) {
                    ranks[i] += shift;
                }
            }
        }
    }

    /**
     * Checks one end of a double bond, which needs two or three neighbors. With two, an explicit
     * hydrogen rejects, and otherwise the end counts as distinct. Ligands other than the partner
     * over single or aromatic bonds are collected by invariant, and query-type ligands reject when
     * there are three neighbors. More than one excluded neighbor rejects. distinctEnds[side]
     * becomes true when the two collected invariants differ.
     */
    static boolean checkNeighborStereo(MolAtom atom, int[] neighbors, int partner, int side, boolean[] distinctEnds, int[] invariants, int[] hydrogens, int atomIndex) {
        int length = neighbors.length;
        if (length >= 2 && length <= 3) {
            int explicitHydrogens = hydrogens[atomIndex] >> EXPLICIT_H_SHIFT & BYTE_MASK;
            if (length == 2) {
                if (explicitHydrogens > 0) {
                    return false;
                }
                distinctEnds[side] = true;
            }
            int[] ranks = new int[2];
            int count = 0;
            int skipped = 0;
            for (int i = 0; i < length; i++) {
                int type = atom.getBond(i).getType();
                int neighbor = neighbors[i];
                if (neighbor != partner && (type < 2 || type == 4)) {
                    if (length > 2) {
                        MolAtom ligand = atom.getLigand(i);
                        int atno = ligand.getAtno();
                        if (ligand.isQuery() || atno == ATOM_LIST || atno == NOT_ATOM_LIST || atno == PSEUDO_ATOM_131 || atno == PSEUDO_ATOM_132 || atno == RGROUP_ATOM) {
                            return false;
                        }
                    }
                    ranks[count++] = invariants[neighbor];
                }
                else {
                    skipped++;
                }
            }
            if (skipped > 1) {
                return false;
            }
            distinctEnds[side] |= ranks[0] != ranks[1];
            return true;
        }
        return false;
    }

    /**
     * A two-neighbor end has only one ligand, which is returned. Otherwise the two ligands besides
     * partner are ranked, plainly when descriptors is null, and the one with the lowest rank value
     * by pickIndex is returned. Equal or missing ranks give null. The loop reads exactly three
     * neighbors.
     */
    static MolAtom findLigandAtom(int atomIndex, int[] neighbors, int partner, MoleculeGraph graph, int[] descriptors, int[] bondStereo, int[] hydrogens, int[] flags) {
        if (neighbors.length == 2) {
            return graph.getAtom(neighbors[0] == partner ? neighbors[1] : neighbors[0]);
        }
        boolean[] swapped = new boolean[1];
        swapped[0] = false;
        int[] ligands = new int[2];
        int[] roots = new int[2];
        int count = 0;
        for (int i = 0; i < 3; i++) {
            int neighbor = neighbors[i];
            if (neighbor != partner) {
                roots[count] = atomIndex;
                ligands[count++] = neighbor;
            }
        }
        int[] ranks;
        if (descriptors == null) {
            ranks = rankLigands(ligands, atomIndex, graph, hydrogens);
        }
        else {
            ranks = rankLigandsWithStereo(ligands, atomIndex, graph, descriptors, bondStereo, swapped, hydrogens, flags);
        }
        if (ranks != null && !firstNEqual(ranks, 2)) {
            return graph.getAtom(ligands[pickIndex(ranks)]);
        }
        return null;
    }

    /**
     * Needs all ranks distinct, including non-null, or returns 0. Below 2D the neighbors' order
     * keys are their indexes, with hydrogen and lone pair set to the sentinels, and the ranks are
     * sorted along with these keys. A negative permutation sign flips the stored parity (XOR 3
     * swaps 1 and 2), and an empty result reads as 3. From 2D up, the sign comes from coordinates
     * or wedges. Sign 1 maps to 8 (32 with useStereo), sign 2 to 16 (64), and bit 4 is kept, so
     * 2|4 gives 20.
     */
    static int computeFromRanks(int[] ranks, int dim, MoleculeGraph graph, int atomIndex, int[] neighbors, int[] ringCounts, boolean onlyFirst, boolean useStereo) {
        if (allDistinct(ranks)) {
            int parity;
            if (dim < 2) {
                int[] order = new int[neighbors.length];
                for (int i = 0; i < neighbors.length; i++) {
                    MolAtom atom = graph.getAtom(neighbors[i]);
                    order[i] = isPlainHydrogen(atom) ? MAX_RANK : atom.getAtno() == LONE_PAIR ? MAX_RANK_MINUS_ONE : neighbors[i];
                }
                ArrayTools.sortDescending(order, ranks);
                int flags = graph.getAtom(atomIndex).getFlags() & 7;
                int fourth = neighbors.length != 4 ? -1 : ranks[3];
                int value = MolAtom.paritySign(ranks[0], ranks[1], ranks[2], fourth) < 0 ? flags ^ 3 : flags;
                parity = value == 0 ? 3 : value;
            }
            else {
                int fourthAtom;
                int fourthRank;
                if (neighbors.length == 4) {
                    fourthAtom = neighbors[3];
                    fourthRank = ranks[3];
                }
                else {
                    MolAtom atom = graph.getAtom(atomIndex);
                    fourthAtom = -1;
                    fourthRank = isLonePairCenter(atom) ? MAX_RANK_MINUS_ONE : MAX_RANK;
                }
                parity = computeSignFromLigands(graph, atomIndex, neighbors[0], neighbors[1], neighbors[2], fourthAtom, ranks[0], ranks[1], ranks[2], fourthRank, ringCounts, onlyFirst);
            }
            int sign = parity & 3;
            return (sign == 1 ? useStereo ? 32 : 8 : sign == 2 ? useStereo ? 64 : 16 : sign) | parity & 4;
        }
        return 0;
    }

    /**
     * Gives the parity relative to neighbor index order, not priority. Each neighbor's rank is its
     * index, with plain hydrogen at MAX_RANK and a lone pair at MAX_RANK_MINUS_ONE. A
     * three-neighbor atom gets an implicit fourth ligand, ranked as a lone pair for a lone-pair
     * center and as hydrogen otherwise. Other neighbor counts return 0.
     */
    static int computeTetrahedralParity(MoleculeGraph graph, MolAtom atom, int[] ringCounts, boolean onlyFirst) {
        int atomIndex = graph.indexOf(atom);
        int[] neighbors = graph.getCtab()[atomIndex];
        int fourthRank;
        int fourthAtom;
        if (neighbors.length == 4) {
            MolAtom fourth = graph.getAtom(neighbors[3]);
            fourthRank = isPlainHydrogen(fourth) ? MAX_RANK : fourth.getAtno() == LONE_PAIR ? MAX_RANK_MINUS_ONE : neighbors[3];
            fourthAtom = neighbors[3];
        }
        else {
            if (neighbors.length != 3) {
                return 0;
            }
            fourthRank = isLonePairCenter(atom) ? MAX_RANK_MINUS_ONE : MAX_RANK;
            fourthAtom = -1;
        }
        MolAtom ligand0 = graph.getAtom(neighbors[0]);
        int rank0 = isPlainHydrogen(ligand0) ? MAX_RANK : ligand0.getAtno() == LONE_PAIR ? MAX_RANK_MINUS_ONE : neighbors[0];
        MolAtom ligand1 = graph.getAtom(neighbors[1]);
        int rank1 = isPlainHydrogen(ligand1) ? MAX_RANK : ligand1.getAtno() == LONE_PAIR ? MAX_RANK_MINUS_ONE : neighbors[1];
        MolAtom ligand2 = graph.getAtom(neighbors[2]);
        int rank2 = isPlainHydrogen(ligand2) ? MAX_RANK : ligand2.getAtno() == LONE_PAIR ? MAX_RANK_MINUS_ONE : neighbors[2];
        return computeSignFromLigands(graph, atomIndex, neighbors[0], neighbors[1], neighbors[2], fourthAtom, rank0, rank1, rank2, fourthRank, ringCounts, onlyFirst);
    }

    /**
     * Axial counterpart of computeTetrahedralParity. Fewer than two real chain-end ligands, or too
     * many hydrogen or empty slots, give 0, and an either wedge in 2D gives 3. With only two real
     * ligands, a third point is made by mirroring one of them through the center's z (z2 = 2z -
     * z1, so z 0 and z1 0.5 give -0.5). In 2D the wedged ligand is first moved by projectPoint.
     * computeSignCore in mode 2 gives the sign, and 3 is reported as 0.
     */
    static int computeAtomStereo(MoleculeGraph graph, MolAtom atom, int[] ringCounts, boolean onlyFirst) {
        int atomIndex = graph.indexOf(atom);
        int[][] ctab = graph.getCtab();
        int[] stereo = new int[4];
        Arrays.fill(stereo, 0);
        int[] ranks = new int[4];
        int[] ligands = new int[4];
        int[] ends = new int[4];
        int ligandCount = collectChainEndLigands(atomIndex, ligands, ends, ctab, graph, stereo, ranks, onlyFirst);
        if (ligandCount > 1) {
            if (!checkPlaceholderLimits(ligands, graph, ranks)) {
                return 0;
            }
            moveMissingLigandsLast(ligands, ends, ranks, stereo);
            if (graph.getDim() == 2) {
                for (int i = 0; i < 4; i++) {
                    if (stereo[i] == 48) {
                        return 3;
                    }
                }
            }
            MolAtom center = atom;
            MolAtom atom0 = ligands[0] >= 0 ? graph.getAtom(ligands[0]) : null;
            MolAtom atom1 = ligands[1] >= 0 ? graph.getAtom(ligands[1]) : null;
            MolAtom atom2 = ligands[2] >= 0 ? graph.getAtom(ligands[2]) : null;
            double x = center.getX();
            double y = center.getY();
            double z = center.getZ();
            double x0 = atom0.getX();
            double y0 = atom0.getY();
            double z0 = atom0.getZ();
            double x1 = atom1.getX();
            double y1 = atom1.getY();
            double z1 = atom1.getZ();
            double x2 = atom2 == null ? 0.0 : atom2.getX();
            double y2 = atom2 == null ? 0.0 : atom2.getY();
            double z2 = atom2 == null ? 0.0 : atom2.getZ();
            int dim = graph.getDim();
            if (ligandCount == 2) {
                if (dim == 2 && stereo[0] == 0 && stereo[1] == 0) {
                    return 0;
                }
                if (dim == 2) {
                    double[] projected = projectPoint(atomIndex, ligands, ends, stereo, graph);
                    if (stereo[0] > 0) {
                        x0 = projected[0];
                        y0 = projected[1];
                    }
                    else if (stereo[1] > 0) {
                        x1 = projected[0];
                        y1 = projected[1];
                    }
                }
                // Which ligand is mirrored depends on whether slot 2 holds a second-end
                // placeholder and on the index order of the two real ligands.
                if ((ranks[2] == MAX_RANK_MINUS_TWO) ^ (ligands[0] < ligands[1])) {
                    x2 = x1;
                    y2 = y1;
                    z2 = z1 - 2.0 * (z1 - z);
                }
                else {
                    x2 = x0;
                    y2 = y0;
                    z2 = z0 - 2.0 * (z0 - z);
                }
            }
            if (dim == 2) {
                for (int i = 0; i < 4; i++) {
                    if (stereo[i] == 48) {
                        return 3;
                    }
                }
            }
            int result = computeSignCore(dim, atomIndex, ligands[0], ligands[1], ligands[2], ligands[3], ranks[0], ranks[1], ranks[2], ranks[3], stereo, x0, y0, z0,
                    x1, y1, z1, x2, y2, z2, x, y, z, graph, ringCounts, 2);
            return result == 3 ? 0 : result;
        }
        return 0;
    }

    /**
     * Moves missing ligands (-1) from slots 0 to 2 to the end, shifting all four arrays the same
     * way. If slot 2 is then empty but slot 3 carries a wedge, slots 2 and 3 are swapped.
     */
    static void moveMissingLigandsLast(int[] ligands, int[] ends, int[] ranks, int[] stereo) {
        for (int i = 0; i < 3; i++) {
            if (ligands[i] < 0) {
                moveToEnd(ligands, i);
                moveToEnd(ends, i);
                moveToEnd(ranks, i);
                moveToEnd(stereo, i);
            }
        }
        if (ligands[2] < 0 && stereo[3] > 0) {
            swapEntries(ligands, 2, 3);
            swapEntries(ends, 2, 3);
            swapEntries(ranks, 2, 3);
            swapEntries(stereo, 2, 3);
        }
    }

    /**
     * Takes the first of slots 0 and 1 that has a wedge, or slot 2 if neither does. It returns
     * center + (l·e)·e in x and y, where l is the vector from the center to that ligand and e the
     * vector from the center to its chain-end atom. Example: center (0,0), ligand (1,1) and end
     * (2,0) give l·e = 2 and the point (4,0).
     */
    static double[] projectPoint(int atomIndex, int[] ligands, int[] ends, int[] stereo, MoleculeGraph graph) {
        int i;
        for (i = 0; i < 2 && stereo[i] <= 0; i++) {
        }
        MolAtom center = graph.getAtom(atomIndex);
        MolAtom end = graph.getAtom(ends[i]);
        MolAtom ligand = graph.getAtom(ligands[i]);
        double x = center.getX();
        double y = center.getY();
        double[] ligandVector = {ligand.getX() - x, ligand.getY() - y};
        double[] endVector = {end.getX() - x, end.getY() - y};
        double dot = ligandVector[0] * endVector[0] + ligandVector[1] * endVector[1];
        return new double[]{dot * endVector[0] + x, dot * endVector[1] + y};
    }

    /**
     * Counts hydrogen or missing entries, with ranks at MAX_RANK_MINUS_ONE or above, per chain-end
     * pair and in total. Both entries of one end, or three overall, fail. Example: [MAX, MAX, 5,
     * 6] fails at slot 1. MAX_RANK_MINUS_TWO at the second end is below the threshold and does not
     * count.
     */
    static boolean checkPlaceholderLimits(int[] ligands, MoleculeGraph graph, int[] ranks) {
        int pairCount = 0;
        int totalCount = 0;
        for (int i = 0; i < 4; i++) {
            if (i == 2) {
                pairCount = 0;
            }
            if (ranks[i] >= MAX_RANK_MINUS_ONE) {
                pairCount++;
                totalCount++;
            }
            if (pairCount == 2 || totalCount == 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parity of a prepared atom from workGraph and the packed coords. A tetrahedral atom uses its
     * neighbors, ranked by index with hydrogen or lone-pair sentinels. With four neighbors the
     * fourth ligand's coordinates act as the origin, as in computeSignFromLigands; with three, the
     * atom's own do. An axial center uses the chain-end ligands with the center as origin. Any
     * either wedge in 2D returns 3.
     */
    private int computeStereoForAtom(int atomIndex) {
        int parityType = this.parityFlags[atomIndex] & PARITY_TYPE_MASK;
        int[] ligands = null;
        int[] ends = null;
        int[] stereo = new int[4];
        Arrays.fill(stereo, 0);
        int rank0 = -1;
        int rank1 = -1;
        int rank2 = -1;
        int rank3 = -1;
        int centerOffset = -1;
        if (parityType == 1) {
            int[] neighbors = this.ctab[atomIndex];
            int length = neighbors.length;
            MolAtom atom = this.workGraph.getAtom(atomIndex);
            stereo[0] = bondStereoOf(this.workGraph.getBond(this.bondTable.getBondIndex(atomIndex, neighbors[0])), atom, this.onlyFirstAtom);
            stereo[1] = bondStereoOf(this.workGraph.getBond(this.bondTable.getBondIndex(atomIndex, neighbors[1])), atom, this.onlyFirstAtom);
            stereo[2] = bondStereoOf(this.workGraph.getBond(this.bondTable.getBondIndex(atomIndex, neighbors[2])), atom, this.onlyFirstAtom);
            rank0 = (this.hydrogenInfo[neighbors[0]] & HYDROGEN_FLAG) != 0 ? MAX_RANK : this.lonePairAtoms[neighbors[0]] ? MAX_RANK_MINUS_ONE : neighbors[0];
            rank1 = (this.hydrogenInfo[neighbors[1]] & HYDROGEN_FLAG) != 0 ? MAX_RANK : this.lonePairAtoms[neighbors[1]] ? MAX_RANK_MINUS_ONE : neighbors[1];
            rank2 = (this.hydrogenInfo[neighbors[2]] & HYDROGEN_FLAG) != 0 ? MAX_RANK : this.lonePairAtoms[neighbors[2]] ? MAX_RANK_MINUS_ONE : neighbors[2];
            if (length == 4) {
                int fourth = neighbors[3];
                stereo[3] = bondStereoOf(this.workGraph.getBond(this.bondTable.getBondIndex(atomIndex, fourth)), atom, this.onlyFirstAtom);
                rank3 = (this.hydrogenInfo[fourth] & HYDROGEN_FLAG) != 0 ? MAX_RANK : this.lonePairAtoms[fourth] ? MAX_RANK_MINUS_ONE : fourth;
                // Offset of 3 times the index into coords, so atom 5 starts at 15.
                centerOffset = (fourth << 1) + fourth;
            }
            else {
                if (length != 3) {
                    return 0;
                }
                rank3 = isLonePairCenter(this.workGraph.getAtom(atomIndex)) ? MAX_RANK_MINUS_ONE : MAX_RANK;
                centerOffset = (atomIndex << 1) + atomIndex;
            }
            ligands = new int[4];
            Arrays.fill(ligands, -1);
            System.arraycopy(this.ctab[atomIndex], 0, ligands, 0, length);
        }
        else if (parityType == 2) {
            int[] ranks = new int[4];
            ligands = new int[4];
            ends = new int[4];
            if (collectChainEndLigands(atomIndex, ligands, ends, this.ctab, this.workGraph, stereo, ranks, this.onlyFirstAtom) <= 1) {
                return 0;
            }
            moveMissingLigandsLast(ligands, ends, ranks, stereo);
            rank0 = ranks[0];
            rank1 = ranks[1];
            rank2 = ranks[2];
            rank3 = ranks[3];
            centerOffset = (atomIndex << 1) + atomIndex;
        }
        if (this.workGraph.getDim() == 2) {
            for (int i = 0; i < 4; i++) {
                if (stereo[i] == 48) {
                    return 3;
                }
            }
        }
        return this.computeFromCoords(atomIndex, ligands, ends, rank0, rank1, rank2, rank3, centerOffset, stereo, parityType);
    }

    /**
     * Reads the points from coords. A missing third ligand is made by mirroring, as in
     * computeAtomStereo. In 2D with no wedge on the first two ligands the result is 0.
     * computeSignCore then receives the parity type as its mode.
     */
    private int computeFromCoords(int atomIndex, int[] ligands, int[] ends, int rank0, int rank1, int rank2, int rank3, int centerOffset, int[] stereo, int parityType) {
        int dim = this.workGraph.getDim();
        double cx = this.coords[centerOffset];
        double cy = this.coords[centerOffset + 1];
        double cz = this.coords[centerOffset + 2];
        int offset0 = (ligands[0] << 1) + ligands[0];
        double x0 = this.coords[offset0];
        double y0 = this.coords[offset0 + 1];
        double z0 = this.coords[offset0 + 2];
        int offset1 = (ligands[1] << 1) + ligands[1];
        double x1 = this.coords[offset1];
        double y1 = this.coords[offset1 + 1];
        double z1 = this.coords[offset1 + 2];
        double x2;
        double y2;
        double z2;
        if (ligands[2] >= 0) {
            int offset2 = (ligands[2] << 1) + ligands[2];
            x2 = this.coords[offset2];
            y2 = this.coords[offset2 + 1];
            z2 = this.coords[offset2 + 2];
        }
        else {
            if (dim == 2 && stereo[0] == 0 && stereo[1] == 0) {
                return 0;
            }
            if (dim == 2 && parityType == 2) {
                double[] projected = projectPoint(atomIndex, ligands, ends, stereo, this.workGraph);
                if (stereo[0] > 0) {
                    x0 = projected[0];
                    y0 = projected[1];
                }
                else if (stereo[1] > 0) {
                    x1 = projected[0];
                    y1 = projected[1];
                }
            }
            if ((rank2 == MAX_RANK_MINUS_TWO) ^ (ligands[0] < ligands[1])) {
                x2 = x1;
                y2 = y1;
                z2 = z1 - 2.0 * (z1 - cz);
            }
            else {
                x2 = x0;
                y2 = y0;
                z2 = z0 - 2.0 * (z0 - cz);
            }
        }
        return computeSignCore(dim, atomIndex, ligands[0], ligands[1], ligands[2], ligands[3], rank0, rank1, rank2, rank3, stereo, x0, y0, z0, x1, y1, z1, x2, y2, z2, cx, cy,
                cz, this.workGraph, this.ringCounts, parityType);
    }

    /**
     * The bond's stereo value as seen from atom, via getStereo1. It is forced to 0 when onlyFirst
     * is set and the atom is not the bond's first atom.
     */
    private static int bondStereoOf(MolBond bond, MolAtom atom, boolean onlyFirst) {
        int stereo1 = bond.getStereo1(atom);
        if (onlyFirst && bond.getAtom1() != atom) {
            stereo1 = 0;
        }
        return stereo1;
    }

    // Walks through the cumulated double bonds from the center and collects the ligands at both chain ends.
    private static int collectChainEndLigands(int atomIndex, int[] ligands, int[] ends, int[][] ctab, MoleculeGraph graph, int[] stereo, int[] ranks, boolean onlyFirst) {
        // From each neighbor, the walk passes through atoms that have two neighbors and only
        // double bonds, and stops at the first other atom, the chain end. That end's other
        // neighbors fill ligand slots in order, and a two-neighbor end adds a -1 slot. An end with
        // four or more or fewer than two neighbors, a loop, or sides of unequal length return 0.
        // Ranks are atom indexes, with plain hydrogen and empty slots at MAX_RANK at the first end
        // and MAX_RANK_MINUS_TWO at the second. Returns the number of real ligands.
        int count = 0;
        int endCount = 0;
        int total = 0;
        int[] neighbors = ctab[atomIndex];
        int chainLength = 0;
        for (int i = 0; i < neighbors.length; i++) {
            int stereoCount = 0;
            int lastStereo = 0;
            int current = neighbors[i];
            int previous = atomIndex;
            int steps = 0;
            BitSet visited = new BitSet();
            do {
                visited.set(current);
                int[] next = ctab[current];
                MolAtom atom = graph.getAtom(current);
                int length = next.length;
                if (length == 2 && allBondsDouble(atom)) {
                    int other = otherNeighbor(previous, next);
                    previous = current;
                    current = other;
                    steps++;
                    if (visited.get(current)) {
                        return 0;
                    }
                }
                else {
                    if (length >= 4) {
                        return 0;
                    }
                    for (int j = 0; j < length; j++) {
                        int ligand = next[j];
                        if (ligand != previous) {
                            ligands[count] = ligand;
                            ranks[count] = isPlainHydrogen(graph.getAtom(ligand)) ? count < 2 ? MAX_RANK : MAX_RANK_MINUS_TWO : ligand;
                            if (stereo != null) {
                                stereo[count] = bondStereoOf(atom.getBond(j), atom, onlyFirst);
                                if (stereo[count] != 0) {
                                    stereoCount++;
                                    lastStereo = stereo[count];
                                }
                            }
                            total++;
                            count++;
                            if (ends != null) {
                                ends[endCount++] = current;
                            }
                        }
                    }
                    if (length == 2) {
                        ligands[count] = -1;
                        ranks[count] = count < 2 ? MAX_RANK : MAX_RANK_MINUS_TWO;
                        count++;
                        if (ends != null) {
                            ends[endCount++] = current;
                        }
                    }
                    else if (length < 2) {
                        return 0;
                    }
                    // If exactly one ligand at this end is wedged, the other slots of the end get
                    // the opposite wedge; XOR 48 turns 16 into 32.
                    if (stereo != null && stereoCount == 1) {
                        for (int j = 0; j < 2; j++) {
                            if (stereo[count - 1 - j] == 0) {
                                stereo[count - 1 - j] = lastStereo ^ BOND_STEREO_MASK;
                            }
                        }
                    }
                    previous = -1;
                }
            } while (previous >= 0);
            // Both sides must reach their chain ends in the same number of steps.
            if (i == 0) {
                chainLength = steps;
            }
            else if (chainLength != steps) {
                return 0;
            }
        }
        return total;
    }

    /**
     * Also true for an atom with no bonds.
     */
    private static boolean allBondsDouble(MolAtom atom) {
        int bondCount = atom.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            if (atom.getBond(i).getType() != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * First neighbor that is not atomIndex, or -1 when there is none.
     */
    private static int otherNeighbor(int atomIndex, int[] neighbors) {
        int length = neighbors.length;
        for (int i = 0; i < length; i++) {
            if (neighbors[i] != atomIndex) {
                return neighbors[i];
            }
        }
        return -1;
    }

    /**
     * Reads the coordinates of the atom's first three ligands. The fourth ligand is the origin
     * when there is one, and the atom itself otherwise. Wedges are read per bond position, and the
     * fourth slot is -1 without a fourth ligand. An either wedge in 2D gives 3; otherwise
     * computeSignCore runs in mode 1.
     */
    private static int computeSignFromLigands(MoleculeGraph graph, int atomIndex, int ligand0, int ligand1, int ligand2, int ligand3, int rank0, int rank1, int rank2, int rank3,
            int[] ringCounts, boolean onlyFirst) {
        MolAtom atom = graph.getAtom(atomIndex);
        MolAtom centerAtom = ligand3 == -1 ? atom : atom.getLigand(3);
        MolAtom first = atom.getLigand(0);
        MolAtom second = atom.getLigand(1);
        MolAtom third = atom.getLigand(2);
        double x = centerAtom.getX();
        double y = centerAtom.getY();
        double z = centerAtom.getZ();
        double x0 = first.getX();
        double y0 = first.getY();
        double z0 = first.getZ();
        double x1 = second.getX();
        double y1 = second.getY();
        double z1 = second.getZ();
        double x2 = third.getX();
        double y2 = third.getY();
        double z2 = third.getZ();
        int dim = graph.getDim();
        int[] stereo = new int[4];
        for (int i = 0; i < 3; i++) {
            stereo[i] = bondStereoOf(atom.getBond(i), atom, onlyFirst);
        }
        if (ligand3 >= 0) {
            stereo[3] = bondStereoOf(atom.getBond(3), atom, onlyFirst);
        }
        else {
            stereo[3] = -1;
        }
        if (graph.getDim() == 2) {
            for (int i = 0; i < 4; i++) {
                if (stereo[i] == 48) {
                    return 3;
                }
            }
        }
        return computeSignCore(dim, atomIndex, ligand0, ligand1, ligand2, ligand3, rank0, rank1, rank2, rank3, stereo, x0, y0, z0, x1, y1, z1, x2, y2, z2, x, y, z, graph, ringCounts,
                1);
    }

    /**
     * Takes vectors from the origin to three ligands. It returns 1 or 2 from the sign of their
     * triple product combined with the rank permutation sign, or 3 when undetermined, ORed with
     * the atom's absolute flag bit 4. In 2D the z parts come from wedges: +1 for up and -1 for
     * down, and a wedged fourth ligand shifts all three the other way. No wedges, four wedges in
     * one direction, or an either wedge give 3. In mode 1, mixed wedges are resolved one at a time
     * by computeSignBranches.
     */
    private static int computeSignCore(int dim, int atomIndex, int ligand0, int ligand1, int ligand2, int ligand3, int rank0, int rank1, int rank2, int rank3, int[] stereo,
            double x0, double y0, double z0, double x1, double y1, double z1, double x2, double y2, double z2, double cx,
            double cy, double cz, MoleculeGraph graph, int[] ringCounts, int mode) {
        int absoluteFlag = graph.getAtom(atomIndex).getFlags() & 4;
        double v0x = x0 - cx;
        double v0y = y0 - cy;
        double v0z = z0 - cz;
        double v1x = x1 - cx;
        double v1y = y1 - cy;
        double v1z = z1 - cz;
        double v2x = x2 - cx;
        double v2y = y2 - cy;
        double v2z = z2 - cz;
        int upCount = 0;
        int downCount = 0;
        if (dim == 2) {
            // in 2D the wedges give the third coordinate
            double shift = 0.0;
            // The fourth ligand's wedge moves the origin, so its shift is subtracted from every
            // other z component below.
            int fourthStereo = stereo[3];
            if (ligand3 >= 0 && fourthStereo != 0) {
                if (fourthStereo == BOND_UP_FLAG) {
                    shift = 1.0;
                    upCount++;
                }
                else if (fourthStereo == BOND_DOWN_FLAG) {
                    shift = -1.0;
                    downCount++;
                }
                else if (fourthStereo == 48) {
                    return 3;
                }
            }
            v0z = -shift;
            int stereo0 = stereo[0];
            if (stereo0 != 0) {
                if (stereo0 == BOND_UP_FLAG) {
                    v0z += 1.0;
                    upCount++;
                }
                else if (stereo0 == BOND_DOWN_FLAG) {
                    v0z -= 1.0;
                    downCount++;
                }
                else if (stereo0 == 48) {
                    return 3;
                }
            }
            v1z = -shift;
            int stereo1 = stereo[1];
            if (stereo1 != 0) {
                if (stereo1 == BOND_UP_FLAG) {
                    v1z += 1.0;
                    upCount++;
                }
                else if (stereo1 == BOND_DOWN_FLAG) {
                    v1z -= 1.0;
                    downCount++;
                }
                else if (stereo1 == 48) {
                    return 3;
                }
            }
            v2z = -shift;
            int stereo2 = stereo[2];
            if (stereo2 != 0) {
                if (stereo2 == BOND_UP_FLAG) {
                    v2z += 1.0;
                    upCount++;
                }
                else if (stereo2 == BOND_DOWN_FLAG) {
                    v2z -= 1.0;
                    downCount++;
                }
                else if (stereo2 == 48) {
                    return 3;
                }
            }
            if (mode == 1 && ligand3 < 0) {
                // With three ligands, two vectors may be proportional in both x-y and x-z
                // (collinear) while the third is wedged. The collinear pair is then given the
                // opposite z of the third; otherwise their cross product would be zero.
                if (v2z != 0.0 && v0x * v1y == v0y * v1x && v0x * v1z == v0z * v1x) {
                    v0z = -v2z;
                    v1z = -v2z;
                }
                else if (v1z != 0.0 && v0x * v2y == v0y * v2x && v0x * v2z == v0z * v2x) {
                    v0z = -v1z;
                    v2z = -v1z;
                }
                else if (v0z != 0.0 && v1x * v2y == v1y * v2x && v1x * v2z == v1z * v2x) {
                    v1z = -v0z;
                    v2z = -v0z;
                }
            }
            if (upCount == 0 && downCount == 0) {
                return 3;
            }
            if (upCount == 4 || downCount == 4) {
                return 3;
            }
            if (mode == 1) {
                if (ligand3 >= 0) {
                    // With four ligands, mixed wedges other than three in one direction are
                    // handled per wedge. With three ligands, any mix of up and down is.
                    if (upCount != 3 && downCount != 3 && upCount + downCount > 1) {
                        return computeSignBranches(dim, atomIndex, ligand0, ligand1, ligand2, ligand3, rank0, rank1, rank2, rank3, stereo, x0, y0, z0, x1, y1, z1, x2, y2, z2, cx, cy,
                                shift, graph, ringCounts);
                    }
                }
                else if (upCount != 0 && downCount != 0) {
                    return computeSignBranches(dim, atomIndex, ligand0, ligand1, ligand2, ligand3, rank0, rank1, rank2, rank3, stereo, x0, y0, z0, x1, y1, z1, x2, y2, z2, cx, cy, shift,
                            graph, ringCounts);
                }
            }
        }
        // Example: origin (0,0), ligand 0 at (1,0) up, ligands at (-0.5,0.87) and (-0.5,-0.87)
        // plain. The vectors are (1,0,1), (-0.5,0.87,0) and (-0.5,-0.87,0), and the triple product
        // is 0.87, so the orientation is 1 and the rank sign decides.
        int orientation = triangleSign(v0x, v0y, v0z, v1x, v1y, v1z, v2x, v2y, v2z, dim);
        if (orientation == 3) {
            return 3;
        }
        // A negative orientation reverses the permutation sign; a positive result gives 2 and a
        // negative one gives 1.
        int paritySign = MolAtom.paritySign(rank0, rank1, rank2, rank3);
        if (orientation < 0) {
            paritySign = -paritySign;
        }
        return paritySign > 0 ? 2 | absoluteFlag : paritySign < 0 ? 1 | absoluteFlag : 3;
    }

    /**
     * Sign of (a×b)·c: 1 for positive, -1 for negative, 3 when the vectors are too close to
     * coplanar. In 3D the unit normals of a×b and a×c are compared first. A difference length near
     * 0 or near 2 means the normals are parallel or opposite.
     */
    static int triangleSign(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz,
            int dim) {
        double nx = ay * bz - az * by;
        double ny = az * bx - ax * bz;
        double nz = ax * by - ay * bx;
        double mx = ay * cz - az * cy;
        double my = az * cx - ax * cz;
        double mz = ax * cy - ay * cx;
        double lengthA = ax * ax + ay * ay + az * az;
        double lengthB = bx * bx + by * by + bz * bz;
        double lengthC = cx * cx + cy * cy + cz * cz;
        if (dim > 2) {
            double normN = nx * nx + ny * ny + nz * nz;
            double normM = mx * mx + my * my + mz * mz;
            double sqrtN = Math.sqrt(normN);
            double sqrtM = Math.sqrt(normM);
            // Difference of the two unit normals; its length is 0 for equal directions and 2 for
            // opposite ones.
            double dx = nx / sqrtN - mx / sqrtM;
            double dy = ny / sqrtN - my / sqrtM;
            double dz = nz / sqrtN - mz / sqrtM;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // the normals are (anti)parallel: the ligands are coplanar
            if ((distance < Math.abs(distance - 2.0) ? distance : Math.abs(distance - 2.0)) < 0.1) {
                return 3;
            }
        }
        double volume = nx * cx + ny * cy + nz * cz;
        // Relative test: volume squared below EPSILON·|a|²|b|²|c|² counts as flat, so scaling the
        // drawing does not change the answer.
        if (volume * volume < EPSILON * lengthA * lengthB * lengthC) {
            return 3;
        }
        return volume > 0.0 ? 1 : -1;
    }

    /**
     * Evaluates the sign once for each wedged ligand on its own, and returns it if all agree, or 3
     * otherwise. The fourth slot's -1 never counts as a wedge. For atoms in more than one ring, a
     * second try ignores wedges on ring ligands, unless that leaves the wedges unchanged. Each
     * single-wedge call has at most one wedge, so it does not come back here.
     */
    private static int computeSignBranches(int dim, int atomIndex, int ligand0, int ligand1, int ligand2, int ligand3, int rank0, int rank1, int rank2, int rank3, int[] stereo,
            double x0, double y0, double z0, double x1, double y1, double z1, double x2, double y2, double z2, double cx,
            double cy, double cz, MoleculeGraph graph, int[] ringCounts) {
        int[] single = new int[4];
        int[] results = new int[4];
        int count = 0;
        if (stereo[0] > 0) {
            single[0] = stereo[0];
            single[3] = 0;
            single[2] = 0;
            single[1] = 0;
            results[count++] = computeSignCore(dim, atomIndex, ligand0, ligand1, ligand2, ligand3, rank0, rank1, rank2, rank3, single, x0, y0, z0, x1, y1, z1, x2, y2, z2, cx, cy, cz,
                    graph, ringCounts, 1);
        }
        if (stereo[1] > 0) {
            single[1] = stereo[1];
            single[3] = 0;
            single[2] = 0;
            single[0] = 0;
            results[count++] = computeSignCore(dim, atomIndex, ligand0, ligand1, ligand2, ligand3, rank0, rank1, rank2, rank3, single, x0, y0, z0, x1, y1, z1, x2, y2, z2, cx, cy, cz,
                    graph, ringCounts, 1);
        }
        if (stereo[2] > 0) {
            single[2] = stereo[2];
            single[3] = 0;
            single[1] = 0;
            single[0] = 0;
            results[count++] = computeSignCore(dim, atomIndex, ligand0, ligand1, ligand2, ligand3, rank0, rank1, rank2, rank3, single, x0, y0, z0, x1, y1, z1, x2, y2, z2, cx, cy, cz,
                    graph, ringCounts, 1);
        }
        if (stereo[3] > 0) {
            single[3] = stereo[3];
            single[2] = 0;
            single[1] = 0;
            single[0] = 0;
            results[count++] = computeSignCore(dim, atomIndex, ligand0, ligand1, ligand2, ligand3, rank0, rank1, rank2, rank3, single, x0, y0, z0, x1, y1, z1, x2, y2, z2, cx, cy, cz,
                    graph, ringCounts, 1);
        }
        int result = firstNEqual(results, count) ? results[0] : 3;
        if (result == 3 && ringCounts != null && ringCounts[atomIndex] > 1) {
            // retry with the wedges of ring ligands ignored
            single[0] = ringCounts[ligand0] > 0 ? 0 : stereo[0];
            // The retry keeps only wedges to ligands that are in no ring.
            single[1] = ringCounts[ligand1] > 0 ? 0 : stereo[1];
            single[2] = ringCounts[ligand2] > 0 ? 0 : stereo[2];
            single[3] = ligand3 >= 0 && ringCounts[ligand3] > 0 ? 0 : stereo[3];
            if (single[0] == stereo[0] && single[1] == stereo[1] && single[2] == stereo[2] && single[3] == stereo[3]) {
                return result;
            }
            result = computeSignCore(dim, atomIndex, ligand0, ligand1, ligand2, ligand3, rank0, rank1, rank2, rank3, single, x0, y0, z0, x1, y1, z1, x2, y2, z2, cx, cy, cz, graph,
                    ringCounts, 1);
        }
        return result;
    }

    /**
     * True if any two neighbors share a rank, checking the first three plus a fourth if present.
     * Expects at least three neighbors.
     */
    static boolean hasEqualPair(int[] neighbors, int[] ranks) {
        int rank0 = ranks[neighbors[0]];
        int rank1 = ranks[neighbors[1]];
        int rank2 = ranks[neighbors[2]];
        if (neighbors.length == 4) {
            int rank3 = ranks[neighbors[3]];
            if (rank0 == rank3 || rank1 == rank3 || rank2 == rank3) {
                return true;
            }
        }
        return rank0 == rank1 || rank0 == rank2 || rank1 == rank2;
    }

    /**
     * True if any three neighbors share a rank.
     */
    static boolean allEqualTriple(int[] neighbors, int[] ranks) {
        int rank0 = ranks[neighbors[0]];
        int rank1 = ranks[neighbors[1]];
        int rank2 = ranks[neighbors[2]];
        if (neighbors.length == 4) {
            int rank3 = ranks[neighbors[3]];
            if (rank0 == rank3 && rank1 == rank3 || rank0 == rank3 && rank2 == rank3 || rank1 == rank3 && rank2 == rank3) {
                return true;
            }
        }
        return rank0 == rank1 && rank0 == rank2;
    }

    /**
     * Counts equal-rank pairs among ring-bond neighbors, and returns -1 for an equal-rank pair
     * among non-ring neighbors. Mixed pairs of one ring and one non-ring neighbor are not
     * compared. The result is the count plus 1, so 2 means exactly one equal ring pair.
     */
    private static int countSameRankNeighbors(int atomIndex, int[] neighbors, BondTable table, int[] ranks, boolean[] ringBonds) {
        int length = neighbors.length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            int neighbor = neighbors[i];
            int bondIndex = table.getBondIndex(atomIndex, neighbor);
            int rank = ranks[neighbor];
            if (ringBonds[bondIndex]) {
                for (int j = i + 1; j < length; j++) {
                    int other = neighbors[j];
                    if (ringBonds[table.getBondIndex(atomIndex, other)] && rank == ranks[other]) {
                        count++;
                    }
                }
            }
            else {
                for (int j = i + 1; j < length; j++) {
                    int other = neighbors[j];
                    if (!ringBonds[table.getBondIndex(atomIndex, other)] && rank == ranks[other]) {
                        return -1;
                    }
                }
            }
        }
        return count + 1;
    }

    /**
     * Drops the per-graph results; prepareGraph reassigns the remaining arrays and maps.
     */
    private void resetState() {
        this.workGraph = null;
        this.coords = null;
        this.grinv = null;
        this.parityFlags = null;
        this.zeroDimParities = null;
        this.wedgeParities = null;
        this.localParities = null;
        this.ctab = null;
        this.bondTable = null;
        this.parityValid = false;
        this.localParityValid = false;
        this.aromatizedCopy = null;
        this.ringCounts = null;
    }

    /**
     * Builds all per-graph state. For each atom it decides whether it can be a tetrahedral center
     * and sets the type, chirality, asymmetry, ring and given-parity bits; atoms inside cumulene
     * chains get a depth instead. Later passes mark sole common ring atoms and axial centers, drop
     * chirality where equivalence persists, and re-examine ring atoms. Finally it stores 0D
     * parities or packed coordinates and hydrogen data, computes non-0D parities, and takes the
     * change counter from the input.
     */
    private void prepareGraph(MoleculeGraph graph) {
        this.resetState();
        this.inputGraph = graph;
        int dim = graph.getDim();
        this.bondIndexMap = new int[graph.getBondCount()];
        this.atomIndexMap = new int[graph.getAtomCount()];
        this.workGraph = copyForStereo(graph, this.bondIndexMap, this.atomIndexMap);
        int atomCount = this.workGraph.getAtomCount();
        int bondCount = this.workGraph.getBondCount();
        this.ctab = this.workGraph.getCtab();
        this.bondTable = this.workGraph.getBondTable();
        this.ringCounts = new int[atomCount];
        this.ringBondFlags = new boolean[bondCount];
        this.ringSizes = new int[atomCount];
        this.hydrogenInfo = new int[atomCount];
        this.parityFlags = new int[atomCount];
        // Below four atoms only the arrays are allocated. All flags stay 0, so every query reports
        // no stereo.
        if (atomCount < 4) {
            if (dim == 0) {
                this.zeroDimParities = new int[atomCount];
            }
            this.changeCounter = this.inputGraph.getGrinvCC();
            return;
        }
        int[] storedParities = new int[atomCount];
        if (dim == 0) {
            for (int i = 0; i < atomCount; i++) {
                storedParities[i] = this.workGraph.getAtom(i).getFlags() & 7;
            }
            this.zeroDimParities = new int[atomCount];
        }
        int[] bondValues = new int[bondCount];
        ArrayList rings = new ArrayList<>();
        collectRingSetsOf(this.workGraph, this.ringCounts, this.ringBondFlags, this.ringSizes, rings);
        this.grinv = new int[atomCount];
        this.workGraph.getGrinv(this.grinv, 3);
        if (dim != 0) {
            this.lonePairAtoms = new boolean[atomCount];
            // Three doubles per atom.
            this.coords = new double[(atomCount << 1) + atomCount];
            this.wedgeParities = new int[atomCount];
        }
        this.localParities = new int[atomCount];
        int[] chainDepth = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = this.workGraph.getAtom(i);
            int atno = atom.getAtno();
            int[] neighbors = this.ctab[i];
            int length = neighbors.length;
            int hydrogenCount = 0;
            int carbonDoubleBonds = 0;
            for (int j = 0; j < length; j++) {
                MolAtom neighbor = this.workGraph.getAtom(neighbors[j]);
                if (neighbor.getAtno() == 1 && neighbor.getMassno() == 0) {
                    hydrogenCount++;
                }
                MolBond bond = atom.getBond(j);
                if (atno == 6 && bond.getType() == 2 && neighbor.getAtno() == 6) {
                    carbonDoubleBonds++;
                }
            }
            // A carbon with exactly two neighbors, both joined by carbon double bonds, is a
            // cumulene interior atom. It is only passed on to markAxialCenters.
            if (carbonDoubleBonds == 2 && length == 2) {
                chainDepth[i] = 1;
            }
            else {
                int implicitHcount = atom.getImplicitHcount();
                // Sulfur or phosphorus with three neighbors counts a lone pair as the fourth
                // position.
                int lonePair = atno != 16 && atno != 15 || neighbors.length != 3 ? 0 : 1;
                // Example: a carbon with three neighbors and one implicit hydrogen gives 3 + 1 + 0
                // = 4 with one hydrogen, so it is a candidate.
                boolean candidate = implicitHcount + hydrogenCount < 2 && length + implicitHcount + lonePair == 4 && isTetrahedralCandidate(atom);
                if (atno == 7) {
                    candidate |= isBridgeheadNitrogen(atom, i, this.bondTable, this.ctab, this.ringCounts, this.ringBondFlags, this.ringSizes, bondValues);
                }
                if (candidate) {
                    // 9 sets CHIRAL_CENTER_FLAG together with the tetrahedral type bit.
                    this.parityFlags[i] |= candidate ? 9 : 0;
                    int ringCount = this.ringCounts[i];
                    if (ringCount != 0) {
                        this.parityFlags[i] |= RING_ATOM_FLAG;
                        // A ring atom in more than two rings that has three equal neighbors loses
                        // every flag.
                        if (ringCount > 2 && allEqualTriple(neighbors, this.grinv)) {
                            this.parityFlags[i] = 0;
                            continue;
                        }
                    }
                    if (hasEqualPair(neighbors, this.grinv)) {
                        this.parityFlags[i] |= EQUAL_LIGANDS_FLAG;
                    }
                    else {
                        this.parityFlags[i] |= ASYMMETRIC_FLAG;
                    }
                    if (dim == 0) {
                        if ((atom.getFlags() & 7) != 0) {
                            this.parityFlags[i] |= PARITY_GIVEN_FLAG;
                        }
                    }
                    else if (dim == 2) {
                        // 0x220 is PARITY_GIVEN_FLAG plus HAS_WEDGE_FLAG. With onlyFirstAtom, only
                        // a wedge starting at this atom counts. Dimensions other than 0 and 2
                        // always count as given.
                        if (this.onlyFirstAtom) {
                            if (hasOutgoingWedge(atom)) {
                                this.parityFlags[i] |= 0x220;
                            }
                        }
                        else if (atom.hasWedgedBond()) {
                            this.parityFlags[i] |= 0x220;
                        }
                    }
                    else {
                        this.parityFlags[i] |= PARITY_GIVEN_FLAG;
                    }
                }
            }
        }
        // The order matters: sole common atoms feed the ring walk, and the ring pass re-examines
        // atoms that markParitiesByRank has stripped of chirality.
        markSoleCommonAtoms(this.parityFlags, rings);
        markAxialCenters(this.ctab, this.parityFlags, chainDepth, this.grinv);
        markParitiesByRank(this.parityFlags, this.grinv, this.ctab);
        assignRingParityMarks(this.parityFlags, this.grinv, this.ctab, this.bondTable, this.ringBondFlags);
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = this.workGraph.getAtom(i);
            boolean chiral = (this.parityFlags[i] & CHIRAL_CENTER_FLAG) > 0 || (this.parityFlags[i] & RING_CHIRAL_FLAG) > 0;
            boolean axial = (this.parityFlags[i] & PARITY_TYPE_MASK) == 2;
            if (dim == 0) {
                int stored = storedParities[i];
                // Non-stereo atoms get 0, and stereo atoms without a stored parity get 3.
                this.zeroDimParities[i] = !chiral && !axial ? 0 : stored == 0 ? 3 : stored;
            }
            else {
                this.hydrogenInfo[i] |= isPlainHydrogen(atom) ? HYDROGEN_FLAG : 0;
                this.lonePairAtoms[i] = atom.getAtno() == LONE_PAIR;
                // HAS_WEDGE_FLAG is kept only on chiral atoms.
                if (!chiral) {
                    this.parityFlags[i] &= ~HAS_WEDGE_FLAG;
                }
                int offset = (i << 1) + i;
                this.coords[offset] = atom.getX();
                this.coords[offset + 1] = atom.getY();
                this.coords[offset + 2] = atom.getZ();
            }
        }
        if (dim != 0) {
            boolean threeD = dim == 3;
            for (int i = 0; i < atomCount; i++) {
                int parityType = this.parityFlags[i] & PARITY_TYPE_MASK;
                boolean chiral = (this.parityFlags[i] & CHIRAL_CENTER_FLAG) > 0 || (this.parityFlags[i] & RING_CHIRAL_FLAG) > 0;
                // In 3D every chiral tetrahedral atom is computed. In 2D only wedged ones are; the
                // rest get 3. Axial centers are always computed.
                if (parityType == 1 && chiral) {
                    if (threeD) {
                        int stereo = this.computeStereoForAtom(i);
                        this.wedgeParities[i] = stereo == 0 ? 3 : stereo;
                    }
                    else {
                        this.wedgeParities[i] = (this.parityFlags[i] & HAS_WEDGE_FLAG) > 0 ? this.computeStereoForAtom(i) : 3;
                    }
                }
                else if (parityType == 2) {
                    int stereo = this.computeStereoForAtom(i);
                    this.wedgeParities[i] = stereo == 0 ? 3 : stereo;
                }
            }
        }
        this.changeCounter = this.inputGraph.getGrinvCC();
    }

    /**
     * Changes the graph passed in; computeLocalParities calls it only on its aromatized clone.
     */
    static void singleBondsOnTetravalent(MoleculeGraph graph) {
        int atomCount = graph.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = graph.getAtom(i);
            int bondCount = atom.getBondCount();
            if (bondCount == 4) {
                for (int j = bondCount - 1; j >= 0; j--) {
                    MolBond bond = atom.getBond(j);
                    if (bond.getType() > 1) {
                        bond.setType(1);
                    }
                }
            }
        }
    }

    // Drops the chiral flag of atoms whose ligands stay equivalent after the unspecified centers are made distinct.
    private static void markParitiesByRank(int[] flags, int[] invariants, int[][] ctab) {
        // Values are the invariant times the atom count, so adding increments smaller than that
        // count splits ties without passing another class. Example: invariants [2, 2, 1] over
        // three atoms give [6, 6, 3]. If the leading 6 belongs to an unspecified chiral atom, the
        // other 6 becomes 7.
        int length = flags.length;
        int[] values = new int[length];
        int[] order = new int[length];
        boolean changed;
        do {
            changed = false;
            for (int i = 0; i < length; i++) {
                order[i] = i;
                values[i] = invariants[i] * length;
            }
            ArrayTools.sortDescending(values, order);
            for (int i = 0; i < length; ) {
                int atomIndex = order[i];
                int increment = 1;
                int value = values[i];
                int atomFlags = flags[atomIndex];
                // Only a run led by a chiral atom without a given parity is split; other runs stay
                // tied.
                boolean unspecifiedChiral = (atomFlags & CHIRAL_CENTER_FLAG) > 0 && (atomFlags & PARITY_GIVEN_FLAG) == 0;
                i++;
                for (; i < length && unspecifiedChiral && value == values[i]; i++) {
                    values[i] += increment++;
                }
            }
            long[] ranks = new long[length];
            for (int i = 0; i < length; i++) {
                ranks[order[i]] = values[i];
            }
            // The split values go to GraphInvariants.makeRanks together with the neighbor lists.
            // Its result in values decides which chiral atoms still have two equal neighbors, and
            // the loop repeats while any flag is dropped.
            GraphInvariants.makeRanks(ctab, ranks, values, true);
            for (int i = 0; i < length; i++) {
                if ((flags[i] & CHIRAL_CENTER_FLAG) > 0 && hasEqualPair(ctab[i], values)) {
                    flags[i] &= ~CHIRAL_CENTER_FLAG;
                    changed = true;
                }
            }
        } while (changed);
    }

    /**
     * The first pass handles ring atoms of tetrahedral type that lost chirality but have exactly
     * one equal pair of ring neighbors (countSameRankNeighbors returns 2). They get
     * CHIRAL_CENTER_FLAG and TWO_EQUAL_IN_RING_FLAG (0x88). The second pass checks each such atom
     * that no earlier walk has reached. RING_CHECKED_FLAG is cleared as the loop passes each atom.
     */
    private static void assignRingParityMarks(int[] flags, int[] invariants, int[][] ctab, BondTable table, boolean[] ringBonds) {
        int length = flags.length;
        for (int i = 0; i < length; i++) {
            int atomFlags = flags[i];
            if ((atomFlags & RING_ATOM_FLAG) != 0 && (atomFlags & 1) != 0 && (atomFlags & CHIRAL_CENTER_FLAG) == 0 && countSameRankNeighbors(i, ctab[i], table, invariants, ringBonds) == 2) {
                flags[i] |= 0x88;
            }
        }
        for (int i = 0; i < length; i++) {
            int atomFlags = flags[i];
            if ((atomFlags & RING_ATOM_FLAG) != 0 && (atomFlags & TWO_EQUAL_IN_RING_FLAG) != 0 && (atomFlags & RING_CHECKED_FLAG) == 0) {
                checkRingChirality(i, ctab, table, invariants, ringBonds, flags);
            }
            flags[i] &= ~RING_CHECKED_FLAG;
        }
    }

    /**
     * Walks outward in shells from the atom, starting with neighbors whose invariant is shared. A
     * chiral atom reached over ring bonds from two atoms of the same shell is a partner and ends
     * the walk; one reached from more than two loses chirality. Without a partner the start atom
     * loses chirality. If the start atom's parity is given, sole common ring atoms met on the way
     * get RING_CHIRAL_FLAG, unless a partner without given parity cleared them. Example: in a
     * 1,4-disubstituted cyclohexane, C4 is reached from both C3 and C5.
     */
    private static boolean checkRingChirality(int atomIndex, int[][] ctab, BondTable table, int[] invariants, boolean[] ringBonds, int[] flags) {
        int length = ctab.length;
        BitSet visited = new BitSet(length);
        BitSet frontier = new BitSet(length);
        BitSet marked = (flags[atomIndex] & PARITY_GIVEN_FLAG) > 0 ? new BitSet(length) : null;
        int[] counts = new int[length];
        int[] neighbors = ctab[atomIndex];
        for (int i = 0; i < neighbors.length; i++) {
            int neighbor = neighbors[i];
            if (!isUniqueRank(i, neighbors, invariants)) {
                frontier.set(neighbor);
            }
        }
        visited.set(atomIndex);
        boolean found;
        do {
            found = expandRingShell(frontier, visited, marked, counts, ctab, table, invariants, ringBonds, flags);
        } while (!found && frontier.cardinality() > 0);
        if (!found) {
            flags[atomIndex] &= ~CHIRAL_CENTER_FLAG;
        }
        else if (marked != null) {
            for (int bit = marked.nextSetBit(0); bit >= 0; bit = marked.nextSetBit(bit + 1)) {
                flags[bit] |= RING_CHIRAL_FLAG;
            }
        }
        return found;
    }

    /**
     * One shell step. Every unvisited neighbor of a frontier atom counts how many frontier atoms
     * reach it over ring bonds. All counted atoms then become visited and form the next frontier,
     * and their counts are reset.
     */
    private static boolean expandRingShell(BitSet frontier, BitSet visited, BitSet marked, int[] counts, int[][] ctab, BondTable table, int[] invariants,
            boolean[] ringBonds, int[] flags) {
        boolean found = false;
        for (int bit = frontier.nextSetBit(0); bit >= 0; bit = frontier.nextSetBit(bit + 1)) {
            for (int neighbor : ctab[bit]) {
                if (!visited.get(neighbor)) {
                    if (ringBonds[table.getBondIndex(bit, neighbor)]) {
                        counts[neighbor]++;
                    }
                    if (marked != null && (flags[neighbor] & SOLE_COMMON_ATOM_FLAG) > 0) {
                        marked.set(neighbor);
                    }
                }
            }
        }
        frontier.clear();
        int length = counts.length;
        for (int i = 0; i < length; i++) {
            int count = counts[i];
            if (count > 0) {
                if ((flags[i] & CHIRAL_CENTER_FLAG) != 0) {
                    if (count == 2) {
                        found = true;
                        flags[i] |= RING_CHECKED_FLAG;
                        if (marked != null && (flags[i] & PARITY_GIVEN_FLAG) == 0) {
                            marked.clear();
                        }
                    }
                    else if (count > 2) {
                        flags[i] &= ~CHIRAL_CENTER_FLAG;
                        flags[i] |= RING_CHECKED_FLAG;
                    }
                }
                visited.set(i);
                frontier.set(i);
                counts[i] = 0;
            }
        }
        return found;
    }

    // Marks the atoms that are the only common atom of two rings.
    static void markSoleCommonAtoms(int[] flags, ArrayList rings) {
        // Compares each pair of ring atom sets; exactly one shared atom marks that atom, such as
        // the spiro atom joining two rings.
        BitSet common = new BitSet(flags.length);
        int size = rings.size();
        for (int i = 0; i < size; i++) {
            BitSet ring = (BitSet) rings.get(i);
            for (int j = i + 1; j < size; j++) {
                common.clear();
                common.or((BitSet) rings.get(j));
                common.and(ring);
                if (common.cardinality() == 1) {
                    flags[common.nextSetBit(0)] |= SOLE_COMMON_ATOM_FLAG;
                }
            }
        }
    }

    /**
     * True when no other neighbor has the same rank as the neighbor at position.
     */
    static boolean isUniqueRank(int position, int[] neighbors, int[] ranks) {
        int length = neighbors.length;
        int rank = ranks[neighbors[position]];
        for (int i = 0; i < length; i++) {
            if (i != position && rank == ranks[neighbors[i]]) {
                return false;
            }
        }
        return true;
    }

    // Finds the central atoms of cumulene chains and marks them as axial stereo centers.
    private static void markAxialCenters(int[][] ctab, int[] flags, int[] chainDepth, int[] invariants) {
        // Depths start at 1 on cumulene interior carbons. Each round, an atom at or above the
        // level that has two such neighbors grows by one, so the middle of a chain ends up
        // deepest. Rounds stop when nothing grows or the same atoms grow twice in a row. A
        // two-neighbor atom deeper than both neighbors gets type 2. Walking depth-1 steps out on
        // each side must then reach an end atom whose neighbors have distinct invariants. Example:
        // C1=C2=C3=C4=C5 gives C3 depth 2 as center.
        int length = ctab.length;
        int level = 1;
        BitSet grown = null;
        boolean changed;
        BitSet previous;
        do {
            changed = false;
            previous = grown;
            grown = new BitSet();
            for (int i = 0; i < length; i++) {
                if (chainDepth[i] >= level) {
                    int[] neighbors = ctab[i];
                    int count = 0;
                    for (int j = 0; j < neighbors.length && count < 2; j++) {
                        if (chainDepth[neighbors[j]] >= level) {
                            count++;
                        }
                    }
                    if (count == 2) {
                        chainDepth[i]++;
                        changed = true;
                        grown.set(i);
                    }
                }
            }
            level++;
        } while (changed && (previous == null || !grown.equals(previous)));
        for (int i = 0; i < length; i++) {
            int depth = chainDepth[i];
            if (ctab[i].length == 2 && depth > 0) {
                boolean center = true;
                int[] neighbors = ctab[i];
                for (int j = 0; j < neighbors.length; j++) {
                    if (chainDepth[neighbors[j]] >= depth) {
                        center = false;
                        break;
                    }
                }
                if (center) {
                    flags[i] |= 2;
                }
            }
        }
        for (int i = 0; i < length; i++) {
            if ((flags[i] & 2) > 0) {
                int depth = chainDepth[i];
                int[] neighbors = ctab[i];
                for (int j = 0; j < 2; j++) {
                    int current = neighbors[j];
                    int previousAtom = i;
                    int[] next = ctab[current];
                    int nextLength = next.length;
                    for (int k = 0; k < depth - 1; k++) {
                        if (nextLength != 2) {
                            flags[i] &= ~2;
                            break;
                        }
                        if (next[0] == previousAtom) {
                            previousAtom = current;
                            current = next[1];
                        }
                        else {
                            previousAtom = current;
                            current = next[0];
                        }
                        next = ctab[current];
                        nextLength = next.length;
                    }
                    int[] endRanks = new int[nextLength];
                    for (int k = 0; k < nextLength; k++) {
                        endRanks[k] = invariants[next[k]];
                    }
                    if (!allDistinct(endRanks)) {
                        flags[i] &= ~2;
                        break;
                    }
                    if ((flags[i] & PARITY_TYPE_MASK) == 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only non-0D Molecules for which isExpandable(0) holds are copied. The clone's atoms and
     * bonds are captured in a SelectionMolecule before setGUIContracted(false), and mapIndexes
     * records where each one lands. Otherwise the input itself becomes the work graph, and
     * copyStereoBack later does nothing.
     */
    private static MoleculeGraph copyForStereo(MoleculeGraph graph, int[] bondMap, int[] atomMap) {
        MoleculeGraph result;
        if (graph.getDim() != 0 && graph instanceof Molecule && ((Molecule) graph).isExpandable(0)) {
            Molecule copy = (Molecule) ((Molecule) graph).clone();
            SelectionMolecule original = new SelectionMolecule();
            copy.clonelesscopy(original);
            copy.setGUIContracted(false);
            mapIndexes(original, copy, bondMap, atomMap);
            result = copy;
        }
        else {
            result = graph;
        }
        return result;
    }

    /**
     * atomMap and bondMap are indexed in the selection's order and hold indexes in the copy.
     * copyStereoBack skips bond entries below 0.
     */
    static void mapIndexes(SelectionMolecule original, Molecule copy, int[] bondMap, int[] atomMap) {
        int atomCount = original.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            atomMap[i] = copy.indexOf(original.getAtom(i));
        }
        int bondCount = original.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            bondMap[i] = copy.indexOf(original.getBond(i));
        }
    }

    /**
     * Does nothing when both are the same object. In 0D it copies each atom's low three flag bits
     * and raises the target's change count. In 2D it copies each mapped bond's wedge bits, first
     * swapping the target bond when the source bond was swapped, so the wedge starts at the same
     * atom. Other dimensions copy nothing.
     */
    static void copyStereoBack(MoleculeGraph source, MoleculeGraph target, int[] atomMap, int[] bondMap, boolean[] swapped) {
        if (source == target) {
            return;
        }
        int dim = source.getDim();
        if (dim == 0) {
            for (int i = target.getAtomCount() - 1; i >= 0; i--) {
                target.getAtom(i).setFlags(source.getAtom(atomMap[i]).getFlags(), 7);
            }
            target.incGrinvCCOnly();
        }
        else if (dim == 2) {
            for (int i = target.getBondCount() - 1; i >= 0; i--) {
                if (bondMap[i] >= 0) {
                    MolBond bond = target.getBond(i);
                    MolBond sourceBond = source.getBond(bondMap[i]);
                    if (swapped != null && swapped[bondMap[i]]) {
                        bond.swap();
                    }
                    bond.setFlags(sourceBond.getFlags(), BOND_STEREO_MASK);
                }
            }
        }
    }

    /**
     * Checks the whole prefix up to position, so wedges chosen for a later atom cannot break an
     * earlier atom's parity unnoticed.
     */
    private static boolean checkAtomAt(int position, int[] group, int[] parities, MoleculeGraph graph) {
        for (int i = 0; i <= position; i++) {
            int parity = parities[group[i]];
            int expected = parity == 3 ? 0 : parity;
            int localParity = graph.getLocalParity(group[i]);
            if (expected != (localParity == 3 ? 0 : localParity)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Grows a digraph from the atom one level at a time. At level 1 the digraph is pruned to the
     * requested ligands, and each level is ranked by element weights. From level 2 on, branches
     * whose rank is settled are dropped. Growth stops once all ranks differ. Returns null if the
     * digraph could not grow further before that; otherwise each ligand's rank is read from its
     * element.
     */
    static int[] rankLigands(int[] ligands, int atomIndex, MoleculeGraph graph, int[] hydrogens) {
        int[][] ctab = graph.getCtab();
        boolean ranked = false;
        boolean expanded = true;
        BitSet visited = new BitSet(graph.getAtomCount());
        DiGraphElement root = new DiGraphElement(graph.getAtom(atomIndex), atomIndex);
        for (int level = 1; !ranked && (expanded = expandDiGraph(root, level, atomIndex, -1, graph, ctab, visited, null, null, atomIndex, hydrogens, 0)); level++) {
            if (level == 1) {
                pruneChildren(root, ligands);
            }
            ranked = rankLevel(root, level, null, 2);
            if (!ranked && level > 1) {
                removeRankedBranches(root, level, false, null, null);
            }
        }
        if (!expanded) {
            return null;
        }
        int[] ranks = new int[ligands.length];
        for (int i = 0; i < ligands.length; i++) {
            ranks[i] = root.findElement(graph.getAtom(ligands[i])).getRank();
        }
        return ranks;
    }

    /**
     * Removes children whose atom is not a requested ligand; placeholder children, with index
     * below 0, are kept.
     */
    static void pruneChildren(DiGraphElement element, int[] ligands) {
        DiGraphElement[] children = element.getChildren();
        int count = 0;
        if (children != null) {
            int length = children.length;
            for (int i = 0; i < length; i++) {
                if (children[i] != null) {
                    int index = children[i].getIndex();
                    if (index >= 0 && !contains(ligands, index)) {
                        children[i] = null;
                    }
                    else {
                        count++;
                    }
                }
            }
            DiGraphElement[] kept = new DiGraphElement[count];
            int position = 0;
            for (int i = 0; i < length; i++) {
                if (children[i] != null) {
                    kept[position++] = children[i];
                }
            }
            element.setChildren(kept);
        }
    }

    /**
     * The root's children are the four chain-end ligands, with a placeholder for each missing one.
     * The ligands and chain ends are marked visited, so growth does not walk back into the chain.
     * Growth continues from each child, with its chain end as parent, until the ranks differ or
     * nothing can be added. Missing ligands rank 4.
     */
    static int[] rankAlleneLigands(int[] ligands, int[] ends, MoleculeGraph graph, int atomIndex, int[] hydrogens) {
        int[][] ctab = graph.getCtab();
        int level = 1;
        BitSet visited = new BitSet(graph.getAtomCount());
        DiGraphElement root = new DiGraphElement(graph.getAtom(atomIndex), atomIndex);
        DiGraphElement[] children = new DiGraphElement[ligands.length];
        for (int i = 0; i < ligands.length; i++) {
            int ligand = ligands[i];
            if (ligand >= 0) {
                MolAtom atom = graph.getAtom(ligand);
                children[i] = new DiGraphElement(atom, ligand, 0, 0, null);
                visited.set(ligand);
            }
            else {
                children[i] = new DiGraphElement(1);
            }
            visited.set(ends[i]);
        }
        root.setChildren(children);
        boolean ranked = rankLevel(root, level, ends, 2);
        level++;
        if (!ranked) {
            removeRankedBranches(root, level, false, null, null);
        }
        for (; !ranked && expandChildren(root, level, ends, graph, ctab, visited, null, null, 0, hydrogens); level++) {
            ranked = rankLevel(root, level, null, 2);
            if (!ranked && level > 1) {
                removeRankedBranches(root, level, false, null, null);
            }
        }
        int[] ranks = new int[ligands.length];
        for (int i = 0; i < ligands.length; i++) {
            if (ligands[i] >= 0) {
                ranks[i] = root.findElement(graph.getAtom(ligands[i])).getRank();
            }
            else {
                ranks[i] = 4;
            }
        }
        return ranks;
    }

    /**
     * Mode 3 grows the digraph without multiple-bond duplicates, keeps visited marks along the
     * whole search and computes descriptors for neighbor atoms. The center's neighbors that are
     * not requested ligands are marked visited first, so no branch enters them. Each level is
     * ranked, settled branches are dropped and repeated atoms are cut. applyRules then settles
     * remaining ties, and swapped[0] tells whether rule 5 did.
     */
    static int[] rankLigandsWithStereo(int[] ligands, int atomIndex, MoleculeGraph graph, int[] descriptors, int[] bondStereo, boolean[] swapped, int[] hydrogens, int[] flags) {
        int mode = 3;
        int[][] ctab = graph.getCtab();
        int level = 1;
        BitSet visited = new BitSet(graph.getAtomCount());
        BitSet branchVisited = new BitSet(graph.getAtomCount());
        int[] neighbors = ctab[atomIndex];
        for (int i = 0; i < neighbors.length; i++) {
            if (!contains(ligands, neighbors[i])) {
                visited.set(neighbors[i]);
                branchVisited.set(neighbors[i]);
            }
        }
        DiGraphElement root = new DiGraphElement(graph.getAtom(atomIndex), atomIndex);
        for (; expandDiGraphLevel(root, level, atomIndex, -1, graph, ctab, visited, branchVisited, descriptors, bondStereo, atomIndex, hydrogens, mode, flags); level++) {
            rankLevel(root, level, null, 2);
            if (level > 1) {
                removeRankedBranches(root, level, true, visited, branchVisited);
            }
            detachDuplicateBranches(root, level, graph);
        }
        applyRules(root, level, swapped);
        int[] ranks = new int[ligands.length];
        for (int i = 0; i < ligands.length; i++) {
            ranks[i] = root.findElement(graph.getAtom(ligands[i])).getRank();
        }
        return ranks;
    }

    /**
     * Atoms that appear more than once at the previous level get their elements' children marked
     * with index -1, so those branches grow no further.
     */
    private static void detachDuplicateBranches(DiGraphElement root, int level, MoleculeGraph graph) {
        int[] counts = new int[graph.getAtomCount()];
        countAtomsAtLevel(root, counts, level - 1);
        ArrayList repeated = new ArrayList<>();
        collectRepeatedElements(root, counts, repeated);
        int size = repeated.size();
        for (int i = 0; i < size; i++) {
            DiGraphElement[] children = ((DiGraphElement) repeated.get(i)).getChildren();
            if (children != null) {
                int length = children.length;
                for (int j = 0; j < length; j++) {
                    if (children[j] != null) {
                        children[j].setIndex(-1);
                    }
                }
            }
        }
    }

    /**
     * Counts atom indexes at the given depth below element, where the element's children are depth
     * 1.
     */
    private static void countAtomsAtLevel(DiGraphElement element, int[] counts, int level) {
        DiGraphElement[] children = element.getChildren();
        if (children != null) {
            int length = children.length;
            for (int i = 0; i < length; i++) {
                if (children[i] != null) {
                    if (level == 1) {
                        int index = children[i].getIndex();
                        if (index >= 0) {
                            counts[index]++;
                        }
                    }
                    else {
                        countAtomsAtLevel(children[i], counts, level - 1);
                    }
                }
            }
        }
    }

    /**
     * Collects the first element on each path whose atom is repeated, and does not descend below
     * it.
     */
    private static void collectRepeatedElements(DiGraphElement element, int[] counts, ArrayList repeated) {
        DiGraphElement[] children = element.getChildren();
        if (children != null) {
            int length = children.length;
            for (int i = 0; i < length; i++) {
                if (children[i] != null) {
                    int index = children[i].getIndex();
                    if (index >= 0) {
                        if (counts[index] > 1) {
                            repeated.add(children[i]);
                        }
                        else {
                            collectRepeatedElements(children[i], counts, repeated);
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls expandDiGraphLevel without branch tracking or flags.
     */
    private static boolean expandDiGraph(DiGraphElement element, int level, int atomIndex, int parent, MoleculeGraph graph, int[][] ctab, BitSet visited,
            int[] descriptors, int[] bondStereo, int root, int[] hydrogens, int mode) {
        return expandDiGraphLevel(element, level, atomIndex, parent, graph, ctab, visited, null, descriptors, bondStereo, root, hydrogens, mode, null);
    }

    // Adds the next level of the hierarchical digraph below the given element.
    private static boolean expandDiGraphLevel(DiGraphElement element, int level, int atomIndex, int parent, MoleculeGraph graph, int[][] ctab, BitSet visited,
            BitSet branchVisited, int[] descriptors, int[] bondStereo, int root, int[] hydrogens, int mode, int[] flags) {
        // At level 1 this element gets its children. There is one per neighbor except the parent,
        // and a placeholder with index -1 for an already visited neighbor. Duplicates for multiple
        // bonds are added when mode bit 1 is clear, plus a hydrogen element per implicit hydrogen.
        // Deeper levels recurse into children with index 0 or more. Returns true if anything was
        // added and no branch touched an atom another branch had seen. With mode bit 1 clear, the
        // visited mark is removed on exit.
        boolean expanded = false;
        int revisited = 0;
        visited.set(atomIndex);
        if (branchVisited != null) {
            branchVisited.set(atomIndex);
        }
        MolAtom atom = graph.getAtom(atomIndex);
        int bondCount = atom.getBondCount();
        if (level == 1) {
            int ligandCount = bondCount;
            if (parent != -1) {
                ligandCount--;
            }
            int implicitHydrogens = hydrogens[atomIndex] & BYTE_MASK;
            int childCount = ligandCount + implicitHydrogens;
            if ((mode & 1) == 0 && atomIndex != root) {
                childCount += countMultipleBondDuplicates(atom, graph.getAtom(root));
            }
            if (childCount == 0) {
                if ((mode & 1) == 0) {
                    visited.clear(atomIndex);
                }
                return false;
            }
            DiGraphElement[] children = new DiGraphElement[childCount];
            int count = 0;
            int[] neighbors = ctab[atomIndex];
            for (int i = 0; i < bondCount; i++) {
                int neighbor = neighbors[i];
                MolAtom neighborAtom = graph.getAtom(neighbor);
                if (neighbor != parent) {
                    int descriptor = 0;
                    if (descriptors != null) {
                        descriptor = descriptors[neighbor];
                    }
                    int stereo = 0;
                    if (bondStereo != null) {
                        stereo = bondStereo[neighbor];
                    }
                    if (!visited.get(neighbor)) {
                        // Descriptor bits are taken over only for neighbors without
                        // ASYMMETRIC_FLAG. With mode bit 2, an empty descriptor is computed from
                        // the neighbor's own digraph.
                        int childFlags = flags != null && (flags[neighbor] & ASYMMETRIC_FLAG) == 0 ? descriptor & DiGraphElement.DESCRIPTOR_MASK : 0;
                        if (childFlags == 0 && (mode & 2) != 0) {
                            childFlags = computeNeighborDescriptor(neighbor, neighborAtom, element, root, descriptors, bondStereo, graph, hydrogens);
                        }
                        children[count++] = new DiGraphElement(neighborAtom, neighbor, childFlags, stereo, element);
                        if (branchVisited != null) {
                            if (branchVisited.get(neighbor)) {
                                revisited = 1;
                            }
                            branchVisited.set(neighbor);
                        }
                    }
                    else {
                        children[count++] = new DiGraphElement(neighborAtom, -1, descriptor, stereo, true);
                    }
                }
            }
            if (atomIndex != root && (mode & 1) == 0) {
                // duplicate atoms for multiple bonds
                int atnoSum = 0;
                // Triple bonds add two duplicate elements and double bonds add one. Aromatic bonds
                // add one element weighted by their mean atomic number times 10000, for example (6
                // + 7) * 10000 / 2 = 65000.
                int aromaticCount = 0;
                for (int i = 0; i < bondCount; i++) {
                    int neighbor = neighbors[i];
                    if (neighbor != root || neighbor != parent) {
                        MolAtom neighborAtom = graph.getAtom(neighbor);
                        int type = atom.getBond(i).getType();
                        if (type == 3) {
                            children[count++] = new DiGraphElement(neighborAtom, -1, true);
                            children[count++] = new DiGraphElement(neighborAtom, -1, true);
                        }
                        else if (type == 2) {
                            children[count++] = new DiGraphElement(neighborAtom, -1, true);
                        }
                        else if (type == 4) {
                            atnoSum += neighborAtom.getAtno();
                            aromaticCount++;
                        }
                    }
                }
                if (atnoSum != 0) {
                    children[count++] = new DiGraphElement(atnoSum * 10000 / aromaticCount);
                }
            }
            // Each implicit hydrogen adds an element of weight 10000.
            for (int i = 0; i < implicitHydrogens; i++) {
                children[count++] = new DiGraphElement(10000);
            }
            element.setChildren(children);
            expanded = true;
        }
        else {
            DiGraphElement[] children = element.getChildren();
            int index = element.getIndex();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    DiGraphElement child = children[i];
                    int childIndex = child.getIndex();
                    if (childIndex >= 0) {
                        expanded |= expandDiGraphLevel(child, level - 1, childIndex, index, graph, ctab, visited, branchVisited, descriptors, bondStereo, root, hydrogens, mode, flags);
                    }
                }
            }
        }
        if ((mode & 1) == 0) {
            visited.clear(atomIndex);
        }
        return expanded && revisited == 0;
    }

    /**
     * Works only for neighbors with a definite local parity. It builds that atom's own digraph up
     * to nine levels, marking the outer root as duplicate in every branch except the one leading
     * back to parent. It then ranks the atom's neighbors and returns computeFromRanks for them. A
     * parent with a negative index gives 0.
     */
    static int computeNeighborDescriptor(int atomIndex, MolAtom atom, DiGraphElement parent, int outerRoot, int[] descriptors, int[] bondStereo, MoleculeGraph graph,
            int[] hydrogens) {
        int localParity = graph.getLocalParity(atomIndex);
        if (localParity != 0 && localParity != 3) {
            int[][] ctab = graph.getCtab();
            BitSet visited = new BitSet(graph.getAtomCount());
            DiGraphElement root = new DiGraphElement(atom, atomIndex);
            for (int level = 1; level < 10 && expandDiGraph(root, level, atomIndex, -1, graph, ctab, visited, descriptors, bondStereo, atomIndex, hydrogens, 0); level++) {
                DiGraphElement[] children = root.getChildren();
                int parentIndex = parent.getIndex();
                if (parentIndex < 0) {
                    return 0;
                }
                for (int i = children.length - 1; i >= 0; i--) {
                    DiGraphElement child = children[i];
                    if (parentIndex != child.getIndex()) {
                        invalidateIndex(child, outerRoot);
                    }
                }
                rankLevel(root, level, null, 2);
                if (level > 1) {
                    removeRankedBranches(root, level, false, null, null);
                }
            }
            int[] neighbors = ctab[atomIndex];
            int[] ranks = new int[neighbors.length];
            for (int i = 0; i < neighbors.length; i++) {
                ranks[i] = root.findElement(graph.getAtom(neighbors[i])).getRank();
            }
            return computeFromRanks(ranks, graph.getDim(), graph, atomIndex, neighbors, null, true, false);
        }
        return 0;
    }

    /**
     * Marks the first element on each path whose index equals atomIndex, with no descent below a
     * match.
     */
    static void invalidateIndex(DiGraphElement element, int atomIndex) {
        if (element == null) {
            return;
        }
        if (element.getIndex() == atomIndex) {
            element.markDuplicate();
        }
        else {
            DiGraphElement[] children = element.getChildren();
            if (children == null) {
                return;
            }
            for (int i = children.length - 1; i >= 0; i--) {
                invalidateIndex(children[i], atomIndex);
            }
        }
    }

    /**
     * Grows each real child one level, using parents[i] as that child's parent and the element's
     * atom as root.
     */
    static boolean expandChildren(DiGraphElement element, int level, int[] parents, MoleculeGraph graph, int[][] ctab, BitSet visited, int[] descriptors,
            int[] bondStereo, int mode, int[] hydrogens) {
        boolean expanded = false;
        DiGraphElement[] children = element.getChildren();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                DiGraphElement child = children[i];
                int index = child.getIndex();
                if (index >= 0) {
                    expanded |= expandDiGraph(child, level - 1, index, parents[i], graph, ctab, visited, descriptors, bondStereo, element.getIndex(), hydrogens, mode);
                }
            }
        }
        return expanded;
    }

    /**
     * Rule 3 ranks levels 1 to maxLevel-1 with stereo flag bits added (mode 1). Rule 4 ranks by
     * descriptor pairs, and rule 5 by descriptor bits. The first rule that separates all children
     * ends the search.
     */
    static boolean applyRules(DiGraphElement element, int maxLevel, boolean[] swapped) {
        for (int rule = 3; rule < 6; rule++) {
            if (rule == 3) {
                boolean ranked = false;
                int level = 1;
                while (!ranked && level < maxLevel) {
                    ranked = rankLevel(element, level++, null, 1);
                }
                if (ranked) {
                    return true;
                }
            }
            else if (applyRuleUpToLevel(rule, element, maxLevel, swapped)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the rule at levels 1, 2 and so on, until it succeeds or maxLevel is reached.
     */
    static boolean applyRuleUpToLevel(int rule, DiGraphElement element, int maxLevel, boolean[] swapped) {
        int level = 1;
        boolean failed;
        do {
            failed = !applyRuleAtLevel(rule, element, level, swapped);
            level++;
        } while (failed && level < maxLevel);
        return !failed;
    }

    /**
     * Rule 5 success is reported through swapped[0]; other rule numbers give false.
     */
    static boolean applyRuleAtLevel(int rule, DiGraphElement element, int level, boolean[] swapped) {
        if (rule == 4) {
            return rankByStereoPairs(element, level);
        }
        if (rule == 5) {
            boolean ranked = rankByStereoFlags(element, level);
            if (ranked) {
                swapped[0] = true;
            }
            return ranked;
        }
        return false;
    }

    /**
     * Each child's score starts at (4 - rank) * 1000, so the previous order dominates. For every
     * depth below level, each child's path is walked, and comparePairFlags adds 2 for two equal
     * nonzero descriptors and 1 for two different ones. state[2] records the deepest level where a
     * path ran out, and that path advances until none do. Children are then re-sorted, re-ranked
     * and rescored. Returns true once all scores differ.
     */
    static boolean rankByStereoPairs(DiGraphElement element, int level) {
        int[] path = new int[level];
        DiGraphElement[] children = element.getChildren();
        int length = children.length;
        int[] scores = new int[length];
        for (int i = 0; i < length; i++) {
            scores[i] = (4 - children[i].getRank()) * 1000;
        }
        int[] state = new int[4];
        for (int depth = 1; depth < level; depth++) {
            int deepest;
            do {
                state[2] = Integer.MIN_VALUE;
                for (int i = 0; i < length; i++) {
                    path[0] = i;
                    if (scores[i] > 0) {
                        state[0] = level;
                        state[1] = depth;
                        int comparison = comparePairFlags(element, path, state);
                        if (comparison >= 0) {
                            scores[i] += comparison;
                        }
                    }
                }
                deepest = state[2];
                if (deepest > 1) {
                    path[deepest - 1]++;
                }
                for (int i = deepest; i < level; i++) {
                    path[i] = 0;
                }
            } while (deepest > 1);
            sortDescendingWith(scores, children);
            denseRanks(scores);
            for (int i = 0; i < children.length; i++) {
                children[i].setRank(scores[i]);
                scores[i] = (4 - children[i].getRank()) * 1000;
            }
            element.setChildren(children);
            if (allDistinct(scores)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rule 5 is a level ranking that adds descriptor bits.
     */
    static boolean rankByStereoFlags(DiGraphElement element, int level) {
        return rankLevel(element, level, null, 3);
    }

    /**
     * Compares the descriptor bits at level and at depth along the same path. Returns 2 for equal
     * nonzero bits, 1 for different nonzero bits, 0 when one is zero, and -1 when a path runs out.
     * It also updates state[2].
     */
    static int comparePairFlags(DiGraphElement element, int[] path, int[] state) {
        int level = state[0];
        int depth = state[1];
        int first = stereoFlagsAt(element, path, level, 0);
        int second = stereoFlagsAt(element, path, depth, 0);
        if (first < 0) {
            state[2] = -first > state[2] ? -first : state[2];
        }
        else {
            state[2] = level;
        }
        if (first >= 0 && second >= 0) {
            if (first > 0 && second > 0) {
                if (first == second) {
                    return 2;
                }
                return 1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Descriptor bits of the element reached by following path to the given level, or -depth when
     * the path leaves the tree.
     */
    static int stereoFlagsAt(DiGraphElement element, int[] path, int level, int depth) {
        DiGraphElement[] children = element.getChildren();
        if (children != null && path[depth] <= children.length - 1) {
            if (level == 1) {
                return children[path[depth]].getStereoFlags() & DiGraphElement.DESCRIPTOR_MASK;
            }
            int value = stereoFlagsAt(children[path[depth]], path, level - 1, depth + 1);
            if (value < 0 && path[depth] > children.length - 1) {
                return -depth;
            }
            return value;
        }
        return -depth;
    }

    // Ranks the children of the element by the values found at the given level; returns whether all ranks differ.
    static boolean rankLevel(DiGraphElement element, int level, int[] order, int mode) {
        // At level 1, each child's value is its weight (mode 2) or its previous rank as (4 - rank)
        // * 256. Mode 1 adds stereo flag bits and mode 3 adds descriptor bits. Children are sorted
        // by value, and tied values share a rank. Deeper levels first rank every subtree, then
        // compare children element by element along paths. valueAt gives -k where a path ran out
        // at depth k. The comparison stops when every path is exhausted, and rankByValues folds
        // each round into the ranks until they differ.
        DiGraphElement[] children = element.getChildren();
        if (children == null) {
            return true;
        }
        if (level == 1) {
            int[] values = new int[children.length];
            for (int i = 0; i < children.length; i++) {
                if (mode != 2) {
                    values[i] = (4 - children[i].getRank()) * 256;
                }
                else {
                    values[i] = children[i].getWeight();
                }
                if (mode == 1) {
                    values[i] += children[i].getStereoFlags() & 0x1c0;
                }
                else if (mode == 3) {
                    values[i] += children[i].getStereoFlags() & DiGraphElement.DESCRIPTOR_MASK;
                }
            }
            if (order == null) {
                sortDescendingWith(values, children);
            }
            else {
                sortDescendingWithIndexes(values, children, order);
            }
            denseRanks(values);
            for (int i = 0; i < children.length; i++) {
                children[i].setRank(values[i]);
            }
            return allDistinct(values);
        }
        for (int i = 0; i < children.length; i++) {
            rankLevel(children[i], level - 1, null, mode);
        }
        boolean compare = true;
        int[] values = new int[children.length];
        int[][] paths = new int[values.length][];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new int[level - 1];
        }
        boolean ranked;
        do {
            for (int i = 0; i < children.length; i++) {
                values[i] = valueAt(children[i], paths[i], level - 1, mode);
            }
            if (allElementsEqual(-(level - 1), values)) {
                compare = false;
            }
            else if (allNegative(values)) {
                int deepest = maxNegative(values);
                for (int i = 0; i < paths.length; i++) {
                    if (values[i] == deepest) {
                        paths[i][-deepest]++;
                        for (int j = 0; j < -deepest; j++) {
                            paths[i][j] = 0;
                        }
                    }
                }
            }
            else {
                for (int i = 0; i < paths.length; i++) {
                    if (values[i] >= 0) {
                        paths[i][0]++;
                    }
                }
            }
            ranked = rankByValues(values, children, paths);
        } while (compare && !ranked);
        return ranked;
    }

    /**
     * Value of the element reached along path, computed as in rankLevel, or -level where the path
     * leaves the tree.
     */
    static int valueAt(DiGraphElement element, int[] path, int level, int mode) {
        DiGraphElement[] children = element.getChildren();
        if (children != null && path[level - 1] <= children.length - 1) {
            if (level == 1) {
                int value;
                if (mode != 2) {
                    value = (4 - children[path[level - 1]].getRank()) * 256;
                }
                else {
                    value = children[path[level - 1]].getWeight();
                }
                if (mode == 1) {
                    value += children[path[level - 1]].getStereoFlags() & 0x1c0;
                }
                else if (mode == 3) {
                    value += children[path[level - 1]].getStereoFlags() & DiGraphElement.DESCRIPTOR_MASK;
                }
                return value;
            }
            int value = valueAt(children[path[level - 1]], path, level - 1, mode);
            if (value < 0 && path[level - 1] > children.length - 1) {
                return -level;
            }
            return value;
        }
        return -level;
    }

    /**
     * Negative values count as 0. Each value is lifted by (max + 5) * (5 - previous rank), so
     * earlier ranks dominate and the new value only breaks ties. Example: values [3, 7] with both
     * ranks 1 give weight 12 and [51, 55], so the second element moves first with rank 1. Returns
     * false when all values were negative.
     */
    static boolean rankByValues(int[] values, DiGraphElement[] elements, int[][] paths) {
        if (allNegative(values)) {
            return false;
        }
        int base = 5;
        int weight = maxValue(values) + base;
        for (int i = 0; i < values.length; i++) {
            if (values[i] < 0) {
                values[i] = 0;
            }
            values[i] += weight * (base - elements[i].getRank());
        }
        sortDescendingWithPaths(values, elements, paths);
        denseRanks(values);
        for (int i = 0; i < values.length; i++) {
            elements[i].setRank(values[i]);
        }
        return allDistinct(values);
    }

    /**
     * Children are sorted by rank. Those with a unique rank are settled and their branches are
     * cut, releasing visited marks when given. Unless skipEqualSets is set, two children whose
     * atom sets at the level are equal and nonempty are cut as well.
     */
    static void removeRankedBranches(DiGraphElement element, int level, boolean skipEqualSets, BitSet visited, BitSet branchVisited) {
        DiGraphElement[] children = element.getChildren();
        if (children == null) {
            return;
        }
        int length = children.length;
        for (int i = 0; i < length; i++) {
            DiGraphElement child = children[i];
            int rank = child.getRank();
            boolean unique = true;
            int ties = 0;
            for (int j = i + 1; j < length && children[j].getRank() == rank; j++) {
                ties++;
                unique = false;
            }
            if (unique) {
                removeBranch(child, visited, branchVisited);
            }
            else {
                i += ties;
            }
        }
        if (!skipEqualSets) {
            BitSet[] sets = new BitSet[length];
            for (int i = 0; i < length; i++) {
                sets[i] = collectIndexesAtLevel(children[i], level);
            }
            for (int i = 0; i < length; i++) {
                BitSet set = sets[i];
                if (set != null && set.cardinality() > 0) {
                    for (int j = i + 1; j < length; j++) {
                        if (set.equals(sets[j])) {
                            removeBranch(children[i], null, null);
                            removeBranch(children[j], null, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the index of the element and its whole subtree to -1. When visited is given, it also
     * clears their visited and branchVisited marks.
     */
    static void removeBranch(DiGraphElement element, BitSet visited, BitSet branchVisited) {
        DiGraphElement[] children = element.getChildren();
        int count = children == null ? -1 : children.length;
        for (int i = 0; i < count; i++) {
            removeBranch(children[i], visited, branchVisited);
        }
        if (visited != null) {
            int index = element.getIndex();
            if (index >= 0) {
                visited.clear(index);
                branchVisited.clear(index);
            }
        }
        element.setIndex(-1);
    }

    /**
     * collectIndexes counts the element's children as level 1, hence level - 1.
     */
    static BitSet collectIndexesAtLevel(DiGraphElement element, int level) {
        BitSet set = new BitSet();
        collectIndexes(set, element, level - 1);
        return set;
    }

    static void collectIndexes(BitSet set, DiGraphElement element, int level) {
        DiGraphElement[] children = element.getChildren();
        if (children == null) {
            return;
        }
        int length = children.length;
        if (level == 1) {
            for (int i = 0; i < length; i++) {
                DiGraphElement child = children[i];
                int index;
                if (child != null && (index = child.getIndex()) >= 0) {
                    set.set(index);
                }
            }
        }
        else {
            for (int i = 0; i < length; i++) {
                DiGraphElement child = children[i];
                if (child != null) {
                    collectIndexes(set, child, level - 1);
                }
            }
        }
    }

    /**
     * Extra digraph children for multiple bonds that do not lead to excluded: +1 per double bond,
     * +2 per triple bond, and +1 once for all aromatic bonds together. Example: one double and two
     * aromatic bonds give 2.
     */
    static int countMultipleBondDuplicates(MolAtom atom, MolAtom excluded) {
        int count = 0;
        boolean firstAromatic = true;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if (atom.getLigand(i) != excluded) {
                int type = bond.getType();
                count += type > 0 && type < 4 ? type - 1 : 0;
                if (type == 4 && firstAromatic) {
                    count++;
                    firstAromatic = false;
                }
            }
        }
        return count;
    }

    // Replaces the values by dense ranks, the largest value getting rank 1.
    static void denseRanks(int[] values) {
        // Values are first raised by the length, so for non-negative input no value can equal a
        // rank already written; without this, [2, 1] would turn both entries into 2. Ties take the
        // position of their first occurrence, so [5, 5, 3] becomes [1, 1, 3].
        int length = values.length;
        int[] sorted = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] += length;
            sorted[i] = values[i];
        }
        ArrayTools.sortDescending(sorted);
        int previous = -1;
        for (int i = 0; i < sorted.length; i++) {
            int value = sorted[i];
            if (previous != value) {
                for (int j = 0; j < values.length; j++) {
                    if (values[j] == value) {
                        values[j] = i + 1;
                    }
                }
            }
            previous = value;
        }
    }

    /**
     * Insertion sort, largest first, moving each object with its value; equal values keep their
     * order.
     */
    static void sortDescendingWith(int[] values, Object[] objects) {
        int length = values.length;
        for (int i = 1; i < length; i++) {
            int value = values[i];
            Object object = objects[i];
            int j;
            for (j = i - 1; j >= 0 && values[j] < value; j--) {
                values[j + 1] = values[j];
                objects[j + 1] = objects[j];
            }
            values[j + 1] = value;
            objects[j + 1] = object;
        }
    }

    /**
     * Same sort, also moving indexes.
     */
    static void sortDescendingWithIndexes(int[] values, Object[] objects, int[] indexes) {
        int length = values.length;
        for (int i = 1; i < length; i++) {
            int value = values[i];
            Object object = objects[i];
            int index = indexes[i];
            int j;
            for (j = i - 1; j >= 0 && values[j] < value; j--) {
                values[j + 1] = values[j];
                objects[j + 1] = objects[j];
                indexes[j + 1] = indexes[j];
            }
            values[j + 1] = value;
            objects[j + 1] = object;
            indexes[j + 1] = index;
        }
    }

    /**
     * Same sort, also moving paths.
     */
    static void sortDescendingWithPaths(int[] values, Object[] objects, int[][] paths) {
        int length = values.length;
        for (int i = 1; i < length; i++) {
            int value = values[i];
            Object object = objects[i];
            int[] path = paths[i];
            int j;
            for (j = i - 1; j >= 0 && values[j] < value; j--) {
                values[j + 1] = values[j];
                objects[j + 1] = objects[j];
                paths[j + 1] = paths[j];
            }
            values[j + 1] = value;
            objects[j + 1] = object;
            paths[j + 1] = path;
        }
    }

    /**
     * null counts as not distinct, which is how missing ranks make computeFromRanks return 0.
     */
    static boolean allDistinct(int[] values) {
        if (values == null) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            for (int j = i + 1; j < values.length; j++) {
                if (value == values[j]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Largest negative value, the one closest to 0, or Integer.MIN_VALUE if there is none.
     */
    static int maxNegative(int[] values) {
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            if (value < 0 && value > max) {
                max = values[i];
            }
        }
        return max;
    }

    static int maxValue(int[] values) {
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > max) {
                max = values[i];
            }
        }
        return max;
    }

    static int minValue(int[] values) {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            if (values[i] < min) {
                min = values[i];
            }
        }
        return min;
    }

    static boolean allNegative(int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] >= 0) {
                return false;
            }
        }
        return true;
    }

    static boolean allElementsEqual(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != value) {
                return false;
            }
        }
        return true;
    }

    static boolean containsBond(MolBond[] bonds, MolBond bond) {
        for (int i = 0; i < bonds.length; i++) {
            if (bonds[i] == bond) {
                return true;
            }
        }
        return false;
    }

    static boolean contains(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when value occurs at least twice.
     */
    static boolean containsTwice(int[] values, int value) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value && ++count > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * False if any atom is a query atom or has one of the special atom numbers.
     */
    static boolean noQueryAtoms(int[] atoms, MoleculeGraph graph) {
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = graph.getAtom(atoms[i]);
            int atno = atom.getAtno();
            if (atom.isQuery() || atno == ATOM_LIST || atno == NOT_ATOM_LIST || atno == PSEUDO_ATOM_131 || atno == PSEUDO_ATOM_132 || atno == RGROUP_ATOM) {
                return false;
            }
        }
        return true;
    }

    // Index of the smallest value, -3 if a value equals the running minimum.
    static int pickIndex(int[] values) {
        // A tie is only detected against the running minimum. [2, 1, 1] gives -3, while [1, 2, 2]
        // gives 0 because the repeated 2 is never the minimum.
        int min = Integer.MAX_VALUE;
        int minIndex = -1;
        boolean tie = false;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == min) {
                tie = true;
            }
            else if (values[i] < min) {
                minIndex = i;
                min = values[i];
            }
        }
        return tie ? -3 : minIndex;
    }

    /**
     * Bit 0 is the most significant bit of word 0; negative bits are ignored.
     */
    static void setBit(int bit, int[] words) {
        if (bit >= 0) {
            words[bit / 32] |= 1 << 31 - bit % 32;
        }
    }

    static boolean getBit(int bit, int[] words) {
        return (words[bit / 32] & 1 << 31 - bit % 32) != 0;
    }

    /**
     * True for exactly two double bonds around the atom. bondIndexes[a][b] gives the bond between
     * a and b.
     */
    static boolean hasTwoDoubleBonds(int atomIndex, int[][] ctab, int[][] bondIndexes, MoleculeGraph graph) {
        int count = 0;
        for (int i = 0; i < ctab[atomIndex].length; i++) {
            int neighbor = ctab[atomIndex][i];
            if (graph.getBond(bondIndexes[atomIndex][neighbor]).getType() == 2) {
                count++;
            }
        }
        return count == 2;
    }

    /**
     * Indexes past the end are ignored.
     */
    static void swapEntries(int[] values, int first, int second) {
        int length = values.length;
        if (first <= length - 1 && second <= length - 1) {
            int value = values[first];
            values[first] = values[second];
            values[second] = value;
        }
    }

    /**
     * Works in place: [a, b, c, d] with position 1 becomes [a, c, d, b].
     */
    static void moveToEnd(int[] values, int position) {
        int length = values.length;
        int[] moved = new int[length];
        moved[length - 1] = values[position];
        System.arraycopy(values, 0, moved, 0, position);
        System.arraycopy(values, position + 1, moved, position, length - position - 1);
        System.arraycopy(moved, 0, values, 0, length);
    }

    /**
     * Returns a new array: [a, b, c, d] with position 2 gives [c, a, b, d].
     */
    static int[] moveToFront(int[] values, int position) {
        int length = values.length;
        int[] moved = new int[length];
        moved[0] = values[position];
        System.arraycopy(values, 0, moved, 1, position);
        System.arraycopy(values, position + 1, moved, position + 1, length - position - 1);
        return moved;
    }

    /**
     * Bond-array version of moveToFront.
     */
    static MolBond[] moveBondToFront(MolBond[] bonds, int position) {
        MolBond[] moved = new MolBond[bonds.length];
        moved[0] = bonds[position];
        System.arraycopy(bonds, 0, moved, 1, position);
        System.arraycopy(bonds, position + 1, moved, position + 1, bonds.length - position - 1);
        return moved;
    }

    /**
     * First index of the largest value above -1, or -1 when every value is -1 or lower.
     */
    static int largestIndex(int[] values) {
        int max = -1;
        int maxIndex = -1;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > max) {
                max = values[i];
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    // Makes the atom the first atom of the bond, keeping the wedge's meaning.
    static void orientBondFrom(MolAtom atom, MolBond bond, int bondIndex, boolean[] swapped) {
        // After a swap, up and down are exchanged, while either or no wedge stay as they are. The
        // swapped entry is toggled, so a second swap cancels the record.
        if (atom != bond.getAtom1()) {
            bond.swap();
            if (swapped != null) {
                swapped[bondIndex] = !swapped[bondIndex];
            }
            int stereo = bond.getFlags() & BOND_STEREO_MASK;
            if (stereo == BOND_UP_FLAG) {
                bond.setFlags(BOND_DOWN_FLAG, BOND_STEREO_MASK);
            }
            else if (stereo == BOND_DOWN_FLAG) {
                bond.setFlags(BOND_UP_FLAG, BOND_STEREO_MASK);
            }
        }
    }

    /**
     * Records whether the Molecule was contracted, turns contraction on if it was off, then calls
     * setGUIContracted(false, 16). Graphs that are not Molecules are left alone.
     */
    void expandGroups(MoleculeGraph graph) {
        if (graph instanceof Molecule) {
            this.guiContractedSaved = ((Molecule) graph).isGUIContracted();
            if (!this.guiContractedSaved) {
                ((Molecule) graph).setGUIContracted(true);
            }
            if (this.guiContractedSaved || ((Molecule) graph).isGUIContracted()) {
                ((Molecule) graph).setGUIContracted(false, 16);
            }
        }
    }

    /**
     * Re-contracts only when expandGroups found the graph contracted, then resets the record.
     */
    void restoreContraction(MoleculeGraph graph) {
        if (this.guiContractedSaved) {
            ((Molecule) graph).setGUIContracted(true);
            this.guiContractedSaved = false;
        }
    }

    /**
     * Counts the atom's wedges, only outgoing ones when outgoingOnly is set. An atom without four
     * neighbors and with more than one wedge gives null. If wedges exist, the first wedged bond to
     * a non-stereo neighbor is cleared and returned for re-wedging, or null if there is none. With
     * no wedge, a new bond is looked for.
     */
    static MolBond findWedgeBondStrict(MoleculeGraph graph, int atomIndex, int[][] ctab, int[] flags, boolean[] ringBonds, boolean[] branchAtoms, int[] ringSizes,
            int[] parities, boolean outgoingOnly, BitSet usedBonds) {
        MolAtom atom = graph.getAtom(atomIndex);
        int[] neighbors = ctab[atomIndex];
        int wedgeCount = 0;
        for (int i = 0; i < neighbors.length; i++) {
            MolBond bond = atom.getBond(i);
            if ((bond.getFlags() & BOND_STEREO_MASK) != 0 && (!outgoingOnly || bond.getAtom1() == atom)) {
                wedgeCount++;
            }
        }
        if (neighbors.length != 4 && wedgeCount > 1) {
            return null;
        }
        if (wedgeCount >= 1) {
            for (int i = 0; i < neighbors.length; i++) {
                int neighbor = neighbors[i];
                MolBond bond = atom.getBond(i);
                if ((flags[neighbor] & 1) == 0 && (bond.getFlags() & BOND_STEREO_MASK) != 0) {
                    bond.setFlags(0, BOND_STEREO_MASK);
                    return bond;
                }
            }
            return null;
        }
        return findWedgeBondLoose(graph, null, atom, atomIndex, ctab, flags, ringBonds, branchAtoms, ringSizes, parities, usedBonds);
    }

    /**
     * Prefers another wedged bond to a non-stereo neighbor, which is cleared and returned.
     * Otherwise it searches like findWedgeBondLoose, with the first bond excluded.
     */
    static MolBond findSecondWedgeBond(MoleculeGraph graph, MolBond excluded, int atomIndex, int[][] ctab, int[] flags, boolean[] ringBonds, boolean[] branchAtoms,
            int[] ringSizes, int[] parities, BitSet usedBonds) {
        MolAtom atom = graph.getAtom(atomIndex);
        int[] neighbors = ctab[atomIndex];
        for (int i = 0; i < neighbors.length; i++) {
            int neighbor = neighbors[i];
            MolBond bond = atom.getBond(i);
            if (bond != excluded && (flags[neighbor] & 1) == 0 && (bond.getFlags() & BOND_STEREO_MASK) != 0) {
                bond.setFlags(0, BOND_STEREO_MASK);
                return bond;
            }
        }
        return findWedgeBondLoose(graph, excluded, atom, atomIndex, ctab, flags, ringBonds, branchAtoms, ringSizes, parities, usedBonds);
    }

    /**
     * Preference order: a terminal ligand, then a non-ring single bond not yet used. For a first
     * wedge only, it then tries a bond to a branch atom, then a bond into the smallest ring, and
     * finally any unused single bond.
     */
    static MolBond findWedgeBondLoose(MoleculeGraph graph, MolBond excluded, MolAtom atom, int atomIndex, int[][] ctab, int[] flags, boolean[] ringBonds,
            boolean[] branchAtoms, int[] ringSizes, int[] parities, BitSet usedBonds) {
        MolBond terminalBond = findTerminalLigandBond(graph, excluded, atom, ctab[atomIndex], flags);
        if (terminalBond != null) {
            return terminalBond;
        }
        MolBond chainBond = findChainBond(graph, atom, atomIndex, ctab[atomIndex], flags, ringBonds, true, parities, usedBonds);
        if (chainBond != null) {
            return chainBond;
        }
        if (excluded != null) {
            return null;
        }
        MolBond branchBond = findBranchBond(graph, atom, ctab[atomIndex], flags, branchAtoms);
        if (branchBond != null) {
            return branchBond;
        }
        MolBond ringBond = findSmallRingBond(graph, atom, ctab[atomIndex], flags, ringSizes);
        if (ringBond != null) {
            return ringBond;
        }
        return findChainBond(graph, atom, atomIndex, ctab[atomIndex], flags, ringBonds, false, parities, usedBonds);
    }

    /**
     * Key per candidate: hydrogen or lone pair gets (1 << 16) + position. A terminal non-stereo
     * heavy ligand gets (atomic number << 16) + position, with carbon counted as 109. Anything
     * else gets HIGH_RANK_BASE + position. Example: a methyl at 0, hydrogen at 1 and terminal
     * oxygen at 2 give keys 7143424, 65537 and 524290, so the order is 1, 2, 0.
     */
    static int sortByTerminalLigand(MoleculeGraph graph, int[] candidates, int start, MolAtom atom, int[] neighbors, int[] flags) {
        int length = candidates.length;
        int count = 0;
        int[] keys = new int[length - start];
        for (int i = start; i < length; i++) {
            int position = candidates[i];
            MolAtom ligand = atom.getLigand(position);
            int type = atom.getBond(position).getType();
            int atno = ligand.getAtno();
            int neighbor = neighbors[position];
            if (type == 1) {
                if (atno != 1 && atno != LONE_PAIR) {
                    if ((flags[neighbor] & 1) == 0 && isTerminal(ligand)) {
                        keys[i - start] = ((atno == 6 ? 109 : atno) << 16) + position;
                        count++;
                    }
                    else {
                        keys[i - start] = position + HIGH_RANK_BASE;
                    }
                }
                else {
                    keys[i - start] = 65536 + position;
                    count++;
                }
            }
            else {
                keys[i - start] = position + HIGH_RANK_BASE;
            }
        }
        if (count > 0) {
            applySortedOrder(candidates, keys);
        }
        return start + count;
    }

    // Sorts the keys, strips them to the bond positions in ascending key order and writes them to the end of the candidates.
    static void applySortedOrder(int[] candidates, int[] keys) {
        // Reversing after the descending sort gives ascending key order. Keys are (priority << 16)
        // + position, so keeping the low 16 bits leaves the position; this needs fewer than 65536
        // bonds per atom. The keys cover the candidates from start to the end and are written back
        // over that range.
        ArrayTools.sortDescending(keys);
        int length = keys.length;
        for (int i = 0; i < length; i++) {
            keys[i] &= 0xffff;
        }
        for (int i = 0; i < length / 2; i++) {
            int key = keys[i];
            keys[i] = keys[length - 1 - i];
            keys[length - 1 - i] = key;
        }
        System.arraycopy(keys, 0, candidates, candidates.length - length, length);
    }

    /**
     * Any single bond to hydrogen or a lone pair is returned at once. Otherwise it returns the
     * terminal non-stereo heteroatom with the lowest atomic number, or else the last terminal
     * non-stereo carbon.
     */
    static MolBond findTerminalLigandBond(MoleculeGraph graph, MolBond excluded, MolAtom atom, int[] neighbors, int[] flags) {
        int minAtno = 99999;
        int heteroPosition = -1;
        int carbonPosition = -1;
        for (int i = 0; i < neighbors.length; i++) {
            MolAtom ligand = atom.getLigand(i);
            MolBond bond = atom.getBond(i);
            int type = bond.getType();
            int atno = ligand.getAtno();
            int neighbor = neighbors[i];
            if (bond != excluded && type == 1) {
                if (atno == 1 || atno == LONE_PAIR) {
                    return bond;
                }
                if (atno != 6) {
                    if ((flags[neighbor] & 1) == 0 && atno < minAtno && isTerminal(ligand)) {
                        minAtno = atno;
                        heteroPosition = i;
                    }
                }
                else if ((flags[neighbor] & 1) == 0 && isTerminal(ligand)) {
                    carbonPosition = i;
                }
            }
        }
        int position = heteroPosition != -1 ? heteroPosition : carbonPosition;
        return position != -1 ? atom.getBond(position) : null;
    }

    /**
     * Fewer than two non-hydrogen neighbors, with the center itself counted.
     */
    static boolean isTerminal(MolAtom atom) {
        int heavyCount = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getLigand(i).getAtno() != 1) {
                heavyCount++;
            }
        }
        return heavyCount < 2;
    }

    static boolean isSingleBonded(MolAtom atom) {
        return atom.getBondCount() == 1;
    }

    /**
     * Key is ((atomic number, carbon as 109) plus 109 for a stereo neighbor) << 16, plus position.
     * Non-stereo neighbors therefore sort first, and carbon after heteroatoms; a non-stereo oxygen
     * gets 8 and a stereo carbon 218. With outsideRingsOnly, only non-ring neighbors get keys.
     * With includeStereoAtoms false, stereo neighbors get none.
     */
    static int sortByAtno(MoleculeGraph graph, int[] candidates, int start, MolAtom atom, int[] neighbors, int[] flags, int[] ringCounts, boolean outsideRingsOnly,
            boolean includeStereoAtoms) {
        int length = candidates.length;
        int count = 0;
        int[] keys = new int[length - start];
        for (int i = start; i < length; i++) {
            int position = candidates[i];
            MolAtom ligand = atom.getLigand(position);
            int type = atom.getBond(position).getType();
            int atno = ligand.getAtno();
            int neighbor = neighbors[position];
            if (type == 1 && (includeStereoAtoms || (flags[neighbor] & 1) == 0) && (!outsideRingsOnly || outsideRingsOnly && ringCounts[neighbor] == 0)) {
                keys[i - start] = ((atno == 6 ? 109 : atno) + ((flags[neighbor] & 1) > 0 ? 109 : 0) << 16) + position;
                count++;
            }
            else {
                keys[i - start] = position + HIGH_RANK_BASE;
            }
        }
        if (count > 0) {
            applySortedOrder(candidates, keys);
        }
        return start + count;
    }

    /**
     * Sorts single bonds that are not yet used, and with avoidRingBonds also not ring bonds, into
     * slots. Slots 0 and 1 take non-stereo neighbors, and slots 2 and 3 neighbors whose parity is
     * 0 or 3. Slots 4 and 5 take other stereo neighbors when isOnlyFirstAtomInStereoCalculation
     * holds. Within a pair, the even slot takes a heteroatom with an atomic number lower than any
     * seen before. The first filled slot wins.
     */
    static MolBond findChainBond(MoleculeGraph graph, MolAtom atom, int atomIndex, int[] neighbors, int[] flags, boolean[] ringBonds, boolean avoidRingBonds, int[] parities,
            BitSet usedBonds) {
        int minAtno = 99999;
        int[] choices = {-1, -1, -1, -1, -1, -1};
        int slot = 0;
        boolean onlyFirstAtomInStereoCalculation = graph.isOnlyFirstAtomInStereoCalculation();
        for (int i = 0; i < neighbors.length; i++) {
            MolAtom ligand = atom.getLigand(i);
            MolBond bond = atom.getBond(i);
            int bondIndex = graph.indexOf(bond);
            int type = bond.getType();
            int atno = ligand.getAtno();
            int neighbor = neighbors[i];
            if (type == 1 && !usedBonds.get(bondIndex) && (!avoidRingBonds || avoidRingBonds && !ringBonds[bondIndex])) {
                if ((flags[neighbor] & 1) == 0) {
                    slot = 0;
                }
                else if (parities != null && (parities[neighbor] == 0 || parities[neighbor] == 3)) {
                    slot = 2;
                }
                else if (onlyFirstAtomInStereoCalculation) {
                    slot = 4;
                }
                if (atno != 6 && atno < minAtno) {
                    minAtno = atno;
                    choices[slot] = i;
                }
                else {
                    choices[slot + 1] = i;
                }
            }
        }
        int chosen = -1;
        for (int i = 0; i < 6 && chosen < 0; i++) {
            chosen = choices[i];
        }
        return chosen != -1 ? atom.getBond(chosen) : null;
    }

    /**
     * Keys non-stereo branch neighbors over single bonds by position alone, so they keep their
     * order.
     */
    static int sortByBranch(MoleculeGraph graph, int[] candidates, int start, MolAtom atom, int[] neighbors, int[] flags, boolean[] branchAtoms) {
        int length = candidates.length;
        int count = 0;
        int[] keys = new int[length - start];
        for (int i = start; i < length; i++) {
            int position = candidates[i];
            int neighbor = neighbors[position];
            if ((flags[neighbor] & 1) == 0 && branchAtoms[neighbor]) {
                if (atom.getBond(position).getType() == 1) {
                    keys[i - start] = 65536 + position;
                    count++;
                }
                else {
                    keys[i - start] = position + HIGH_RANK_BASE;
                }
            }
            else {
                keys[i - start] = position + HIGH_RANK_BASE;
            }
        }
        if (count > 0) {
            applySortedOrder(candidates, keys);
        }
        return start + count;
    }

    /**
     * First single bond to a non-stereo branch atom.
     */
    static MolBond findBranchBond(MoleculeGraph graph, MolAtom atom, int[] neighbors, int[] flags, boolean[] branchAtoms) {
        for (int i = 0; i < neighbors.length; i++) {
            int neighbor = neighbors[i];
            if ((flags[neighbor] & 1) == 0 && branchAtoms[neighbor]) {
                MolBond bond = atom.getBond(i);
                if (bond.getType() == 1) {
                    return bond;
                }
            }
        }
        return null;
    }

    /**
     * Key is ((ring size * 109 + atomic number, carbon as 109) << 16) + position, for non-stereo
     * ring neighbors over single bonds. Smaller rings therefore come first, and heteroatoms before
     * carbon in rings of equal size. Example: nitrogen in a 5-ring gets 552, and carbon in a
     * 6-ring gets 763.
     */
    static int sortByRingSize(MoleculeGraph graph, int[] candidates, int start, MolAtom atom, int[] neighbors, int[] flags, int[] ringSizes) {
        int length = candidates.length;
        int count = 0;
        int[] keys = new int[length - start];
        for (int i = start; i < length; i++) {
            int position = candidates[i];
            int neighbor = neighbors[position];
            if ((flags[neighbor] & 1) == 0) {
                MolAtom ligand = atom.getLigand(position);
                int type = atom.getBond(position).getType();
                int atno = ligand.getAtno();
                if (type == 1) {
                    if (ringSizes[neighbor] > 0) {
                        int atnoKey = atno == 6 ? 109 : atno;
                        keys[i - start] = (ringSizes[neighbor] * 109 + atnoKey << 16) + position;
                        count++;
                    }
                    else {
                        keys[i - start] = position + HIGH_RANK_BASE;
                    }
                }
                else {
                    keys[i - start] = position + HIGH_RANK_BASE;
                }
            }
            else {
                keys[i - start] = position + HIGH_RANK_BASE;
            }
        }
        if (count > 0) {
            applySortedOrder(candidates, keys);
        }
        return start + count;
    }

    /**
     * Among single bonds to non-stereo neighbors, prefers the smallest ringSizes entry and, within
     * it, a heteroatom with a low atomic number, falling back to a carbon.
     */
    static MolBond findSmallRingBond(MoleculeGraph graph, MolAtom atom, int[] neighbors, int[] flags, int[] ringSizes) {
        int minRingSize = 99999;
        int heteroPosition = -1;
        int carbonPosition = -1;
        int minAtno = 99999;
        for (int i = 0; i < neighbors.length; i++) {
            int neighbor = neighbors[i];
            if ((flags[neighbor] & 1) == 0) {
                int atno = atom.getLigand(i).getAtno();
                if (atom.getBond(i).getType() == 1) {
                    if (ringSizes[neighbor] < minRingSize) {
                        minRingSize = ringSizes[neighbor];
                        if (atno != 6) {
                            minAtno = atno;
                            heteroPosition = i;
                        }
                        else {
                            carbonPosition = i;
                        }
                    }
                    else if (ringSizes[neighbor] == minRingSize) {
                        if (atno != 6 && atno < minAtno) {
                            minAtno = atno;
                            heteroPosition = i;
                        }
                        else {
                            carbonPosition = i;
                        }
                    }
                }
            }
        }
        int position = heteroPosition != -1 ? heteroPosition : carbonPosition;
        return position != -1 ? atom.getBond(position) : null;
    }

    /**
     * Steps without a first forced step.
     */
    static boolean wedgeForParity(int atomIndex, MolBond bond, int parity, MoleculeGraph graph, boolean[] swapped) {
        return wedgeForParityFrom(atomIndex, bond, parity, graph, swapped, false);
    }

    /**
     * Clears the bond, and turns it to start at the atom when swapped is given. It optionally
     * steps once, then steps until the local parity equals the target, with 3 read as 0, or the
     * states run out. Returns whether it matched.
     */
    static boolean wedgeForParityFrom(int atomIndex, MolBond bond, int parity, MoleculeGraph graph, boolean[] swapped, boolean stepFirst) {
        MolAtom atom = graph.getAtom(atomIndex);
        int target = parity == 3 ? 0 : parity;
        bond.setFlags(0, BOND_STEREO_MASK);
        if (swapped != null) {
            orientBondFrom(atom, bond, graph.indexOf(bond), swapped);
        }
        boolean stepped = stepFirst ? bond.stepWedge() : true;
        int localParity = graph.getLocalParity(atomIndex);
        int current = localParity == 3 ? 0 : localParity;
        boolean mismatch;
        while ((mismatch = target != current) && stepped) {
            stepped = bond.stepWedge();
            int newParity = graph.getLocalParity(atomIndex);
            current = newParity == 3 ? 0 : newParity;
        }
        return !mismatch;
    }

    /**
     * First index of value, or -1 if it is absent.
     */
    static int indexOfValue(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    // Stores 65536 for hydrogen atoms, else the explicit hydrogen count in bits 8-15 and the implicit one in the low byte.
    static void fillHydrogenInfo(int[] info, MoleculeGraph graph) {
        // Non-hydrogen entries are ORed into, so they come out right only on a zeroed entry.
        // Example: one explicit and two implicit hydrogens give (1 << 8) | 2 = 258.
        int atomCount = graph.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = graph.getAtom(i);
            if (isPlainHydrogen(atom)) {
                info[i] = HYDROGEN_FLAG;
            }
            else {
                info[i] |= countExplicitHydrogens(atom) << EXPLICIT_H_SHIFT;
                info[i] |= atom.getImplicitHcount();
            }
        }
    }

    static int countExplicitHydrogens(MolAtom atom) {
        int bondCount = atom.getBondCount();
        int count = 0;
        for (int i = 0; i < bondCount; i++) {
            if (isPlainHydrogen(atom.getLigand(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Hydrogen with mass number 0.
     */
    static boolean isPlainHydrogen(MolAtom atom) {
        return atom.getAtno() == 1 && atom.getMassno() == 0;
    }

    /**
     * Nitrogen with four or more neighbors qualifies. With three neighbors it must be a ring atom,
     * and it qualifies at once in a 3-ring. Otherwise every bond must be a single ring bond, to a
     * neighbor that does not have three ring bonds and whose bondValues entry is at most 12.
     */
    static boolean isBridgeheadNitrogen(MolAtom atom, int atomIndex, BondTable table, int[][] ctab, int[] ringCounts, boolean[] ringBonds, int[] ringSizes, int[] bondValues) {
        int[] neighbors = ctab[atomIndex];
        int[] bondIndexesToAtom = table.getBondIndexesToAtom(atomIndex);
        int length = neighbors.length;
        if (atom.getAtno() == 7 && length >= 3) {
            if (length > 3) {
                return true;
            }
            if (ringCounts[atomIndex] == 0) {
                return false;
            }
            if (ringSizes[atomIndex] == 3) {
                return true;
            }
            for (int i = 0; i < length; i++) {
                int type = atom.getBond(i).getType();
                int neighbor = neighbors[i];
                if (!ringBonds[bondIndexesToAtom[neighbor]] || type != 1 || hasThreeRingBonds(neighbor, ctab[neighbor], table.getBondIndexesToAtom(neighbor), ringBonds)
                        || bondValues[bondIndexesToAtom[neighbor]] > 12) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True for exactly three neighbors, all over ring bonds.
     */
    static boolean hasThreeRingBonds(int atomIndex, int[] neighbors, int[] bondIndexes, boolean[] ringBonds) {
        int length = neighbors.length;
        if (length != 3) {
            return false;
        }
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (ringBonds[bondIndexes[neighbors[i]]]) {
                count++;
            }
        }
        return count > 2;
    }

    /**
     * Rejects triple and higher bonds. Double bonds are allowed only on nitrogen, phosphorus or
     * sulfur, at most two, and each only to a single-bonded or charged ligand.
     */
    static boolean isTetrahedralCandidate(MolAtom atom) {
        int atno = atom.getAtno();
        int lonePairCapable = atno != 16 && atno != 15 && atno != 7 ? 0 : 1;
        int bondCount = atom.getBondCount();
        int doubleBondCount = 0;
        for (int i = 0; i < bondCount; i++) {
            int type = atom.getBond(i).getType();
            if (type == 2) {
                doubleBondCount++;
                if (lonePairCapable == 0) {
                    return false;
                }
                MolAtom ligand = atom.getLigand(i);
                if (doubleBondCount > 2 || ligand.getBondCount() != 1 && ligand.getCharge() == 0) {
                    return false;
                }
            }
            else if (type > 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sulfur or phosphorus with no bond above double, and double bonds only to single-bonded
     * ligands. The implicit fourth position of such an atom ranks as a lone pair.
     */
    static boolean isLonePairCenter(MolAtom atom) {
        int atno = atom.getAtno();
        if (atno != 16 && atno != 15) {
            return false;
        }
        int bondCount = atom.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            int type = atom.getBond(i).getType();
            if (type == 2) {
                if (atom.getLigand(i).getBondCount() != 1) {
                    return false;
                }
            }
            else if (type > 2) {
                return false;
            }
        }
        return true;
    }

    static boolean allEqualTo(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != value) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the first count values; a count of 0 or 1 gives true.
     */
    static boolean firstNEqual(int[] values, int count) {
        int first = values[0];
        for (int i = 1; i < count; i++) {
            if (first != values[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only sets the tetrahedral type bit and never clears it. Ignored when flags is null or has a
     * different length.
     */
    static void markParityAtoms(int[] flags, int[] parities) {
        if (flags != null && flags.length == parities.length) {
            for (int i = parities.length - 1; i >= 0; i--) {
                if (parities[i] != 0) {
                    flags[i] |= 1;
                }
            }
        }
    }

    /**
     * Wedge bits of every bond, for restoreBondStereo.
     */
    static int[] saveBondStereo(MoleculeGraph graph) {
        int[] stereo = new int[graph.getBondCount()];
        int bondCount = graph.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            stereo[i] = graph.getBond(i).getFlags() & BOND_STEREO_MASK;
        }
        return stereo;
    }

    /**
     * Swaps back every bond marked in swapped, then restores its wedge bits. swapped must have one
     * entry per bond.
     */
    static void restoreBondStereo(MoleculeGraph graph, int[] stereo, boolean[] swapped) {
        int length = stereo.length;
        for (int i = 0; i < length; i++) {
            MolBond bond = graph.getBond(i);
            if (swapped[i]) {
                bond.swap();
            }
            bond.setFlags(stereo[i], BOND_STEREO_MASK);
        }
    }

    /**
     * Walks the rings of getCSSR. Every ring atom counts one more ring, and its ring bond to the
     * next ring atom, cyclically, is marked. Its size is recorded only from the first ring seen,
     * and the ring's atom set is added to rings. ringBonds, ringSizes and rings may be null.
     * Returns the number of rings.
     */
    static int collectRingSetsOf(MoleculeGraph graph, int[] ringCounts, boolean[] ringBonds, int[] ringSizes, ArrayList rings) {
        BondTable table = null;
        if (ringBonds != null) {
            table = graph.getBondTable();
        }
        int[][] cssr = graph.getCSSR();
        int length = cssr.length;
        for (int i = 0; i < length; i++) {
            BitSet ringAtoms = new BitSet(8);
            int[] ring = cssr[i];
            int ringSize = ring.length;
            for (int j = 0; j < ringSize; j++) {
                int atomIndex = ring[j];
                ringAtoms.set(atomIndex);
                if (ringBonds != null) {
                    ringBonds[table.getBondIndex(atomIndex, ring[(j + 1) % ringSize])] = true;
                }
                if (ringSizes != null && ringCounts[atomIndex] == 0) {
                    ringSizes[atomIndex] = ringSize;
                }
                if (rings != null) {
                    rings.add(ringAtoms);
                }
                ringCounts[atomIndex]++;
            }
        }
        return length;
    }

    /**
     * Returns the array length when no value is negative.
     */
    static int firstNegativeIndex(int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] < 0) {
                return i;
            }
        }
        return values.length;
    }

    /**
     * True for an up or down wedge starting at this atom; either wedges do not count.
     */
    static boolean isOutgoingWedge(MolBond bond, MolAtom atom) {
        if (bond.getAtom1() != atom) {
            return false;
        }
        int stereo = bond.getFlags() & BOND_STEREO_MASK;
        if (stereo == BOND_UP_FLAG) {
            return true;
        }
        if (stereo == BOND_DOWN_FLAG) {
            return true;
        }
        return false;
    }

    /**
     * Works on 2D graphs only. Carbons flagged chiral, with no wedges and four neighbors, are
     * tested for a cross where one ligand pair has y values within 0.077 and the other has x
     * values within 0.077. The first bond of the near-horizontal pair is turned to start at the
     * carbon and marked up on the work graph. Returns whether any bond was marked.
     */
    public static boolean convertFischerProjection(MoleculeGraph graph) {
        if (graph.getDim() != 2) {
            return false;
        }
        boolean changed = false;
        Parity parity = new Parity();
        parity.prepareGraph(graph);
        MoleculeGraph work = parity.workGraph;
        int[] flags = parity.parityFlags;
        int[][] ctab = parity.ctab;
        int atomCount = work.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = work.getAtom(i);
            int[] neighbors = ctab[i];
            // Only chiral carbons with four neighbors and no wedge yet are tested.
            if (atom.getAtno() == 6 && (flags[i] & CHIRAL_CENTER_FLAG) > 0 && (flags[i] & HAS_WEDGE_FLAG) == 0 && neighbors.length == 4) {
                MolAtom ligand0 = atom.getLigand(0);
                MolAtom ligand1 = atom.getLigand(1);
                MolAtom ligand2 = atom.getLigand(2);
                MolAtom ligand3 = atom.getLigand(3);
                double x0 = ligand0.getX();
                double y0 = ligand0.getY();
                double x1 = ligand1.getX();
                double y1 = ligand1.getY();
                double x2 = ligand2.getX();
                double y2 = ligand2.getY();
                double x3 = ligand3.getX();
                double y3 = ligand3.getY();
                MolBond bond = null;
                // a horizontal and a vertical ligand pair form a Fischer cross
                if (Math.abs(y0 - y1) < 0.077 && Math.abs(x2 - x3) < 0.077) {
                    bond = atom.getBond(0);
                }
                else if (Math.abs(y0 - y2) < 0.077 && Math.abs(x1 - x3) < 0.077) {
                    bond = atom.getBond(0);
                }
                else if (Math.abs(y0 - y3) < 0.077 && Math.abs(x1 - x2) < 0.077) {
                    bond = atom.getBond(0);
                }
                else if (Math.abs(y1 - y2) < 0.077 && Math.abs(x0 - x3) < 0.077) {
                    bond = atom.getBond(1);
                }
                else if (Math.abs(y1 - y3) < 0.077 && Math.abs(x0 - x2) < 0.077) {
                    bond = atom.getBond(1);
                }
                else if (Math.abs(y2 - y3) < 0.077 && Math.abs(x0 - x1) < 0.077) {
                    bond = atom.getBond(2);
                }
                if (bond != null) {
                    if (atom != bond.getAtom1()) {
                        bond.swap();
                    }
                    bond.setFlags(BOND_UP_FLAG, BOND_STEREO_MASK);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * True for an up or down wedge starting at this atom.
     */
    static boolean hasOutgoingWedge(MolAtom atom) {
        int bondCount = atom.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            MolBond bond = atom.getBond(i);
            int stereo = bond.getFlags() & BOND_STEREO_MASK;
            if ((stereo == BOND_UP_FLAG || stereo == BOND_DOWN_FLAG) && bond.getAtom1() == atom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug helpers from here on build strings or print to standard error; this one lists the
     * indexes of true entries, separated by spaces.
     */
    static String trueIndexesToString(boolean[] values) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (values[i]) {
                buffer.append(i + " ");
            }
        }
        return buffer.toString();
    }

    static String arrayToString(int[] values) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            buffer.append(values[i] + " ");
        }
        return buffer.toString();
    }

    static String longsToString(long[] values) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            buffer.append(values[i] + " ");
        }
        return buffer.toString();
    }

    static void printArray(int[] values) {
        for (int i = 0; i < values.length; i++) {
            System.err.print(i + "-" + values[i] + " ");
        }
        System.err.println();
    }

    /**
     * Prints index+1, rank and weight for each element, indented by depth, down to maxDepth.
     */
    static void printDiGraph(DiGraphElement element, int indent, int maxDepth) {
        for (int i = 0; i < indent; i++) {
            System.err.print(" ");
        }
        System.err.print(element.getIndex() + 1 + " : " + element.getRank() + " " + element.getWeight() + " \n");
        if (element.getChildren() != null && element.getChildren().length != 0) {
            if (indent < maxDepth) {
                for (int i = 0; i < element.getChildren().length; i++) {
                    printDiGraph(element.getChild(i), indent + 1, maxDepth);
                }
            }
        }
    }

    static void printElements(DiGraphElement[] elements) {
        for (int i = 0; i < elements.length; i++) {
            System.err.println("  idx " + (elements[i].getIndex() + 1) + ":" + elements[i].getRank());
        }
        System.err.println();
    }

    static void printIndexes(DiGraphElement[] elements) {
        for (int i = 0; i < elements.length; i++) {
            System.err.print(elements[i].getIndex() + 1 + " ");
        }
        System.err.println();
    }

    /**
     * Writes the digraph as a molecule in mrv format to the file, with the root as a carbon
     * labelled by its index+1.
     */
    static void saveDiGraph(DiGraphElement element, String fileName) {
        Molecule molecule = new Molecule();
        MolAtom atom = new MolAtom(6);
        atom.setAliasstr(element.getIndex() + 1 + "");
        molecule.add(atom);
        addDiGraphAtoms(element, molecule, atom);
        try {
            FileOutputStream stream = new FileOutputStream(fileName);
            MolExporter exporter = new MolExporter(stream, "mrv");
            exporter.write(molecule);
            exporter.close();
        }
        catch (Exception e) {
        }
        System.err.println("DiGraph saved in " + fileName);
    }

    /**
     * Each child becomes a pseudo atom labelled with its index+1, or p for placeholders, and its
     * weight divided by 100, and is bonded to its parent atom.
     */
    static void addDiGraphAtoms(DiGraphElement element, MoleculeGraph graph, MolAtom parentAtom) {
        DiGraphElement[] children = element.getChildren();
        int count = children == null ? 0 : children.length;
        for (int i = 0; i < count; i++) {
            DiGraphElement child = children[i];
            if (child != null) {
                MolAtom childAtom = new MolAtom(PSEUDO_ATOM_131);
                int index = child.getIndex();
                String label = index >= 0 ? "" + (index + 1) : "p";
                int weight = child.getWeight() / 100;
                childAtom.setAliasstr(label + " " + weight);
                graph.add(childAtom);
                graph.add(new MolBond(childAtom, parentAtom));
                addDiGraphAtoms(child, graph, childAtom);
            }
        }
    }

    /**
     * Describes two found bits: bit 1 for level and bit 2 for otherLevel.
     */
    static String levelInfo(int level, int otherLevel, int found) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("has element at level " + level + " " + ((found & 1) > 0) + "    at level " + otherLevel + " " + ((found & 2) > 0));
        return buffer.toString();
    }

    /**
     * Lists each atom's set bits by name, one line per atom.
     */
    static void printFlags(int[] flags) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < flags.length; i++) {
            int atomFlags = flags[i];
            buffer.append(i + " " + ((atomFlags & 1) > 0 ? "PARITY_TETRAHEDRAL " : "") + ((atomFlags & 2) > 0 ? "PARITY_ALLENE " : "")
                    + ((atomFlags & ASYMMETRIC_FLAG) > 0 ? "ASYMMETRIC " : "") + ((atomFlags & CHIRAL_CENTER_FLAG) > 0 ? "CHIRALCENTER " : "")
                    + ((atomFlags & HAS_WEDGE_FLAG) > 0 ? "HASWEDGE " : "") + ((atomFlags & RING_ATOM_FLAG) > 0 ? "RINGATOM " : "")
                    + ((atomFlags & TWO_EQUAL_IN_RING_FLAG) > 0 ? "TWOEQGRINVINRING " : "") + "\n");
        }
        System.err.println(buffer.toString());
    }
}
