package beldetia.struc;

/**
 * A graphical object of a document, given by its points.
 */
public abstract class MObject {
    private final MPoint[] points;

    /**
     * Each location is wrapped as it is, so the caller's DPoint3 objects are shared with the
     * object.
     */
    protected MObject(DPoint3... locations) {
        points = new MPoint[locations.length];
        for (int i = 0; i < locations.length; i++) {
            points[i] = new MPoint(locations[i]);
        }
    }

    /** Point i of the object. */
    public MPoint getPoint(int i) {
        // An index outside 0 to the point count minus 1 throws ArrayIndexOutOfBoundsException.
        return points[i];
    }
}
