/*
 * Assigns stereo groups to stereo centers that have none, either in a plain molecule or across the
 * root and every R-group member of an RgMolecule. convert only picks the molecules and carries a
 * running maximum group number; assignStereoGroups scans one molecule's atoms, chooses a group
 * type and number, and writes them to the ungrouped centers.
 */
package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

public class EnhStereoConverter implements StereoConstants {

    public static void convert(Molecule mol, boolean toAbs) {
        // A default group type of 3 is used.
        convert(mol, toAbs, 3);
    }

    public static void convert(Molecule mol, boolean toAbs, int defStereoGroupType) {
        // The returned group number is threaded through, so each member's new group is numbered
        // above earlier ones; e.g. root gets group 3, then the first member's new group is at
        // least 4. A return of -1 leaves the maximum unchanged.
        if(mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            int maxStereoGroupNumber = 0;
            maxStereoGroupNumber = Math.max(maxStereoGroupNumber, assignStereoGroups(rgmol.getRoot(), toAbs, defStereoGroupType, maxStereoGroupNumber));
            for(int i=0;i < rgmol.getRgroupCount();i++) {
                for(int k=0;k < rgmol.getRgroupMemberCount(i);k++) {
                    Molecule rgm = rgmol.getRgroupMember(i,k);
                    maxStereoGroupNumber = Math.max(maxStereoGroupNumber, assignStereoGroups(rgm, toAbs, defStereoGroupType, maxStereoGroupNumber));
                }
            }
        }else{
            assignStereoGroups(mol, toAbs, defStereoGroupType, 0);
        }
    }


    /**
     * Puts the stereo centers without a stereo group into a group.
     * Returns the new group number, or -1 if none was assigned.
     */
    private static int assignStereoGroups(Molecule mol, boolean toAbs, int defStereoGroupType, int maxStereoGroupNumber) {
        boolean hasStereoGroups = false;
        boolean hasStereoCenters = false;
        // A negative caller value is lifted to 0, so the first new group is numbered at least 1.
        maxStereoGroupNumber = Math.max(maxStereoGroupNumber, 0);
        for(int i=0;i < mol.getAtomCount();i++) {
            MolAtom a = mol.getAtom(i);
            int gtype = a.getStereoGroupType();
            int parity = mol.getLocalParity(i);
            if(gtype != 0) {
                hasStereoGroups = true;
                int groupNumber = a.getStereoGroupNumber();
                // Only groups of the default type feed the maximum; group numbers under other types
                // do not affect the new number.
                if(gtype == defStereoGroupType) {
                    maxStereoGroupNumber = Math.max(maxStereoGroupNumber, groupNumber);
                }
            }else{
                // Only atoms with local parity 1 or 2 and no group type count as centers needing a
                // group.
                if(parity == 1 || 
                        parity == 2) {
                    hasStereoCenters = true;
                }
            }
        }
        // With no ungrouped centers nothing is changed, and -1 tells convert not to move its
        // maximum.
        if(!hasStereoCenters){
            return -1;
        }
        int gtype;
        int gnum;
        // Default-type numbered group (max + 1) if the molecule already has groups or neither
        // toAbs nor isAbsStereo holds; otherwise type 1 with no number. E.g. existing default
        // groups 1 and 2 give new number 3.
        if( hasStereoGroups ||
	    !(toAbs || mol.isAbsStereo())) {
            gtype = defStereoGroupType;
            gnum = maxStereoGroupNumber+1;
        }else{
            gtype = 1;
            gnum = -1;
        }        
        for(int i=0;i < mol.getAtomCount();i++) {
            MolAtom a = mol.getAtom(i);
            int agtype = a.getStereoGroupType();
            int parity = mol.getLocalParity(i);
            if(agtype == 0 &&
                    ((parity == 1 
                    || parity == 2 )
                    )) {
                a.setStereoGroupType(gtype);
                // For type 1, gnum is -1 and no number is written to the atoms.
                if(gnum != -1) {
                    a.setStereoGroupNumber(gnum);
                }
            }            
        }
        return gnum;
    }
}
