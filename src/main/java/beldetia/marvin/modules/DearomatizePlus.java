package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MoleculeGraph;

/**
 * The dearomatize module that {@link Dearomata} loads: it rewrites the aromatic bonds of the
 * graph as alternating single and double bonds with Dearomata's kekulize walk.
 */
public class DearomatizePlus extends MarvinModule implements CallbackIface {
    /** Returns true when the graph holds no aromatic bond afterwards. */
    public Object callback(String functionName, Object parameter) {
        // Any other parameter type throws ClassCastException; the function name is not used.
        MoleculeGraph graph = (MoleculeGraph) parameter;
        Dearomata.kekulize(graph);
        // Any bond still of type 4 after the walk gives FALSE; a graph with no bonds gives TRUE.
        for (int i = 0; i < graph.getBondCount(); i++) {
            if (graph.getBond(i).getType() == 4) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
