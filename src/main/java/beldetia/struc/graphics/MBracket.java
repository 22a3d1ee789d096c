package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;

/**
 * A bracket drawn around an S-group, given by four points. With orientation 4 the object is one
 * bracket running from point 0 to point 3; otherwise it is a pair of brackets at the corners of
 * the rectangle p0 p1 p2 p3, the left one from p3 to p0 and the right one from p1 to p2.
 */
public class MBracket extends MObject {
    /**
     * Both codes are fixed at construction.
     */
    private final int type;
    private final int orientation;

    /**
     * @param type 0 round parentheses, 1 square brackets
     * @param orientation 4 for a single bracket, any other value for a pair
     * @param p0 point 0 ... p3 point 3
     */
    public MBracket(int type, int orientation, DPoint3 p0, DPoint3 p1, DPoint3 p2, DPoint3 p3) {
        // The points are passed on in order, so the index in the class comment is the argument
        // position.
        super(p0, p1, p2, p3);
        this.type = type;
        this.orientation = orientation;
    }

    /** 0 round parentheses, 1 square brackets. */
    public int getType() {
        return type;
    }

    /** 4 for a single bracket from point 0 to point 3, any other value for a pair. */
    public int getBracketOrientation() {
        return orientation;
    }
}
