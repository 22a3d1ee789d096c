package beldetia.marvin.util.text;

/**
 * Writes colours as the text tokens used in image export parameters.
 */
public class ColorParser {

    /**
     * Returns the packed RGB colour as "#rrggbb" in lower case; alpha bits are ignored.
     *
     * @param rgb the colour, 0xRRGGBB
     * @return the colour token
     */
    public static String toString(int rgb) {
        // The mask drops the alpha bits: 0xff00ff00 gives "#00ff00".
        return String.format("#%06x", rgb & 0xffffff);
    }
}
