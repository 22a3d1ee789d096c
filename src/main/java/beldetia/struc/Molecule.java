package beldetia.struc;

import beldetia.formats.MolExporter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.Expandable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;

/**
 * A molecule: a graph of atoms and bonds with a name, a comment, properties, S-groups and the
 * chiral flag.
 */
public class Molecule extends MoleculeGraph {
    ArrayList<Sgroup> sgroups = new ArrayList<>();
    private MPropertyContainer properties = new MPropertyContainer();
    private String name = "";
    private String comment = "";
    private boolean absStereo;
    private MDocument document;
    MoleculeGraph parent;

    public String getName() { return name; }
    /**
     * null is stored as "", so getName never returns null.
     */
    public void setName(String name) { this.name = name == null ? "" : name; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment == null ? "" : comment; }

    /** The chiral flag: the stereo centres are known absolutely. */
    public boolean isAbsStereo() { return absStereo; }
    public void setAbsStereo(boolean b) { absStereo = b; }

    /** The graph that holds this molecule, such as the R-group molecule of a root or member. */
    public MoleculeGraph getParent() { return parent; }

    public MDocument getDocument() { return document; }
    public void setDocument(MDocument document) { this.document = document; }

    public boolean isEmpty() { return getAtomCount() == 0; }
    public boolean isReaction() { return false; }

    /** The graph of every atom; for a plain molecule the molecule itself. */
    public MoleculeGraph getGraphUnion() { return this; }

    public MPropertyContainer properties() { return properties; }

    /** A property's text, or null when there is none. */
    public String getProperty(String key) {
        MProp p = properties.get(key);
        if (p == null) {
            return null;
        }
        // A string property gives its value as it is; any other property is converted with the
        // "mol" format.
        return p instanceof MStringProp ? ((MStringProp) p).stringValue() : p.convertToString("mol", 0);
    }

    public void setProperty(String key, String value) {
        properties.set(key, new MStringProp(value));
    }

    /** True if the property holds this molecule itself. */
    public boolean isSelfReference(MProp p) {
        // Compares by identity, not by equals.
        return p.getPropValue() == this;
    }

