package beldetia.marvin.paint.internal.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Bracket positions of S-groups, computed from the atom coordinates. A bracket is a row of 9
 * numbers: x1 y1 z1 x2 y2 z2 of its two ends, then 3 zeros. Each bracket runs so that the group
 * lies on its right-hand side.
 */
public class DrawingUtil {
    /** Half the length of a bracket across a crossing bond. */
    private static final double HALF = 0.77;
    /** Space between the atoms and brackets placed around them. */
    private static final double MARGIN = 0.5;

    /**
     * The two brackets of a group: across its two crossing bonds at their midpoints when it has
     * exactly two, otherwise on the left and right of its atoms.
     */
    public static double[][] getBracketCoords(Sgroup sg) {
        MolBond[] xbonds = sg.findCrossingBonds();
        // With 0, 1 or 3 or more crossing bonds, box brackets are used.
        if (xbonds.length != 2) {
            return getSimpleBracketCoords(sg);
        }
        List<MolAtom> atoms = List.of(sg.getAtomArray());
        double[][] brackets = new double[2][];
        for (int i = 0; i < 2; i++) {
            MolBond b = xbonds[i];
            // If neither end is in the group, atom 2 is taken as the inside atom.
            boolean firstInside = atoms.contains(b.getAtom1());
            MolAtom in = firstInside ? b.getAtom1() : b.getAtom2();
            MolAtom out = firstInside ? b.getAtom2() : b.getAtom1();
            double dx = out.getX() - in.getX();
            double dy = out.getY() - in.getY();
            double len = Math.hypot(dx, dy);
            // When both atoms lie on the same spot, the unit x direction is used so that nothing
            // is divided by zero.
            if (len < 1e-9) {
                dx = 1;
                dy = 0;
                len = 1;
            }
            double mx = (in.getX() + out.getX()) / 2;
            double my = (in.getY() + out.getY()) / 2;
            // (tx, ty) is the bond direction turned 90° clockwise and scaled to HALF. For a bond
            // along +x it is (0, -0.77), so the bracket runs from (mx, my + 0.77) to (mx, my -
            // 0.77), 1.54 long.
            double tx = dy / len * HALF;
            double ty = -dx / len * HALF;
            brackets[i] = new double[] {mx - tx, my - ty, 0, mx + tx, my + ty, 0, 0, 0, 0};
        }
        return brackets;
    }

    /** A bracket on the left and one on the right of the group's atoms. */
    public static double[][] getSimpleBracketCoords(Sgroup sg) {
        return around(List.of(sg.getAtomArray()));
    }

    /** Brackets on the left and right of the atoms of the group and of its child groups. */
    public static double[][] getBracketCoordsfromChildren(Sgroup sg) {
        List<MolAtom> atoms = new ArrayList<>(List.of(sg.getAtomArray()));
        Molecule mol = sg.getParentMolecule();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            // Only direct children count, compared by identity; their own children are not added.
            if (mol.getSgroup(i).getParentSgroup() == sg) {
                atoms.addAll(List.of(mol.getSgroup(i).getAtomArray()));
            }
        }
        return around(atoms);
    }

    private static double[][] around(List<MolAtom> atoms) {
        // With no atoms, both brackets lie around the origin at distance MARGIN.
        double minX = 0;
        double maxX = 0;
        double minY = 0;
        double maxY = 0;
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = atoms.get(i);
            minX = i == 0 ? a.getX() : Math.min(minX, a.getX());
            maxX = i == 0 ? a.getX() : Math.max(maxX, a.getX());
            minY = i == 0 ? a.getY() : Math.min(minY, a.getY());
            maxY = i == 0 ? a.getY() : Math.max(maxY, a.getY());
        }
        minX -= MARGIN;
        maxX += MARGIN;
        minY -= MARGIN;
        maxY += MARGIN;
        // The left bracket runs upwards and the right one downwards, which keeps the group on the
        // right-hand side of each.
        return new double[][] {
            {minX, minY, 0, minX, maxY, 0, 0, 0, 0},
            {maxX, maxY, 0, maxX, minY, 0, 0, 0, 0}
        };
    }
}
