package beldetia.marvin.io.formats.mdl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Names and label rules shared by the MDL molfile writers.
 */
public class MolfileUtil {
    /**
     * The MDL S-group type names, indexed by {@code Sgroup.getType()}: 0 superatom, 1 multiple,
     * 2 structure repeating unit, 3-8 the other polymer types, 9 component, 10 data, 11 mixture,
     * 12 formulation, 13 any polymer, 14 generic.
     */
    public static final String[] SGROUP_TYPENAMES = {
        "SUP", "MUL", "SRU", "MON", "MER", "COP", "CRO", "MOD", "GRA", "COM", "DAT",
        "MIX", "FOR", "ANY", "GEN"
    };

    /**
     * The generic group labels: acyclic, carbo- and heteroacyclic, alkyl, alkenyl, alkynyl,
     * cyclic, carbocyclic, cycloalkyl, cycloalkenyl, aryl, heterocyclic, heteroaryl; each also
     * with a final H for "or hydrogen".
     */
    private static final Set<String> GENERICS = new HashSet<>(Arrays.asList(
            "ACY", "ABC", "AHC", "ALK", "AEL", "AYL", "CYC", "CBC", "CAL", "CEL", "ARY", "HET", "HAR",
            "ACH", "ABH", "AHH", "AKH", "AEH", "AYH", "CYH", "CBH", "CAH", "CEH", "ARH", "HEH", "HAH"));

    /**
     * True if a pseudo atom's label is one of the generic group labels, which molfiles write as
     * a carbon atom with a superatom S-group of that name rather than as a quoted alias.
     */
    public static boolean isSpecBeilsteinGeneric(String alias) {
        // The match is case-sensitive, so "alk" is not generic. Null gives false. The labels
        // ending in H are entries of their own and are never derived by stripping the H.
        return alias != null && GENERICS.contains(alias);
    }
}
