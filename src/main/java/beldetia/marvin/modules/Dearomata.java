/*
 * Converts aromatic bond types in a molecule graph into alternating single and double bonds.
 * kekulize first gives each atom a state from its aromatic-bond count, element, charge, radicals
 * and hydrogens. It then starts a walk at each aromatic bond not yet visited.
 * assignAlternatingBonds recurses along neighbouring aromatic bonds, and when a choice leads to a
 * conflict it rolls back through saveBondTypes and restoreBondTypes. Bond types are written by
 * replacing the low three bits of the bond flags, and the shared done array lets the outer loop
 * skip bonds a walk has already visited. callback instead passes the whole job to a separately
 * loaded module.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

public class Dearomata implements CallbackIface {

    private static final int DOUBLE_BOND =    2;
    private static final int STATE_TRIPLE =   3;
    /**
     * Value 4 is both the aromatic bond type and an atom state meaning that every ring bond of the
     * atom must become single.
     */
    private static final int AROMATIC_BOND =  4;
    /**
     * State 5 marks a ring atom that already carries a double bond not typed aromatic, so its ring
     * bonds must be single; STATE_LOCKED shares the value.
     */
    private static final int STATE_FIXED =    5;
    private static final int STATE_LOCKED =   5;

    private static final int ATOM_CARBON =    6;
    private static final int ATOM_NITROGEN =  7;
    private static final int ATOM_OXYGEN =    8;
    private static final int ATOM_PHOSPHORUS =15;
    private static final int ATOM_SULFUR =    16;
    private static final int ATOM_SELENIUM =  34;
    private static final int ATOM_TELLURIUM = 52;

    private static final int SINGLE_BOND =    1;
    private static final int STATE_DOUBLE =   2;

    static final boolean ENABLED = true;

    /**
     * The parameter must be a MoleculeGraph and the module's result a Boolean, otherwise the casts
     * throw ClassCastException; functionName is passed on unchanged.
     */
    public Object callback(String functionName, Object parameter) {
        // dearomatizing is delegated to the extended module
        return (Boolean) ((CallbackIface)MarvinModule.load("DearomatizePlus", null)).
            callback(functionName, (MoleculeGraph)parameter);
    }

    // Replaces aromatic bonds by alternating single and double bonds where possible.
    static void kekulize(MoleculeGraph mol) {
        // Both arrays stay null when no bond is aromatic, and a null done array skips all later
        // work.
        boolean[] isAromatic = null;
        boolean[] done = null;
        // The done == null test ends the scan at the first aromatic bond, because both arrays are
        // then filled for every bond at once.
        for (int i = 0; i<mol.getBondCount() && done == null; ++i)
            if (mol.getBond(i).getType() == AROMATIC_BOND) {
                isAromatic = new boolean[mol.getBondCount()];
                for (int ii = 0; ii< mol.getBondCount(); ++ii) {
                    // isAromatic keeps each bond's original aromatic flag, so later steps still
                    // recognise ring bonds after they have been rewritten to single or double.
                    isAromatic[ii] = mol.getBond(ii).getType() == AROMATIC_BOND;
                }
                done = new boolean[mol.getBondCount()];
                for (int ii = 0; ii< mol.getBondCount(); ++ii) {
                    done[ii] = false;
                }
            }
        
        if (done != null) {
            // One state per atom, indexed like the molecule's atoms: 0 for atoms matching none of
            // the cases below, 2 or 3 by aromatic-bond count, 4 for atoms whose ring bonds all
            // stay single, 5 for atoms with a fixed double bond.
            int[] atomState = new int[mol.getAtomCount()];
            for (int i = 0; i<mol.getAtomCount(); ++i) {
                final MolAtom atom = mol.getAtom(i);
                int aroBonds = 0;
                int dbl = 0;
                int atno = atom.getAtno();
                int chg = atom.getCharge();
                int rc = atom.getRadicalCount();
                // Starts from the implicit H count; single bonds are added below, so implH ends
                // up as a count of non-aromatic single neighbours plus hydrogens.
                int implH = atom.getImplicitHcount();
                
                for (int j = 0; j<atom.getBondCount(); ++j) {
                    int type = atom.getBond(j).getType();
                    if (type == AROMATIC_BOND) {
                        ++aroBonds;
                    } else if (type == SINGLE_BOND) {
                        ++implH;
                    } else if (type == DOUBLE_BOND) {
                        ++dbl;
                    }
                }
                // A nonzero attach value adds one more substituent to the count, or two when the
                // value is 3.
                if (atom.getAttach() != 0) {
                    implH += atom.getAttach() == 3 ? 2 : 1;
                }
                
                // For example, an N with two aromatic bonds, no H and charge 0 gives implH + rc -
                // chg = 0, so it misses the lone-pair case below and keeps state 2.
                int st = 0;
                if (aroBonds == 2) {
                    st = STATE_DOUBLE;
                } else if (aroBonds == 3) {
                    st = STATE_TRIPLE;
                }
                
                // A neutral, non-radical N or P with three aromatic bonds gets state 4, so all
                // three of its ring bonds become single.
                if (aroBonds == 3 && (atno == ATOM_NITROGEN || atno == ATOM_PHOSPHORUS) && rc == 0 && chg == 0) {
                    st = AROMATIC_BOND;
                } else if (aroBonds == 2 &&
                    ((atno == ATOM_NITROGEN || atno == ATOM_PHOSPHORUS) && implH + rc - chg == 1 ||
                     atno == 5 && implH + rc + chg == 1 ||
                     atno == ATOM_CARBON && chg * chg == 1 && implH == 1 ||
                     (atno == ATOM_OXYGEN || atno == ATOM_SULFUR || atno == ATOM_SELENIUM || atno == ATOM_TELLURIUM) && implH == 0 && rc == 0 && chg == 0)) {
                    // Atoms that give a lone pair or an empty orbital instead of a double bond,
                    // e.g. pyrrole-type NH (implH 1, charge 0), furan O, a charged carbon with
                    // one H, or boron.
                    st = AROMATIC_BOND;
                } else if (aroBonds == 2 && (atno == ATOM_CARBON || atno == ATOM_NITROGEN && chg == 1) && dbl == 1) {
                    // Only a double bond ends the loop early.
                    for (int j = 0; j<atom.getBondCount() && st != STATE_FIXED; ++j) {
                        final int type = atom.getBond(j).getType();
                        if (type == DOUBLE_BOND) {
                            // A carbon or N+ with two aromatic bonds that already has one
                            // non-aromatic double bond gets state 5.
                            st = STATE_FIXED;
                        }
                    }
                }
                
                atomState[i] = st;
            }
            
            // Each aromatic bond still typed aromatic and not yet visited seeds a walk; bonds set
            // by an earlier walk fail one of the two tests below.
            for (int i = 0; i<mol.getBondCount(); ++i) {
                final MolBond bond = mol.getBond(i);
                if (bond.getType() != AROMATIC_BOND) {
                    continue;
                }
                if (done[mol.indexOf(bond)]) {
                    continue;
                }
                // If either end is in state 4 or 5 the bond cannot be double, so only a single
                // bond is tried.
                if (atomState[mol.indexOf(bond.getAtom1())] == AROMATIC_BOND || atomState[mol.indexOf(bond.getAtom2())] == AROMATIC_BOND || atomState[mol.indexOf(bond.getAtom1())] == STATE_FIXED || atomState[mol.indexOf(bond.getAtom2())] == STATE_FIXED) {
                    Dearomata.applyBondType(bond, SINGLE_BOND);
                    // The walk starts at atom1 and continues through atom2's other aromatic bonds.
                    if (!Dearomata.assignAlternatingBonds(mol, isAromatic, atomState, done, bond.getAtom1(), bond)) {
                        // A rejected walk leaves the bond aromatic.
                        Dearomata.applyBondType(bond, AROMATIC_BOND);
                    }
                } else {
                    // Otherwise a double bond is tried first and, if the walk rejects it, a single
                    // bond.
                    Dearomata.applyBondType(bond, DOUBLE_BOND);
                    if (!Dearomata.assignAlternatingBonds(mol, isAromatic, atomState, done, bond.getAtom1(), bond)) {
                        Dearomata.applyBondType(bond, SINGLE_BOND);
                    }
                    if (!Dearomata.assignAlternatingBonds(mol, isAromatic, atomState, done, bond.getAtom1(), bond)) {
                        Dearomata.applyBondType(bond, AROMATIC_BOND);
                    }
                }
            }
        }
    }
    




