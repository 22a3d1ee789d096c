package beldetia.struc;

/**
 * A point of a graphical object.
 */
public class MPoint {
    private final DPoint3 location;

    public MPoint(DPoint3 location) {
        // The reference is stored, so later changes to the DPoint3 are visible through
        // getLocation.
        this.location = location;
    }

    /** The point's coordinates. */
    public DPoint3 getLocation() {
        return location;
    }
}
