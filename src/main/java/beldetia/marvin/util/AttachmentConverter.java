package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The attachment points of a structure in the forms molfiles write them. An atom's attachment
 * flags (1 first point, 2 second, 3 both) are taken here unless the atom is in a superatom or
 * multiple S-group, whose points the S-group itself carries. The atoms of every part are covered:
 * a root and its R-group members, the components of a reaction.
 */
public class AttachmentConverter {
    private final ArrayList<MolAtom> atoms = new ArrayList<>();

    public AttachmentConverter(Molecule mol) {
        collect(mol);
    }

    private void collect(Molecule mol) {
        // Container molecules add no atoms of their own; only the atoms of their parts are
        // collected.
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            collect(rg.getRoot());
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    collect(rg.getRgroupMember(i, j));
                }
            }
        } else if (mol instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) mol;
            for (int i = 0; i < rxn.getReactantCount(); i++) {
                collect(rxn.getReactant(i));
            }
            for (int i = 0; i < rxn.getProductCount(); i++) {
                collect(rxn.getProduct(i));
            }
            // Atoms are listed in the order reactants, products, then agents.
            for (int i = 0; i < rxn.getAgentCount(); i++) {
                collect(rxn.getAgent(i));
            }
        } else {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                // An attach value of 0 means the atom has no attachment point.
                if (a.getAttach() != 0 && !inGroupWithPoints(mol, a)) {
                    atoms.add(a);
                }
            }
        }
    }

    private static boolean inGroupWithPoints(Molecule mol, MolAtom a) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            // Types 0 and 1 are superatom and multiple, as in SGROUP_TYPENAMES.
            if ((sg.getType() == 0 || sg.getType() == 1) && List.of(sg.getAtomArray()).contains(a)) {
                return true;
            }
        }
        return false;
    }

    /** Atoms whose points a V2 molfile holds (M  APO): all of them, as points are 1, 2 or both. */
    public List getAtomListForSimpleAttachment() {
        // Each call returns a new list, so callers may change it.
        return new ArrayList<>(atoms);
    }

    /** Atoms whose points are written one by one (V3 ATTCHPT). */
    public ArrayList getAtomListForMultipleAttachment() {
        return new ArrayList<>(atoms);
    }

    /** The V2 value of the atom's points: 1 first, 2 second, 3 both. */
    public int getOrderValue(MolAtom atom) {
        // Only the two point bits are kept: an attach value of 7 gives 3.
        return atom.getAttach() & 3;
    }

    /** A new list of the atom's point orders (Integer 1 and/or 2). */
    public ArrayList getOrderValues(MolAtom atom) {
        ArrayList<Integer> orders = new ArrayList<>();
        // A value of 3 gives [1, 2], in that order.
        if ((atom.getAttach() & 1) != 0) {
            orders.add(1);
        }
        if ((atom.getAttach() & 2) != 0) {
            orders.add(2);
        }
        return orders;
    }
}
