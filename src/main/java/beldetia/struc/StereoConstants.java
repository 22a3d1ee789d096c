package beldetia.struc;

/** Stereo codes shared by the molecule model and its stereo modules. */
public interface StereoConstants {
    /** Cis relation of two ligands across a double bond (bond trait bit 64). */
    int CIS = 64;
    /** Trans relation of two ligands across a double bond (bond trait bit 128). */
    int TRANS = 128;
}