/**
 * Returns true as soon as a second double bond is found, without counting the rest.
 */
private static boolean hasMultipleDoubleBonds(MolAtom atom) {
        int cnt = 0;
        for (int i = 0; i<atom.getBondCount(); ++i)
            if (atom.getBond(i).getType() == DOUBLE_BOND)
                if (++cnt > 1) return true;
        return false;
    }


// Walks along the aromatic chain from the given bond and assigns alternating bond types;
// restores the saved bond types on failure.
private static boolean assignAlternatingBonds(MoleculeGraph mol, boolean isBondAromatic[], int atomState[], boolean done[], MolAtom atom, MolBond bond) {
        // An atom that already has two double bonds cannot start a valid alternation.
        if (hasMultipleDoubleBonds(atom)) {
            return false;
        }
        // The bond is marked visited before the checks that follow, so kekulize's outer loop skips
        // it even when the walk is rejected.
        done[mol.indexOf(bond)] = true;
        
        final MolAtom atom1 = bond.getAtom1();
        final MolAtom atom2 = bond.getAtom2();
        // The walk always moves away from atom, so otherAtom is the far end of the bond just set.
        final MolAtom otherAtom = atom == atom1? atom2 : atom1;
        final int st = atomState[mol.indexOf(otherAtom)];
        
        if (bond.getType() == DOUBLE_BOND) {
            // An atom in state 4 or 5 takes no ring double bond.
            if (st == AROMATIC_BOND || st == STATE_FIXED) {
                return false;
            }
        }
        
        final MolBond[] sbond = new MolBond[2];
        final MolAtom[] satom = new MolAtom[2];
        MolBond dbond = null;
        int aroCount = 0;
        int chainFrozenBonds = 0;
        // Up to two other aromatic bonds of otherAtom become the next steps, and every remaining
        // bond is checked against the bond just set.
        for (int i = 0; i<otherAtom.getBondCount(); ++i) {
            final MolBond bond1 = otherAtom.getBond(i);
            final MolAtom atom1a = otherAtom.getLigand(i);
            if (atom1a == atom) {
                continue;
            }
            if (bond1.getType() == AROMATIC_BOND && aroCount < 2) {
                sbond[aroCount] = bond1;
                satom[aroCount] = atom1a;
                ++aroCount;
            } else {
                // Two double bonds on otherAtom, both from originally aromatic bonds, would break
                // the alternation.
                if (bond.getType() == DOUBLE_BOND && bond1.getType() == DOUBLE_BOND && isBondAromatic[mol.indexOf(bond1)]) {
                    return false;
                }
                // chainFrozenBonds counts the ring bonds of otherAtom that have already been fixed
                // as single.
                if (bond1.getType() == SINGLE_BOND && isBondAromatic[mol.indexOf(bond1)]) {
                    ++chainFrozenBonds;
                }
            }
        }
        
        // With the current bond single, a state 2 atom still needs its double bond, so one ring
        // bond that is already single leaves no room; a state 3 atom fails only when two are
        // already single.
        if (bond.getType() == SINGLE_BOND && (atomState[mol.indexOf(otherAtom)] == STATE_DOUBLE && chainFrozenBonds > 0 || atomState[mol.indexOf(otherAtom)] == STATE_TRIPLE && chainFrozenBonds > 1)) {
            return false;
        }
        
        // If no aromatic bonds remain beyond otherAtom, this branch of the chain is complete.
        if (aroCount == 0) {
            return true;
        }
        
        // A full snapshot lets each failed recursion undo every bond it changed, including changes
        // made in deeper calls.
        final int[] bondTypeBak = new int[mol.getBondCount()];
        Dearomata.saveBondTypes(mol, bondTypeBak);
        
        // nextState looks only at the first continuation atom.
        final int nextState = atomState[mol.indexOf(satom[0])];
        switch (atomState[mol.indexOf(otherAtom)]) {
        // Atoms in state 0 cannot continue a chain.
        default:
            return false;
        case STATE_TRIPLE:
            // A state 3 atom entered by a double bond needs all of its other ring bonds to be
            // single.
            if (bond.getType() == DOUBLE_BOND) {
                boolean ok = true;
                for (int i = 0; i<aroCount && ok; ++i) {
                    // A recursion around a ring may already have set this bond, so it is skipped.
                    if (sbond[i].getType() != AROMATIC_BOND) {
                        continue;
                    }
                    Dearomata.applyBondType(sbond[i], SINGLE_BOND);
                    ok = Dearomata.assignAlternatingBonds(mol, isBondAromatic, atomState, done, otherAtom, sbond[i]);
                    if (!ok) {
                        Dearomata.restoreBondTypes(mol, bondTypeBak);
                    }
                }
                return ok;
            }
            // With one aromatic bond left, the third ring bond of otherAtom has already been
            // assigned, and its type decides this one.
            if (aroCount == 1) {
                int otherBondType = -1;
                for (int i = 0; i<otherAtom.getBondCount(); ++i) {
                    final MolBond bi = otherAtom.getBond(i);
                    if (isBondAromatic[mol.indexOf(bi)] && bi != bond && bi != sbond[0]) {
                        otherBondType = bi.getType();
                    }
                }
                // If the current bond and the third bond are both single, this bond must carry the
                // double bond, unless the next atom cannot take one.
                if (otherBondType == SINGLE_BOND) {
                    if (nextState == AROMATIC_BOND || nextState == STATE_FIXED) {
                        return false;
                    }
                    Dearomata.applyBondType(sbond[0], DOUBLE_BOND);
                } else {
                    Dearomata.applyBondType(sbond[0], SINGLE_BOND);
                }
                final boolean ok = Dearomata.assignAlternatingBonds(mol, isBondAromatic, atomState, done, otherAtom, sbond[0]);
                if (!ok) {
                    Dearomata.restoreBondTypes(mol, bondTypeBak);
                }
                return ok;
            }
            // With two bonds left, (off + i) % 2 gives double then single for off 0, and single
            // then double for off 1; the second pattern is tried only if the first fails.
            boolean ok = false;
            final int[] checkBondTypes = new int[]{DOUBLE_BOND, SINGLE_BOND};
            for (int off = 0; off<2 && !ok; ++off) {
                ok = true;
                for (int i = 0; i<aroCount && ok; ++i) {
                    if (sbond[i].getType() != AROMATIC_BOND) {
                        continue;
                    }
                    Dearomata.applyBondType(sbond[i], checkBondTypes[(off + i) % 2]);
                    ok = Dearomata.assignAlternatingBonds(mol, isBondAromatic, atomState, done, otherAtom, sbond[i]);
                    if (!ok) {
                        Dearomata.restoreBondTypes(mol, bondTypeBak);
                    }
                }
            }
            return ok;
        // An atom in state 4 or 5 passes the chain on with a single bond.
        case STATE_FIXED:
        case AROMATIC_BOND:
            Dearomata.applyBondType(sbond[0], SINGLE_BOND);
            final boolean okFixed = Dearomata.assignAlternatingBonds(mol, isBondAromatic, atomState, done, otherAtom, sbond[0]);
            if (!okFixed) {
                Dearomata.restoreBondTypes(mol, bondTypeBak);
            }
            return okFixed;
        case STATE_DOUBLE:
            // If the next atom cannot take a double bond, this atom's double bond must be the
            // current one, so a single current bond is rejected.
            if (nextState == AROMATIC_BOND || nextState == STATE_FIXED) {
                if (bond.getType() == SINGLE_BOND) {
                    return false;
                }
                Dearomata.applyBondType(sbond[0], SINGLE_BOND);
            } else {
                // Otherwise the next bond takes the opposite type, e.g. single in gives double
                // out.
                Dearomata.applyBondType(sbond[0], bond.getType() == SINGLE_BOND? DOUBLE_BOND : SINGLE_BOND);
            }
            final boolean ok2 = Dearomata.assignAlternatingBonds(mol, isBondAromatic, atomState, done, otherAtom, sbond[0]);
            if (!ok2) {
                Dearomata.restoreBondTypes(mol, bondTypeBak);
            }
            return ok2;
        }
    }
    




/**
 * Replaces the low three flag bits with the type and keeps the others; & binds tighter than |, so
 * e.g. flags 0x14 with type 1 give 0x11.
 */
private static void applyBondType(MolBond bond, int type) {
        bond.setFlags(bond.getFlags() & ~7 | type & 7);
    }
    




/**
 * The array must hold at least getBondCount entries; entry i is the type of bond i.
 */
private static void saveBondTypes(MoleculeGraph mol, int bondTypes[]) {
        for (int i = 0; i<mol.getBondCount(); ++i) {
            bondTypes[i] = mol.getBond(i).getType();
        }
    }
    




/**
 * Writes back through applyBondType, so only the low three flag bits of each bond change.
 */
private static void restoreBondTypes(MoleculeGraph mol, int bondTypes[]) {
        for (int i = 0; i<mol.getBondCount(); ++i) {
            Dearomata.applyBondType(mol.getBond(i), bondTypes[i]);
        }
    }
}