    /** The molecule in a file format such as "mol", "sdf" or "csmol:V3". */
    public String toFormat(String fmt) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            MolExporter exporter = new MolExporter(out, fmt);
            exporter.write(this);
            exporter.close();
        } catch (Exception e) {
            // Checked and unchecked failures alike surface as IllegalArgumentException with the
            // same message.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // The exporter's bytes are read back as UTF-8.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public int getSgroupCount() { return sgroups.size(); }
    public Sgroup getSgroup(int i) { return sgroups.get(i); }
    public int indexOf(Sgroup sg) { return sgroups.indexOf(sg); }

    /** Adds the S-group; with {@code withAtoms} nothing else is needed, its atoms stay its own. */
    public void addSgroup(Sgroup sg, boolean withAtoms) {
        // An S-group already held is not added again; the list keeps the order of first addition.
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
    }

    /** Puts the atom into the S-group ({@code in}) or takes it out; the S-group is registered. */
    public void setSgroupParent(MolAtom atom, Sgroup sg, boolean in) {
        // Membership is set first; the S-group is then registered if it was not held yet.
        sg.setAtom(atom, in);
        addSgroup(sg, true);
    }

    /** Removes the S-group; its atoms stay in the molecule. */
    public void ungroupSgroup(Sgroup sg) {
        sgroups.remove(sg);
    }

    public int countOrderedComponentSgroups() {
        int n = 0;
        for (Sgroup sg : sgroups) {
            if (sg.isOrderedComponentSgroup()) {
                n++;
            }
        }
        return n;
    }

    /** True when a group is shown contracted and can be expanded. */
    public boolean isExpandable(int options) {
        return isGUIContracted();
    }

    public boolean isGUIContracted() {
        for (Sgroup sg : sgroups) {
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                return true;
            }
        }
        return false;
    }

    public void setGUIContracted(boolean contracted) {
        setGUIContracted(contracted, 0);
    }

    /** Contracts or expands every expandable group; the atoms stay in the graph either way. */
    public void setGUIContracted(boolean contracted, int options) {
        for (Sgroup sg : sgroups) {
            if (sg instanceof Expandable) {
                // State 2 is set for contracted and 1 for expanded.
                sg.setXState(contracted ? 2 : 1);
            }
        }
    }

    /** Puts this molecule's atoms, bonds and S-groups, not copies of them, into {@code target}. */
    public void clonelesscopy(MoleculeGraph target) {
        // target's lists are replaced in place, not through add(). target's change counter
        // therefore does not move, and the bonds keep this molecule as their parent.
        target.atoms.clear();
        target.bonds.clear();
        target.atoms.addAll(atoms);
        target.bonds.addAll(bonds);
        target.setDim(getDim());
        if (target instanceof Molecule) {
            Molecule m = (Molecule) target;
            m.sgroups.clear();
            m.sgroups.addAll(sgroups);
            m.name = name;
            m.comment = comment;
            m.setAbsStereo(absStereo);
            // The property container is shared, not copied: a property set on either molecule
            // shows on both.
            m.properties = properties;
            m.document = document;
        }
    }

    /** The deep copy of {@link #clone()} also copies the S-groups and properties. */
    @Override
    void copyContentInto(MoleculeGraph g, Map<Object, Object> map) {
        super.copyContentInto(g, map);
        Molecule m = (Molecule) g;
        // The copy is not held by any graph.
        m.parent = null;
        m.properties = new MPropertyContainer();
        // Every property other than a self-reference is the same object in the original and the
        // copy.
        for (int i = 0; i < properties.size(); i++) {
            MProp p = properties.get(properties.getKey(i));
            // a property that holds the molecule itself holds the copy in the copy
            m.properties.set(properties.getKey(i), isSelfReference(p) ? new MMoleculeProp(m) : p);
        }
        m.sgroups = new ArrayList<>();
        for (Sgroup sg : sgroups) {
            // cloneFor gets the atom map, so the copies refer to the copied atoms.
            m.sgroups.add(sg.cloneFor(m, map));
        }
        // Runs after every S-group has its copy; the two lists line up by index.
        Sgroup.copyTree(sgroups, m.sgroups);
    }

    /**
     * Computes 2D coordinates in place: bonds 1.54 long, a ring that stands alone (or shares one
     * bond with a ring already placed) as a regular polygon, chains in a zigzag, the fragments side
     * by side, and no two atoms on one spot. Only dimension 2 is laid out. Wedges are then placed
     * so that each stereo centre keeps the parity that its atom flags held.
     */
    public void clean(int dim, String opts) {
        if (dim != 2) {
            throw new IllegalArgumentException("only 2D coordinates can be computed, not " + dim + "D");
        }
        int n = getAtomCount();
        double[][] p = new double[n][];
        // Rings and connection table are computed once, before any atom is placed.
        int[][] rings = getCSSR();
        int[][] ctab = getCtab();
        double offsetX = 0;
        for (int start = 0; start < n; start++) {
            if (p[start] != null) {
                continue;
            }
            // Each atom not yet placed starts a new fragment at the origin, which is then spread
            // breadth first.
            p[start] = new double[] {0, 0};
            ArrayList<Integer> component = new ArrayList<>();
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                int a = queue.poll();
                component.add(a);
                // Rings come first, so ring atoms get polygon spots before placeNeighbours can
                // give them spoke positions. A ring that does not contain a is left alone.
                for (int[] ring : rings) {
                    placeRing(ring, a, p, ctab, queue);
                }
                placeNeighbours(a, p, ctab, queue);
            }
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            for (int a : component) {
                minX = Math.min(minX, p[a][0]);
                maxX = Math.max(maxX, p[a][0]);
            }
            // Moves the fragment so its leftmost atom sits at offsetX. The next fragment starts
            // two bond lengths (3.08) past this one's rightmost atom.
            for (int a : component) {
                p[a][0] += offsetX - minX;
            }
            offsetX += maxX - minX + 2 * BOND_LENGTH;
        }
        int[] parities = new int[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < i; j++) {
                // An atom within 0.1 of an earlier one moves a third of a bond (0.513) in x and in
                // y. j = -1 then restarts the check against all earlier atoms, since the move can
                // land on another.
                if (Math.hypot(p[i][0] - p[j][0], p[i][1] - p[j][1]) < 0.1) {
                    p[i][0] += BOND_LENGTH / 3;
                    p[i][1] += BOND_LENGTH / 3;
                    j = -1;
                }
            }
            getAtom(i).setXYZ(p[i][0], p[i][1], 0);
            // Bits 0-2 of the flags hold the parities that the wedges are to reproduce.
            parities[i] = getAtom(i).getFlags() & 7;
        }
        setDim(2);
        ((MarvinModule) MarvinModule.load("Parity", null)).modfunc(new Object[] {this, Boolean.FALSE, null, parities});
    }

    private static final double BOND_LENGTH = 1.54;

    /** Places the ring as a regular polygon when only atom a, or a and one ring neighbour, stand. */
    private static void placeRing(int[] ring, int a, double[][] p, int[][] ctab, ArrayDeque<Integer> queue) {
        int k = ring.length;
        int ia = -1;
        int placed = 0;
        for (int j = 0; j < k; j++) {
            if (ring[j] == a) {
                ia = j;
            }
            if (p[ring[j]] != null) {
                placed++;
            }
        }
        // Circumradius of a regular k-gon with side 1.54: 1.54 for a hexagon, about 1.31 for a
        // pentagon.
        double radius = BOND_LENGTH / (2 * Math.sin(Math.PI / k));
        double step = 2 * Math.PI / k;
        double cx;
        double cy;
        // placed counts a itself. So 1 means only a stands, and 2 means one more atom stands,
        // which has to be a's ring neighbour.
        if (ia < 0 || placed > 2) {
            return;
        } else if (placed == 1) {
            // The centre goes one radius from a, away from a's placed neighbours.
            double[] away = awayFrom(a, p, ctab);
            cx = p[a][0] + away[0] * radius;
            cy = p[a][1] + away[1] * radius;
        } else {
            int ib = p[ring[(ia + 1) % k]] != null ? (ia + 1) % k : p[ring[(ia + k - 1) % k]] != null ? (ia + k - 1) % k : -1;
            if (ib < 0) {
                return;
            }
            int b = ring[ib];
            double mx = (p[a][0] + p[b][0]) / 2;
            double my = (p[a][1] + p[b][1]) / 2;
            double nx = p[a][1] - p[b][1];
            double ny = p[b][0] - p[a][0];
            double len = Math.hypot(nx, ny);
            double[] away = awayFrom(a, p, ctab);
            // The centre lies on the side of the a-b bond that a's away vector points to, one
            // apothem (1.334 for a hexagon) from the bond's midpoint.
            double sign = nx * away[0] + ny * away[1] >= 0 ? 1 : -1;
            double apothem = radius * Math.cos(Math.PI / k);
            cx = mx + sign * nx / len * apothem;
            cy = my + sign * ny / len * apothem;
            double angleA = Math.atan2(p[a][1] - cy, p[a][0] - cx);
            double angleB = Math.atan2(p[b][1] - cy, p[b][0] - cx);
            double diff = Math.IEEEremainder(angleB - angleA, 2 * Math.PI);
            // Sets the turning sense so that stepping from a in ring order lands on b where it
            // already stands. The walk turns toward b when b follows a in the ring, away from b
            // when b precedes it.
            step = (ib == (ia + 1) % k) == (diff > 0) ? step : -step;
        }
        double angle0 = Math.atan2(p[a][1] - cy, p[a][0] - cx);
        for (int t = 1; t < k; t++) {
            int r = ring[(ia + t) % k];
            // Atoms already placed keep their spots; only new ones are queued.
            if (p[r] == null) {
                p[r] = new double[] {cx + radius * Math.cos(angle0 + t * step), cy + radius * Math.sin(angle0 + t * step)};
                queue.add(r);
            }
        }
    }

    /** Unit vector from atom a away from its placed neighbours. */
    private static double[] awayFrom(int a, double[][] p, int[][] ctab) {
        double x = 0;
        double y = 0;
        for (int nb : ctab[a]) {
            if (p[nb] != null) {
                x += p[a][0] - p[nb][0];
                y += p[a][1] - p[nb][1];
            }
        }
        double len = Math.hypot(x, y);
        // With no placed neighbours, or when their directions cancel out, straight up (0, 1) is
        // used.
        return len < 1e-9 ? new double[] {0, 1} : new double[] {x / len, y / len};
    }

    /** Places the unplaced neighbours of atom a around it, a chain atom's at 120 degrees. */
    private static void placeNeighbours(int a, double[][] p, int[][] ctab, ArrayDeque<Integer> queue) {
        ArrayList<Integer> free = new ArrayList<>();
        for (int nb : ctab[a]) {
            // Two bonds to one neighbour list it twice in the ctab; it is placed only once.
            if (p[nb] == null && !free.contains(nb)) {
                free.add(nb);
            }
        }
        if (free.isEmpty()) {
            return;
        }
        // taken counts ctab entries, so a placed neighbour with two bonds counts twice.
        int taken = ctab[a].length - free.size();
        double[] away = awayFrom(a, p, ctab);
        double base = Math.atan2(away[1], away[0]);
        double step;
        double first;
        if (taken == 0) {
            step = 2 * Math.PI / free.size();
            // A first atom spreads its neighbours evenly from 30 degrees: three go to 30, 150 and
            // 270 degrees.
            first = Math.PI / 6;
        } else if (taken == 1 && free.size() == 1) {
            step = 0;
            // A chain continues 60 degrees off the away direction, which gives a 120 degree bond
            // angle. The side alternates with the atom index, so chain atoms with consecutive
            // indexes form a zigzag.
            first = base + ((a & 1) == 0 ? Math.PI / 3 : -Math.PI / 3);
        } else {
            step = Math.min(2 * Math.PI / 3, 2 * Math.PI / (free.size() + taken));
            // A fan centred on the away direction, at most 120 degrees apart. One placed and two
            // free neighbours give away ±60 degrees; one placed and three free give -90, 0 and +90
            // degrees.
            first = base - step * (free.size() - 1) / 2;
        }
        for (int i = 0; i < free.size(); i++) {
            double angle = first + i * step;
            p[free.get(i)] = new double[] {p[a][0] + BOND_LENGTH * Math.cos(angle), p[a][1] + BOND_LENGTH * Math.sin(angle)};
            queue.add(free.get(i));
        }
    }
}
