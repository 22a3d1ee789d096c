/*
 * Serializes a Molecule, whether a plain structure, an R-group structure or a reaction, into
 * molfile-family connection-table text: mol, sdf, rdf, rgf and rxn, plus their "cs" variants,
 * which compress V2000 atom and bond lines into base64 digits. Everything is appended to the
 * inherited stringBuffer, which convert clears at its start and returns at its end. open resets
 * the option fields and, for RD formats, returns the file header; parseOption sets scale, version,
 * plain-number and stereo switches, which convert then reads. convert first rewrites page
 * settings, multicenter groups, coordinate bonds and group charges into data S-groups. It then
 * picks V2000 or V3000 and dispatches to the reaction, R-group or single-CTAB writers, and appends
 * SD or RD data items last. The V2 writers share base64Mode and numberBuffer; the V3 writers share
 * lineStartPos and a scratch property buffer that appendWrapped folds into continuation lines.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.util.AttachmentConverter;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.EnhStereoConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MolExport extends MolExportModule implements StereoConstants {
    /**
     * Indexed by Sgroup.getSubType(). Slot 0 is left null; both the V2 SST writer and the V3
     * SUBTYPE writer test subtype != 0 before indexing, so only slots 1 to 3 are read.
     */
    private static final String[] sgroupSubTypeNames = new String[4];
    /**
     * Indexed by Sgroup.getConnectivity(); slot 3 stays null. The V2 SCN and V3 CONNECT writers
     * index it only when connectivity is nonzero.
     */
    private static final String[] connectivityNames = new String[4];
    
    static {
        sgroupSubTypeNames[1] = "ALT";
        sgroupSubTypeNames[2] = "RAN";
        sgroupSubTypeNames[3] = "BLO";
        connectivityNames[1] = "HH";
        connectivityNames[2] = "HT";
        connectivityNames[0] = "EU";
    }

    /* Plain double is only used by V3 CTAB blocks */
    private boolean plainDoubles = false;
    
    /**
     * Holds the molecule as passed to the latest convert call, before preconvert may replace it.
     */
    private Molecule currentMolecule = null;
    
    /**
     * True while V2 atom and bond lines are written in compressed (base64) form.
     */
    private boolean base64Mode;
    /**
     * Scratch buffer shared by the number formatters. The callers clear it and may put a sign or
     * padding in it; formatCoord4 and formatCoordTrim then append digits and return the whole
     * content, so prefix and digits come back as one string.
     */
    private StringBuffer numberBuffer = new StringBuffer();
    
    private Date creationDate;
    
    /**
     * Scale coordinate values by this number.
     */
    private double coordScale;
    /**
     * True only when the "b" option parsed a number. Otherwise writeMolfile picks 15/28 for V2 2D
     * CTABs or 1 for everything else, and convert resets the scale to 1 before a V3 reaction.
     */
    private boolean coordScaleSpecified;
    /**
     * Set by the V2, V3 and V3e options. Once set, convert no longer promotes to V3000 on its own;
     * a forced V2 export then fails only when exceedsV2Limits holds, and other V3-only features
     * are written in V2 anyway.
     */
    private boolean ctabVersionSet;
    /**
     * The version asked for by option. useV3000 starts from this value in each convert call and
     * may only be raised from it, never lowered.
     */
    private boolean v3Requested;
    /** the molfile version is either 2 or 3 */
    private boolean useV3000;
    
    /* Index of the beginning of the current output line. Used for wrapping V3000 lines. */
    private int lineStartPos;
    
    /**
     * Sixty-four output digits, filled by the static block below. Indexes 0 to 9 map to '0' to
     * '9', 10 to 35 to 'A' to 'Z', 36 to 61 to 'a' to 'z', 62 to '+' and 63 to '-'.
     */
    private static final char[] base64Alphabet = new char[64];
    
    /**
     * Set by V3ea or V3ec. convert then runs EnhStereoConverter.convert with enhancedStereoAbs,
     * before it checks whether stereo groups force V3000.
     */
    private boolean enhancedStereoConvert = false;
    private boolean enhancedStereoAbs = false;
    /**
     * When false (the default), convert gives a 0D molecule 2D coordinates with clean(2, ""),
     * unless V3 was explicitly requested.
     */
    private boolean omitClean0D = false;
    
    static {
        // Each index maps to one character. For example, i = 12 gives 'A' + 2 = 'C', and i = 40
        // gives 'a' + 4 = 'e'.
        for (int i = 0; i < 64; i++) {
            int code;
            if (i == 62) {
                code = '+';
            } else if (i == 63) {
                code = '-';
            } else if (i >= 36) {
                code = 'a' + (i - 36);
            } else if (i >= 10) {
                code = 'A' + (i - 10);
            } else {
                code = '0' + i;
            }
            base64Alphabet[i] = (char)code;
        }
    }
    
    /**
     * Captures the current time for creationDate; every later timestamp is derived from this
     * value.
     */
    public MolExport() {
        creationDate = new Date();
        creationDate.setTime(System.currentTimeMillis());
    }
    
    @Override
    protected void getOptionDescriptors(String formatName, String className, List list) {
        // The base descriptors are gathered without a format or class name; this class's own
        // descriptors then come from the resource bundle named after MolExport, for the given
        // formatName.
        super.getOptionDescriptors(null, null, list);
        getOptionDescriptors(LocaleUtil.getResourceBundle(MolExport.class.getName(), null), formatName, null, list);
    }
    
    @Override
    public Object open(String param) throws MolExportException {
        // All option fields return to their defaults before super.open(param), so options given to
        // an earlier open call do not leak into this one.
        coordScale = 1;
        coordScaleSpecified = false;
        ctabVersionSet = false;
        v3Requested = false;
        plainDoubles = false;
        enhancedStereoConvert = false;
        enhancedStereoAbs = false;
        omitClean0D = false;
        super.open(param);
        String format = getFormat();        
        // For rdf and csrdf, open returns the file header "$RDFILE 1" plus a "$DATM" line in
        // MM/DD/YY HH:MM order. Date.getMonth is 0-based, hence the + 1. Date.getYear counts from
        // 1900, so year 124 % 100 gives 24.
        if (format != null && (format.equals("rdf") || format.equals("csrdf"))) {
            StringBuffer buffer = stringBuffer;
            buffer.setLength(0);
            buffer.append("$RDFILE 1\n$DATM    ");
            appendRight(creationDate.getMonth() + 1, 2, '0');
            buffer.append('/');
            appendRight(creationDate.getDate(), 2, '0');
            buffer.append('/');
            appendRight(creationDate.getYear() % 100, 2, '0');
            buffer.append(' ');
            appendRight(creationDate.getHours(), 2, '0');
            buffer.append(':');
            appendRight(creationDate.getMinutes(), 2, '0');
            buffer.append('\n');
            return buffer.toString();
        }
        return null;
    }
    
    /**
     * Parses SD Mol format-specific options.
     */
    @Override
    protected int parseOption(String param, int pos)
                                throws IllegalArgumentException {
        // Base-class options are tried first; an unchanged position means the base did not
        // recognise the character, and only then are this format's options checked.
        int nextPos = super.parseOption(param, pos);
        if (nextPos != pos) {
            return nextPos;
        }
        char c = param.charAt(pos);
        
        // "b" followed by digits and dots sets the bond length that coordinates are scaled to, as
        // d / 1.54. For example, b3.08 gives a scale of 2.0 and b0 gives 1. A number that fails to
        // parse leaves the scale unchanged, but its characters are still consumed.
        if (c == 'b') {
            int i;
            for (i = pos + 1; i < param.length(); i++) {
                char ch = param.charAt(i);
                if ((ch < '0' || ch > '9') && ch != '.') {
                    break;
                }
            }
            String s = param.substring(pos + 1, i);
            try {
                double d = Double.valueOf(s);
                /* scale relative to a bond length of 1.54 */
                coordScale = d == 0 ? 1 : d / 1.54;
                coordScaleSpecified = true;
            } catch (NumberFormatException e) {
            }
            return i;
        } else if ((nextPos = nextOpt(param, pos, "V2")) > pos) {
            ctabVersionSet = true;
            v3Requested = false;
            return nextPos;
        } else if ((nextPos = nextOpt(param, pos, "V3e")) > pos) {
            ctabVersionSet = true;
            v3Requested = true;
            if (nextPos >= param.length())
                throw new IllegalArgumentException(
                        "export option V3e requires an argument");
            c = param.charAt(nextPos);
            if (c == 'a' || c == 'c') {
                enhancedStereoConvert = true;
                enhancedStereoAbs = (c == 'a');                
            } else {
                throw new IllegalArgumentException("Illegal enhanced stereo conversion specified:" + c + ", must be V3ec or V3ea.");
            }
            return nextPos + 1;
        } else if ((nextPos = nextOpt(param, pos, "V3")) > pos) {
            ctabVersionSet = true;
            v3Requested = true;
            return nextPos;
        } else if (c == 'P') {
            plainDoubles = true;
            return pos + 1;
        } else if ((nextPos = nextOpt(param, pos, "omitClean0D")) > pos) {
            // "omitClean0D" keeps 0D molecules without computed coordinates.
            omitClean0D = true;
            return nextPos;
        } else {
            return pos; // unrecognised option.
        }
    }
    
    /**
     * Outputs a registry number as data header for *RDfiles
     */
    private void appendRegNumber(String regno, StringBuffer buffer) {
        // The first two characters of the registry number choose the header tag and the rest is
        // copied, e.g. "RE42" appends " $REREG 42". Any other prefix appends nothing.
        if (regno.startsWith("RI")) {
            buffer.append(" $RIREG " + regno.substring(2));
        } else if (regno.startsWith("RE")) {
            buffer.append(" $REREG " + regno.substring(2));
        } else if (regno.startsWith("MI")) {
            buffer.append(" $MIREG " + regno.substring(2));
        } else if (regno.startsWith("ME")) {
            buffer.append(" $MEREG " + regno.substring(2));
        }
    }

    /**
     * Creates the MDL representation (molfile, SDfile, RDfile, RGfile or
     * rxnfile) of the given molecule.
     *
     * @param mol
     *      the molecule
     * @return the representation of the molecule
     */
    public Object convert(Molecule mol) throws MolExportException {
        currentMolecule = mol;
        // The shared output buffer is emptied, so each convert call returns exactly one record.
        stringBuffer.setLength(0);
        RgMolecule rgmol = null;
        RxnMolecule rxn = null;
        String format = getFormat();
        if (format == null) {
            format = "mol";
        }
        // preconvert may return a different Molecule; every later step, including the data-S-group
        // rewrites, works on the returned object.
        mol = preconvert(mol, true, 1, true);
        
        // 0D molecules get 2D coordinates unless omitClean0D was given or V3 was explicitly
        // requested; V3 can carry 0D coordinates as they are.
        if (!omitClean0D && mol.getDim() == 0) {
            if (!ctabVersionSet || !v3Requested) {
                mol.clean(2, "");
            }
        }
        
        // The attachment converter is built from the molecule before the data-S-group rewrites
        // below, and the same instance is passed down to every CTAB writer.
        AttachmentConverter attcon = new AttachmentConverter(mol);
        
        // These four steps change mol itself. They add hidden data S-groups, remove multicenter
        // S-groups and retype type-9 bonds to 0. They must run before the V2 or V3 writers so that
        // the extra S-groups are counted and written.
        convertPageSettingsToData(mol);
        convertMultiCenterSgroupsToData(mol);
        convertCoordinateBondsToData(mol);
        addChargeOnGroupData(mol);
        if(enhancedStereoConvert){
        	EnhStereoConverter.convert(mol, enhancedStereoAbs);
        }
        
        // Version choice, for example: 1200 atoms with no version option gives V3000; the same
        // with V2 forced throws; stereo groups with V2 forced are written as V2.
        useV3000 = v3Requested;
        if (requiresV3000(mol) && !v3Requested) {
            if (ctabVersionSet) {
                if (exceedsV2Limits(mol)) {
                    throw new MolExportException(
                            "molecule cannot be represented in V2 format");
                }
            } else {
                useV3000 = true;
            }
        }
        
        // RG files always get an RgMolecule wrapper, even for molecules without R-groups; see the
        // later branches.
        boolean rgbased
                = format.equals("rgf") || format.equals("csrgf");
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule)mol;
            // For an RG-file reaction, the reaction becomes the root of a fresh RgMolecule, so
            // writeRdfMolecule or writeRxnV3 can wrap it.
            if (rgbased) {
                rgmol = new RgMolecule();
                rgmol.setRoot(rxn);
            }
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
            Molecule root = rgmol.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule)root;
            }
            // An RgMolecule counts as R-group based when it defines any R-group, whatever the
            // requested format. Without R-groups, rgmol is dropped and the root is written like an
            // ordinary molecule or reaction.
            rgbased |= rgmol.getRgroupCount() != 0;
            if (!rgbased) {
                rgmol = null; // no R-groups to export, ignore
            } else {
                // An R-group reaction is also caught by requiresV3000. Forcing V3 here as well
                // keeps the V3 route when the molecule came through without a version option.
                if (rxn != null && !ctabVersionSet) {
                    // R-group reactions are written in V3000 by default
                    useV3000 = true;
                }
            }
        } else if (rgbased) {
            rgmol = new RgMolecule();
            // A plain molecule requested as an RG file is copied into a new RgMolecule without
            // cloning, so the RG writers can treat it uniformly.
            mol.clonelesscopy(rgmol);
        }
        
        boolean isRdfile
                = format.equals("rdf") || format.equals("csrdf");
        
        // true if only the registry header of an RDfile record is written
        boolean emptyMol = false;
        if (isRdfile) {
            StringBuffer buffer = stringBuffer;
            
            // $REGNO holds the registry number for the RD record header. writeProperties skips
            // this key, so the number is not repeated as a data item.
            String regno = mol.getProperty("$REGNO");
            if (regno != null) {
                Molecule root = (mol instanceof RgMolecule)
                        ? ((RgMolecule)mol).getRoot() : null;
                // check if molecule is a pseudo-molecule of mdf-header
                MPropertyContainer pc = mol.properties();
                // A record is treated as header-only when the molecule is empty, or when any valid
                // property value is the molecule itself or its R-group root, for example a
                // pseudo-molecule standing for another record.
                if (mol.isEmpty()) {
                    emptyMol = true;
                } else {
                    for (int j = 0; j < pc.size() && !emptyMol; j++) {
                        MProp p = pc.get(pc.getKey(j));
                        if (pc.isValid(p)) {
                            Object propValue = p.getPropValue();
                            if (propValue == mol || propValue == root) {
                                emptyMol = true;
                            }
                        }
                    }
                }
                // A header-only record becomes a bare registry line; for example, "MI17" gives
                // "$MIREG 17". An unrecognised prefix cancels header-only mode, so the full
                // structure is written instead.
                if (emptyMol) {
                    if (regno.startsWith("MI")) {
                        buffer.append("$MIREG ");
                    } else if (regno.startsWith("ME")) {
                        buffer.append("$MEREG ");
                    } else if (regno.startsWith("RI")) {
                        buffer.append("$RIREG ");
                    } else if (regno.startsWith("RE")) {
                        buffer.append("$REREG ");
                    } else {
                        emptyMol = false; // Unknown registry -> write out
                    }
                }
                if (emptyMol) {
                    buffer.append(regno.substring(2));
                    buffer.append('\n');
                }
            }
            // Full records start with "$MFMT" for molecules or "$RFMT" for reactions, optionally
            // followed by the registry tag, e.g. "$MFMT $MIREG 17".
            if (!emptyMol) {
                buffer.append(rxn == null ? "$MFMT" : "$RFMT");
                if (regno != null) {
                    appendRegNumber(regno, stringBuffer);
                }
                buffer.append("\n");
            }
        }

        // Writer dispatch. V3 reactions go to writeRxnV3, which also writes any R-groups inline.
        // V2 R-group reactions go to writeRdfMolecule, and other V2 reactions to writeRxnV2. V2
        // R-group molecules use the $MDL wrapper. Everything else, including V3 R-group molecules,
        // goes through writeMolHeader and writeMolfile.
        if (!emptyMol) {
            if (rxn != null) {                
                if (getMolfileVersion() == 3) {
                    if (!coordScaleSpecified) {
                        coordScale = 1; // the V3 default; a V2 record before may have left 15/28
                    }
                    writeRxnV3(rxn, coordScale, rgmol, attcon);
                } else {
                    if (rgbased) {
                        writeRdfMolecule(rgmol, format, attcon);
                    } else {
                        writeRxnV2(rxn, format, attcon);
                    }
                }
            } else if (rgmol != null && getMolfileVersion() < 3) {
                writeRdfMolecule(rgmol, format, attcon);
            } else {
                writeMolHeader(mol);
                writeMolfile(mol, format, attcon);
            }
        }
        
        // Data items are appended for SD and RD formats, even after a header-only RD record.
        if (isRdfile || format.equals("sdf") || format.equals("cssdf")) {
            writeProperties(mol);
        }
        return stringBuffer.toString();
    }
    
    /**
     * Format Version used for export. Value is either 2 or 3.
     */
    protected int getMolfileVersion() {
        // Derived only from useV3000, which convert sets; before the first convert it reports 2.
        return useV3000 ? 3 : 2;
    }
    
    /**
     * Reasons that force V3000: more than 999 atoms or bonds, any atom in an enhanced stereo
     * group, an R-group reaction, or an R-group id or R-atom group number above 999. The V2 RGP,
     * LOG and $RGP lines skip ids of 1000 and above.
     */
    private static boolean requiresV3000(Molecule mol) {
        if (exceedsV2Limits(mol)) {
            return true;
        }
        // check for stereogroups
        MoleculeGraph gr = mol.getGraphUnion();
        // getGraphUnion is scanned rather than mol alone, so stereo groups in R-group members or
        // reaction components also count.
        for (int i = 0; i < gr.getAtomCount(); i++) {
            if (gr.getAtom(i).getStereoGroupType() != 0) {
                return true;
            }
        }
        // check for RGFILE
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            if (rgmol.getRoot() instanceof RxnMolecule
                    && rgmol.getRgroupCount() != 0) {
                return true;
            }
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                if (rgmol.getRgroupId(i) > 999) {
                    return true;
                }
            }
            // check for R-group atoms with ids above 999
            gr = rgmol.getGraphUnion();
            for (int i = 0; i < gr.getAtomCount(); i++) {
                MolAtom atom = gr.getAtom(i);
                if (atom.getAtno() == 134 && atom.getRgroup() > 999) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * V2 count fields are three characters wide (see appendEncodedInt(numatoms, 3)), so 999 is the
     * most they can hold.
     */
    private static boolean exceedsV2Limits(Molecule mol) {
        if (mol.getAtomCount() > 999 || mol.getBondCount() > 999) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes the molecule header block, i.e. the first 3 lines.
     */
    private void writeMolHeader(Molecule mol) {
        // Writes three lines: the molecule name; a program tag, a 10-digit timestamp, the
        // dimension and the energy; and the comment, with its line breaks flattened by
        // appendCommentLine.
        StringBuffer buffer = stringBuffer;
        
        // first line is the molecule name
        buffer.append(mol.getName());
        
        int dim = mol.getDim();
        
        // second line: program name, timestamp, dimension and energy
        buffer.append("\n  Mrv0541 ");
        writeTimestamp(100, 2);
        // The dimension becomes one digit plus 'D', e.g. dim 2 gives "2D". This assumes getDim is
        // between 0 and 9.
        buffer.append((char)('0' + dim));
        buffer.append("D");
        buffer.append("            "); // scaling factors I2 and F10.5, left blank
        writeEnergy(mol);
        buffer.append('\n');
        
        // third line is the comment line
        appendCommentLine(mol.getComment());
    }
    
    /**
     * Reads "Energy", or if that is absent "ENERGY", as a number. A missing or unparsable value,
     * or one of 1,000,000 and above, leaves the field blank.
     */
    private void writeEnergy(Molecule mol) {
        StringBuffer buffer = stringBuffer;
        Double energy = null;
        String property = mol.getProperty("Energy");
        if (property == null) {
            property = mol.getProperty("ENERGY");
        }
        if (property != null) {
            try {
                energy = Double.valueOf(property);
            } catch (NumberFormatException e) {
            }
        }
        if (energy != null) {
            // toPlainString avoids exponent notation; 12.3 gives "12.3". A value whose plain form
            // has no decimal point writes nothing.
            String energyS = BigDecimal.valueOf(energy.doubleValue()).toPlainString();
            int pointIndex = energyS.indexOf('.');
            if (pointIndex < 0)
                return;
            String intPart = energyS.substring(0, pointIndex);
            // Field layout: the integer part is right-aligned in six characters, followed by
            // exactly five decimals, truncated or zero-padded. For example, 12.3 gives "
            // 12.30000" and 3.1415926 gives "     3.14159".
            if (energy.doubleValue() < 1000000) {
                /* 
                 * Energy format is xxxxxx.xxxxx with leading spaces for short energies.
                 */
                // write leading spaces
                for (int i = 0; i < 6 - intPart.length(); i++)
                    buffer.append(' ');
                //compose energy value
                buffer.append(intPart);
                buffer.append('.');
                // at most 5 decimals
                int decimals = energyS.length() - pointIndex - 1;
                int endPos;
                int trailing0s;
                // For five or more decimals, endPos = pointIndex + 6 keeps five digits after the
                // point; fewer decimals are padded with trailing0s zeros.
                if (decimals >= 5) {
                    endPos = pointIndex + 6;
                    trailing0s = 0;
                } else {
                    endPos = energyS.length();
                    trailing0s = 5 - decimals;
                }
                buffer.append(energyS.substring(pointIndex + 1, endPos));
                //fill trailing 0s
                for (int i = 0; i < trailing0s; i++)
                    buffer.append('0');
            }
        }
    }
    
    /**
     * Writes a timestamp to <code>stringBuffer</code>.
     *
     * @param mod
     *      modulus to use in order to get the right number of
     *      digits for the year
     * @param num
     *      number of digits for the year
     */
    private void writeTimestamp(int mod, int num) {
        // Clears the compression flag, so appendEncodedInt calls after a header line (CTAB counts,
        // reaction counts) come out as plain text until an atom or bond line turns it on again.
        base64Mode = false;
        
        // Field order is month, day, year, hour and minute, each passed to appendRight. The year
        // keeps (year % mod) with num characters: mod 100 with 2 characters in molfile headers,
        // mod 10000 with 4 in reaction headers.
        appendRight(creationDate.getMonth() + 1, 2, '0');
        appendRight(creationDate.getDate(), 2, '0');
        appendRight((creationDate.getYear() + 1900) % mod, num, '0');
        appendRight(creationDate.getHours(), 2, '0');
        appendRight(creationDate.getMinutes(), 2, '0');
    }
    
    private void writeMolfile(Molecule mol, String format, AttachmentConverter attcon)
                      throws MolExportException {
        // The five "cs" formats allow base64-compressed atom and bond lines in V2 CTABs; V3 CTABs
        // ignore this flag.
        boolean usecompressedcoords = format.equals("csmol")
                || format.equals("cssdf")
                || format.equals("csrdf")
                || format.equals("csrgf")
                || format.equals("csrxn");
        int numatoms = mol.getAtomCount();
        int numbonds = mol.getBondCount();
        // compute coordinate scale field, if not provided by sobr export option
        if (!coordScaleSpecified) {
            // Without a "b" option, V2 2D coordinates are scaled by 15/28. For example, x = 28 is
            // written as 15.0000. V3 and 3D output keep a scale of 1.
            coordScale
                    = (getMolfileVersion() < 3 && mol.getDim() == 2
                    ? 15d / 28 : 1);
        }
        // The V3 CTAB keeps a fixed V2-style counts line whose version field says V3000; the real
        // counts follow in "M  V30 COUNTS".
        if (getMolfileVersion() == 3) {
            // MDL molfile V3000 format
            stringBuffer.append("  0  0  0     0  0            999 V3000\n");
            writeV3Ctab(mol, numatoms, numbonds, coordScale, false, attcon);
            // In V3000, R-group definitions follow the root CTAB inside the same molfile, before
            // the shared "M  END".
            if (mol instanceof RgMolecule) {
                writeRgroupsV3((RgMolecule)mol, coordScale, true, attcon);
            }
        } else {
            // Downward compatible V2000 format
            writeV2Ctab(mol, numatoms, numbonds, coordScale, usecompressedcoords, attcon);
        }
        // Also ends each R-group member CTAB and each reaction component when writeMolfile is
        // called for them.
        appendMEnd(mol);
    }

    /**
     * Writes one V2000 CTAB in four stages: counts line, atom block, bond block, then the property
     * lines. A first pass counts each atom feature to size the index arrays. The atom loop fills
     * them while writing atom lines, and the later property lines read them back. base64Mode is
     * toggled per atom and bond line and then cleared for the property section.
     */
    private void writeV2Ctab(Molecule mol, int numatoms, int numbonds, double scale, boolean allowBase64, AttachmentConverter attcon) {
        StringBuffer buffer = stringBuffer;
        
        int numsingatoms = 0;
        int numcharged = 0;
        int numradicals = 0;
        int numisotopic = 0;
        int numextvalence = 0;
        int numliteralRs = 0;
        // Atoms whose attachment data can be written as a single M APO entry; multiple-attachment
        // atoms are handled only by the V3 writer.
        List simpleAttachedAtomList  = attcon.getAtomListForSimpleAttachment();
        int numSimpleAttachedAtoms = simpleAttachedAtomList.size();
        
        int numLinks = 0;
        int numSubst = 0;
        int numUnsat = 0;
        int numRBC = 0;
        
        // count atom properties
        for (int i = 0; i < numatoms; i++) {
            // Counting pass. Each test here must match the one in the atom loop below; otherwise
            // the fill loop would overrun, or leave unused slots in, the arrays sized from these
            // counts.
            MolAtom atom = mol.getAtom(i);
            int atno = atom.getAtno();
            // Atoms with atno 128 or 129 carry an element list; their count goes into the counts
            // line and drives the M ALS loop.
            if (atno == 128 || atno == 129) {
                numsingatoms++;
            }
            if (atom.getCharge() != 0) {
                numcharged++;
            }
            if (atom.getRadical() != 0) {
                numradicals++;
            }
            // An isotope whose symbol is used as the atom label (see atomLabel) is not repeated in
            // M ISO.
            if (atom.getMassno() != 0 && !atom.isSpecIsotopeSymbolUsed()) {
                numisotopic++;
            }
            if (hasExtendedValence(atom)) {
                numextvalence++;
            }
            // Only R-group numbers 1 to 999 fit the four-character M RGP field; other numbers are
            // not written in V2.
            if (atno == 134) {
                int rg = atom.getRgroup();
                if (rg > 0 && rg < 1000) {
                    numliteralRs++;
                }
            }
            if (atom.isLinkNode()) {
                numLinks++;
            }
            if (atom.getQPropAsInt("s") != -1) {
                numSubst++;
            }
            if (atom.getQPropAsInt("rb") != -1) {
                numRBC++;
            }
            if (atom.getQPropAsInt("u") != -1) {
                numUnsat++;
            }
        }
        
        // Count bond properties
        int numcentertobonds = 0;
        for (int i = 0; i < numbonds; i++) {
            MolBond bond = mol.getBond(i);
            // Bond flag bits 0x1c0 are the traits; bonds with bit 0x100 set are listed later in
            // the M MRV CTU line.
            int traits = bond.getFlags() & 0x1c0;
            if ((traits & 0x100) != 0) {
                numcentertobonds++;
            }
        }
        
        // create index arrays for entries in atom block lines
        int[] chargedatoms = new int[numcharged];
        int[] radicalatoms = new int[numradicals];
        int[] isotopicatoms = new int[numisotopic];
        int[] literalRatoms = new int[numliteralRs];
        int[] literalRgroups = new int[numliteralRs];
        int[] substAtoms = new int[numSubst];
        int[] rbcAtoms = new int[numRBC];
        int[] unsatAtoms = new int[numUnsat];
        // Four arrays stay null when their count is zero. They are then never indexed, because the
        // fill loop uses the same tests as the counting pass.
        int[] linkNodes = numLinks != 0 ? new int[numLinks] : null;
        int[] extendedvalence = numextvalence != 0 ? new int[numextvalence] : null;
        int[] centertoatoms = numcentertobonds != 0 ? new int[numcentertobonds] : null;
        int[] simpleAttachedAtoms = numSimpleAttachedAtoms != 0 ? new int[numSimpleAttachedAtoms] : null;        
        int numberOfMaxLiteralRGroups = 0;
        
        // write CTAB head block
        appendEncodedInt(numatoms, 3);
        appendEncodedInt(numbonds, 3);
        appendEncodedInt(numsingatoms, 3);
        
        // Together with the three count fields above, completes the counts line, with the chiral
        // flag set from isAbsStereo.
        buffer.append("  0  ");
        buffer.append(mol.isAbsStereo() ? '1' : '0');
        buffer.append("  0            999 V2000\n");
        // write atom block lines
        
        int k = 0;
        // Fill cursors, one per index array; after the atom loop each equals its matching count,
        // and lin and attachedCount are used directly as line counts.
        int isotopicCount = 0;
        int radicalCount = 0; // count radicals        
        int literalRCount = 0;
        int attachedCount = 0;
        int centerToCount = 0; // counter for centereToAtoms
        int subst = 0;
        int extValenceCount = 0;
        int rbc = 0;
        int unsat = 0;
        int lin = 0;
        
        for (int i = 0; i < numatoms; i++) {
            MolAtom atom = mol.getAtom(i);
            int chg = atom.getCharge();
            int stereoparity = mol.getLocalParity(i);
            int valence = atom.getValenceProp();
            int amap = atom.getAtomMap();
            int rxs = atom.getReactionStereo();
            int iso = atom.getMassno();
            int atno = atom.getAtno();
            boolean stereoCare = atom.getStereoCare();
            // Compressed atom lines hold only coordinates, atomic number and parity. Any valence,
            // important implicit-H count, stereo care, atom map, reaction stereo or atno above 109
            // forces a plain line.
            boolean implicitH = isImplicitHcountImportant(atom);
            base64Mode = allowBase64 && valence == -1 && !implicitH
                    && !stereoCare && amap == 0 && rxs == 0 && atno <= 109;
            
            double z = atom.getZ();
            
            // cumulate atom block arrays
            if (chg != 0) {
                // Fill pass, in the same order and with the same tests as the counting pass; k is
                // reused later as a generic cursor.
                chargedatoms[k++] = i;
            }
            if (atom.getRadical() != 0) {
                radicalatoms[radicalCount++] = i;
            }
            if (iso != 0 && !atom.isSpecIsotopeSymbolUsed()) {
                isotopicatoms[isotopicCount++] = i;
            }
            if (hasExtendedValence(atom)) {
                extendedvalence[extValenceCount++] = i;
            }
            if (atno == 134) {
                int rg = atom.getRgroup();
                if (rg > 0 && rg < 1000) {
                    literalRatoms[literalRCount] = i;
                    if (rg > numberOfMaxLiteralRGroups) {
                        numberOfMaxLiteralRGroups = rg;
                    }
                    literalRgroups[literalRCount++] = rg;
                }
            }
            // contains is a linear search of the attachment list, so this step costs O(atoms ×
            // attached atoms).
            if (simpleAttachedAtomList.contains(atom)) {
                simpleAttachedAtoms[attachedCount++] = i;
            }
            if (atom.isLinkNode()) {
                linkNodes[lin++] = i;
            }
            if (atom.getQPropAsInt("s") != -1) {
                substAtoms[subst++] = i;
            }
            if (atom.getQPropAsInt("rb") != -1) {
                rbcAtoms[rbc++] = i;
            }
            if (atom.getQPropAsInt("u") != -1) {
                unsatAtoms[unsat++] = i;
            }
            
            // write atom block line
            appendEncodedDouble(scale * atom.getX());
            appendEncodedDouble(scale * atom.getY());
            
            // A compressed line has x and y as four base64 digits each, an optional z, then two
            // digits packing atno and parity, and no column separators.
            if (base64Mode) {
                double zs = scale * z;
                // z is omitted when the scaled value is within ±5e-5; it would round to 0.0000 at
                // four decimals anyway.
                if (zs < -5e-5 || zs > 5e-5) {
                    appendEncodedDouble(zs);
                }
                // Packs atno into the low seven bits and parity above them. For example, atno 6
                // with parity 1 gives 6 | 128 = 134, written as '6' then '2' (134 & 63 = 6, 134 >>
                // 6 = 2).
                appendEncodedInt(atno | (toMolParity(stereoparity) << 7), 2);
                buffer.append('\n');
            } else {
                // A plain atom line has three 10-character coordinates, the label left-aligned in
                // three characters, then fixed-width numeric columns.
                appendEncodedDouble(scale * z);
                
                buffer.append(' ');
                
                appendLeft(atomLabel(atom), 3);
                
                buffer.append(" 0");
                // Charges from -3 to +3 are coded as 4 - charge (e.g. +1 gives 3, -2 gives 6);
                // other charges write 0 here and rely on M CHG.
                appendEncodedInt(chargeCode(chg), 3);
                
                buffer.append("  ");
                buffer.append(toMolParity(stereoparity));
                
                // The H-count query property is written as count + 1, so an unset value (-1) gives
                // 0 and 2 gives 3; counts of 9 or more give 0.
                int hc = atom.getQPropAsInt("H");
                buffer.append("  ");
                buffer.append(hc < 9 ? (hc + 1) : 0);
                buffer.append("  ");
                buffer.append(stereoCare ? '1' : '0');
                
                // The valence column writes 15 for a valence of 0, the value itself for positive
                // valences and 0 when unset (-1).
                appendEncodedInt(valence == 0 ? 15 : (valence > 0 ? valence : 0), 3);
                buffer.append("  0  0  0");
                appendEncodedInt(amap, 3);
                appendEncodedInt(rxs, 3);
                buffer.append("  0\n");
            }
        }
        
        // write bond block lines
        for (int i = 0; i < numbonds; i++) {
            // Bond lines use 1-based atom indexes; flag masks split the type (0xf), wedge bits
            // (0x30), traits (0x1c0), topology (0xc00) and reaction stereo (0xf000).
            MolBond bond = mol.getBond(i);
            int flags = bond.getFlags();
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            int atr1index = mol.indexOf(atom1);
            int atr2index = mol.indexOf(atom2);
            int topology = flags & 0xc00;
            int reactionstereo = flags & 0xf000;
            int type = flags & 0xf;
            int stereo = flags & 0x30;
            int traits = flags & 0x1c0;
            if ((traits & 0x100) != 0) {
                centertoatoms[centerToCount++] = i;
            }
            // Stereo code: a bold bond starts at 1. A double bond with both the CIS and TRANS
            // traits gets 3. For other bonds, wedge bits 0x10, 0x20 and 0x30 give 1, 6 and 4.
            int stereocode = 0;
            if (bond.isBold()) {
                stereocode = 1;
            }
            if (type == 2) {
                if ((traits & (CIS | TRANS)) == (CIS | TRANS)) {
                    stereocode = 3;
                }
            } else if (stereo == 0x10) {
                stereocode = 1;
            } else if (stereo == 0x20) {
                stereocode = 6;
            } else if (stereo == 0x30) {
                stereocode = 4;
            }
            // A bond line is compressed only when the bond has no topology constraint; the atom
            // indexes then take two base64 digits each instead of three columns.
            base64Mode = topology == 0 && allowBase64;
            int coordwidth = base64Mode ? 2 : 3;
            appendEncodedInt(atr1index + 1, coordwidth);
            appendEncodedInt(atr2index + 1, coordwidth);
            if (base64Mode) {
                // Packs type and stereo code into one digit, e.g. type 1 with code 1 gives 1 | 8 =
                // 9, written as '9'.
                appendEncodedInt(type | (stereocode << 3), 1);
                buffer.append('\n');
            } else {
                buffer.append("  ");
                // Bond type 0 is written as 8, so the coordinate bonds retyped by
                // convertCoordinateBondsToData appear as 8.
                buffer.append((char)(type == 0 ? ('0' + 8) : ('0' + type)));
                buffer.append("  ");
                buffer.append((char)('0' + stereocode));
                buffer.append("  0  ");
                // Topology 1024 is written as 1; any other nonzero topology as 2.
                buffer.append(topology == 0 ? '0' : (topology == 1024 ? '1' : '2'));
                
                // Reaction-stereo flag values map to -1, 1, 2, 4, 8 or 12; an unknown value, or
                // none, writes 0.
                if (reactionstereo > 0) {
                    if (reactionstereo == 20480) {
                        buffer.append(" -1\n");
                    } else if (reactionstereo == 4096) {
                        buffer.append("  1\n");
                    } else if (reactionstereo == 24576) {
                        buffer.append("  2\n");
                    } else if (reactionstereo == 8192) {
                        buffer.append("  4\n");
                    } else if (reactionstereo == 12288) {
                        buffer.append("  8\n");
                    } else if (reactionstereo == 16384) {
                        buffer.append(" 12\n");
                    } else {
                        buffer.append("  0\n");
                    }
                } else {
                    buffer.append("  0\n");
                }
            }
        }
        
        // write atom-property block lines
        base64Mode = false;
        
        // non-single atom lines
        for (int i = 0; i < numatoms; i++) {
            // Element-list atoms get an extra line with index, F or T and at most five element
            // numbers; the full list follows in M ALS.
            MolAtom atom = mol.getAtom(i);
            int atno = atom.getAtno();
            int[] lst = atom.getList();
            int lstlen = (lst == null) ? 0 : lst.length;
            if (lstlen != 0 && (atno == 128 || atno == 129)) {
                if (lstlen > 5) {
                    lstlen = 5;
                }
                appendEncodedInt(i + 1, 3);
                buffer.append(atno == 128 ? " F" : " T");
                appendEncodedInt(lstlen, 5);
                for (int j = 0; j < lstlen; j++) {
                    appendEncodedInt(lst[j], 4);
                }
                buffer.append('\n');
            }
        }
        
        // aliases
        int listAtomIndex = -1;
        // Aliases are converted to short TeX first; empty or null results are skipped.
        for (int i = 0; i < numatoms; i++) {
            MolAtom atom = mol.getAtom(i);
            String aliass = atom.getAliasstr();
            aliass = toShortTeX(aliass);
            if (aliass != null && aliass.length() != 0) {
                // Pseudo atoms with aliases of three characters or fewer already appear as the
                // atom-block label. Longer ones, and those isSpecBeilsteinGeneric accepts, get an
                // "A" record whose second line is the alias, quoted only for non-generic pseudo
                // atoms.
                boolean pseudoAtom = atom.getAtno() == 136;
                boolean specBeilsteinAlias = pseudoAtom
                        && MolfileUtil.isSpecBeilsteinGeneric(aliass);
                // short pseudo atom labels are written in the atom block
                if (!pseudoAtom || aliass.length() > 3 || specBeilsteinAlias) {
                    buffer.append("A  ");
                    appendEncodedInt(i + 1, 3);
                    buffer.append('\n');
                    boolean quoted = pseudoAtom && !specBeilsteinAlias;
                    if (quoted) {
                        buffer.append('\'');
                    }
                    buffer.append(aliass);
                    if (quoted) {
                        buffer.append('\'');
                    }
                    buffer.append('\n');
                }
            }
        }
        
        // aliases (V lines)
        for(int i = 0; i < numatoms; i++) {
            // Each non-empty extra label becomes a V record carrying the 1-based atom index and
            // the text on one line.
            MolAtom atom = mol.getAtom(i);
            String extraLabel = atom.getExtraLabel();
            if(extraLabel != null && extraLabel.length() > 0) {
                buffer.append("V  ");
                appendEncodedInt(i + 1, 3);
                buffer.append(" ");
                buffer.append(extraLabel);
                buffer.append('\n');
            }
        }

        // atom lists
        for (int i = 0; i < numsingatoms; i++) {
            // listAtomIndex moves forward to the next atom with atno 128 or 129, once per counted
            // list atom; the counting pass guarantees that many exist.
            MolAtom atom;
            int atno;
            do {
                listAtomIndex++;
                atom = mol.getAtom(listAtomIndex);
                atno = atom.getAtno();
            } while (atno != 128 && atno != 129);
            buffer.append("M  ALS ");
            appendEncodedInt(listAtomIndex + 1, 3);
            int[] acatoms = atom.getList();
            int numats = acatoms != null ? acatoms.length : 0;
            appendEncodedInt(numats, 3);
            buffer.append(atno == 128 ? " F " : " T ");
            for (int j = 0; j < numats; j++) {
                appendLeft(MolAtom.symbolOf(acatoms[j]), 4);
            }
            buffer.append('\n');
        }
        
        // charges
        if (numcharged != 0) {
            // Up to eight (atom, value) pairs per line; 19 charged atoms give lines of 8, 8 and 3.
            // RAD, ISO, RGP, SUB, RBC, UNS, STY and SPL are chunked the same way.
            k = 0;
            while (k < numcharged) {
                int sn = numcharged - k < 8 ? numcharged - k : 8;
                if (sn == 0) {
                    sn = 8;
                }
                buffer.append("M  CHG");
                appendEncodedInt(sn, 3);
                for (int i = 0; i < sn; i++) {
                    appendEncodedInt(chargedatoms[k] + 1, 4);
                    appendEncodedInt(mol.getAtom(chargedatoms[k]).getCharge(), 4);
                    k++;
                }
                buffer.append('\n');
            }
        }
        
        // radicals
        if (numradicals != 0) {
            k = 0;
            while (k < numradicals) {
                int sn = numradicals - k < 8 ? numradicals - k : 8;
                if (sn == 0) {
                    sn = 8;
                }
                buffer.append("M  RAD");
                appendEncodedInt(sn, 3);
                for (int i = 0; i < sn; i++) {
                    // Radical codes come from radicalCode; an unmapped radical value is written as
                    // 0.
                    appendEncodedInt(radicalatoms[k] + 1, 4);
                    appendEncodedInt(
                            radicalCode(mol.getAtom(radicalatoms[k]).getRadical()),
                            4);
                    k++;
                }
                buffer.append('\n');
            }
        }
        
        // isotopes
        if (numisotopic != 0) {
            k = 0;
            while (k < numisotopic) {
                int sn = numisotopic - k < 8 ? numisotopic - k : 8;
                if (sn == 0) {
                    sn = 8;
                }
                buffer.append("M  ISO");
                appendEncodedInt(sn, 3);
                for (int i = 0; i < sn; i++) {
                    appendEncodedInt(isotopicatoms[k] + 1, 4);
                    appendEncodedInt(mol.getAtom(isotopicatoms[k]).getMassno(), 4);
                    k++;
                }
                buffer.append('\n');
            }
        }
                
        // Rgroup information
        writeRgroupLogic(mol);

        // Rg labels
        if (numliteralRs != 0) {
            // R-atom labels pair each 1-based atom index with its R-group number from
            // literalRgroups.
            k = 0;
            while (k < numliteralRs) {
                int sn = numliteralRs - k < 8 ? numliteralRs - k : 8;
                if (sn == 0) {
                    sn = 8;
                }
                buffer.append("M  RGP");
                appendEncodedInt(sn, 3);
                for (int i = 0; i < sn; i++) {
                    appendEncodedInt(literalRatoms[k] + 1, 4);
                    int n = literalRgroups[k];
                    if (n < 0) {
                        n = numberOfMaxLiteralRGroups - n;
                    }
                    appendEncodedInt(n, 4);
                    k++;
                }
                buffer.append('\n');
            }
        }        
        
        // attachment points
        if (attachedCount != 0) {
            // All simple attachment points share one line, with no eight-entry chunking. The order
            // value is taken from the attachment converter.
            buffer.append("M  APO");
            appendEncodedInt(attachedCount, 3);
            for (int i = 0; i < attachedCount; i++) {
                int j = simpleAttachedAtoms[i];
                appendEncodedInt(j + 1, 4);
                appendEncodedInt(attcon.getOrderValue(mol.getAtom(j)), 4);
            }
            buffer.append('\n');
        }
        
        // Link nodes
        if (lin != 0) {
            // Link-node lines hold at most four entries, each with atom index, maximum repetitions
            // and two outer atom indexes.
            k = 0;
            while (k < lin) {
                int sn = lin - k < 4 ? lin - k : 4;
                if (sn == 0) {
                    sn = 4;
                }
                buffer.append("M  LIN");
                appendEncodedInt(sn, 3);
                for (int i = 0; i < sn; i++) {
                    appendEncodedInt(linkNodes[k] + 1, 4);
                    MolAtom lNode = mol.getAtom(linkNodes[k]);
                    appendEncodedInt(lNode.getMaxRepetitions(), 4);
                    // Outer atoms are stored as ligand positions of the node. A position of -1, or
                    // one beyond the bond count, means no outer atom and is written as 0.
                    int idx1 = lNode.getLinkNodeOuterAtom(0);
                    int idx2 = lNode.getLinkNodeOuterAtom(1);
                    int outerIndex1 = -1;
                    if (idx1 != -1 && idx1 < lNode.getBondCount()) {
                        outerIndex1 = mol.indexOf(lNode.getLigand(idx1));
                    }
                    int outerIndex2 = -1;
                    if (idx2 != -1 && idx2 < lNode.getBondCount()) {
                        outerIndex2 = mol.indexOf(lNode.getLigand(idx2));
                    }
                    // The two outer indexes are written in ascending order; e.g. outer atoms 7 and
                    // 2 (0-based) become 3 then 8.
                    if (outerIndex1 > outerIndex2) {
                        int x = outerIndex1;
                        outerIndex1 = outerIndex2;
                        outerIndex2 = x;
                    }
                    appendEncodedInt(outerIndex1 + 1, 4);
                    appendEncodedInt(outerIndex2 + 1, 4);
                    k++;
                }
                buffer.append('\n');
            }
        }
        
        // Substitutions counts
        if (numSubst != 0) {
            // A substitution count of 0 is written as -1; ring bond counts below follow the same
            // rule.
            k = 0;
            while (k < numSubst) {
                int sn = numSubst - k < 8 ? numSubst - k : 8;
                if (sn == 0) {
                    sn = 8;
                }
                buffer.append("M  SUB");
                appendEncodedInt(sn, 3);
                for (int i = 0; i < sn; i++) {
                    appendEncodedInt(substAtoms[k] + 1, 4);
                    int v = mol.getAtom(substAtoms[k]).getQPropAsInt("s");
                    // 0 is written as -1
                    if (v == 0) {
                        v = -1;
                    }
                    appendEncodedInt(v, 4);
                    k++;
                }
                buffer.append('\n');
            }
        }
        
        // Ring bond counts
        if (numRBC != 0) {
            k = 0;
            while (k < numRBC) {
                int sn = numRBC - k < 8 ? numRBC - k : 8;
                if (sn == 0) {
                    sn = 8;
                }
                buffer.append("M  RBC");
                appendEncodedInt(sn, 3);
                for (int i = 0; i < sn; i++) {
                    appendEncodedInt(rbcAtoms[k] + 1, 4);
                    int v = mol.getAtom(rbcAtoms[k]).getQPropAsInt("rb");
                    if (v == 0) {
                        v = -1;
                    }
                    appendEncodedInt(v, 4);
                    k++;
                }
                buffer.append('\n');
            }
        }
        
        // Unsaturation annotation
        if (numUnsat != 0) {
            k = 0;
            while (k < numUnsat) {
                int sn = numUnsat - k < 8 ? numUnsat - k : 8;
                if (sn == 0) {
                    sn = 8;
                }
                buffer.append("M  UNS");
                appendEncodedInt(sn, 3);
                for (int i = 0; i < sn; i++) {
                    appendEncodedInt(unsatAtoms[k] + 1, 4);
                    // Unsaturation values are written exactly as getQPropAsInt("u") returns them.
                    appendEncodedInt(mol.getAtom(unsatAtoms[k]).getQPropAsInt("u"), 4);
                    k++;
                }
                buffer.append('\n');
            }
        }
        
        // SGroups
        int numsgroups = mol.getSgroupCount();
        // pairs of (sgroup index, parent sgroup index)
        List<Integer> sgroupParents = null;
        // S-groups are numbered from 1 in molecule order; each STY entry pairs the number with the
        // type name from SGROUP_TYPENAMES.
        if (numsgroups != 0) {
            k = 0;
            while (k < numsgroups) {
                int sn = numsgroups - k < 8 ? numsgroups - k : 8;
                if (sn == 0) {
                    sn = 8;
                }
                buffer.append("M  STY");
                appendEncodedInt(sn, 3);
                for (int i = 0; i < sn; i++) {
                    Sgroup sg = mol.getSgroup(k);
                    appendEncodedInt(k + 1, 4);
                    buffer.append(' ');
                    
                    int stype = sg.getType();
                    
                    buffer.append(MolfileUtil.SGROUP_TYPENAMES[stype]);
                    
                    Sgroup parentSgroup = sg.getParentSgroup();
                    // Child-parent pairs are collected while writing STY, so SPL lines come after
                    // all STY lines; indexes are 0-based in the list and written 1-based.
                    if (parentSgroup != null) {
                        if (sgroupParents == null) {
                            sgroupParents = new ArrayList<>();
                        }
                        sgroupParents.add(Integer.valueOf(k));
                        sgroupParents.add(Integer.valueOf(mol.indexOf(parentSgroup)));
                        // deferred: SPL
                    }
                    
                    k++;
                }
                buffer.append('\n');
            }
        }
        if (sgroupParents != null) {
            k = 0;
            int numParents = sgroupParents.size() / 2;
            while (k < numParents) {
                int sn = numParents - k < 8 ? numParents - k : 8;
                if (sn == 0) {
                    sn = 8;
                }
                buffer.append("M  SPL");
                appendEncodedInt(sn, 3);
                for (int i = 0; i < sn; i++) {
                    int child = sgroupParents.get(2 * k);
                    int parent = sgroupParents.get(2 * k + 1);
                    appendEncodedInt(child + 1, 4);
                    appendEncodedInt(parent + 1, 4);
                    k++;
                }
                
                buffer.append('\n');
            }
        }
        
        // SNC lines pair each S-group that isOrderedComponentSgroup accepts with its component
        // number. The inner while skips other S-groups, so k counts only the ones written.
        int ocnum = mol.countOrderedComponentSgroups();
        if (ocnum != 0) {
            k = ocnum;
            int j = 0;
            while (j < numsgroups && k != 0) {
                int sn = k < 8 ? k : 8;
                if (sn == 0) {
                    sn = 8;
                }
                buffer.append("M  SNC");
                appendEncodedInt(sn, 3);
                for (int i = 0; i < sn; i++) {
                    while (!mol.getSgroup(j).isOrderedComponentSgroup())
                        j++;
                    Sgroup sg = mol.getSgroup(j);
                    appendEncodedInt(j + 1, 4);
                    String subscript = sg.getSubscript();
                    // The component number is the subscript without its first character, parsed as
                    // an integer; a subscript whose tail is not numeric throws
                    // NumberFormatException.
                    int componentNumber = Integer.parseInt(subscript.substring(1));
                    appendEncodedInt(componentNumber, 4);
                    k--;
                    j++;
                }
                buffer.append('\n');
            }
        }
        
        // S-groups whose first bracket is of type 0 are listed with display type 1, one pair per
        // group, all on one line.
        List parenBracketsSGs = findParenBracketSgroups(mol);
        int numParenBrackets = parenBracketsSGs.size();
        if (numParenBrackets != 0) {
            buffer.append("M  SBT");
            appendEncodedInt(numParenBrackets, 3);
            for (int i = 0; i < numParenBrackets; i++) {
                appendEncodedInt(((Integer)parenBracketsSGs.get(i)).intValue() + 1, 4);
                appendEncodedInt(1, 4);
            }
            buffer.append('\n');
        }
        
        // write out all remaining S-group property lines
        for (int i = 1; i <= numsgroups; i++) {
            // Per-S-group property lines use the 1-based number i, so they match the STY numbering
            // above.
            Sgroup sgroup = mol.getSgroup(i - 1);
            int stype = sgroup.getType();
            int subtype = sgroup.getSubType();
            // Each SST line carries a count of 1 and one S-group.
            if (subtype != 0) {
                buffer.append("M  SST  1");
                appendEncodedInt(i, 4);
                buffer.append(' ');
                buffer.append(sgroupSubTypeNames[subtype]);
                buffer.append('\n');
            }
            int connectivity = sgroup.getConnectivity();
            if (connectivity != 0) {
                buffer.append("M  SCN  1");
                appendEncodedInt(i, 4);
                buffer.append(' ');
                buffer.append(connectivityNames[connectivity]);
                buffer.append(" \n");
            }
            
            // SAL
            int numatoms1 = sgroup.getAtomCount();
            // SAL lists member atoms in chunks of at most 15, e.g. 31 atoms give 15, 15 and 1. For
            // exactly 30 atoms the condition gives 15 and then 15.
            int lineStart = 0;
            while (lineStart < numatoms1) {
                int sn = (lineStart < numatoms1 - 15) ? 15 : numatoms1 - lineStart;
                buffer.append("M  SAL");
                appendEncodedInt(i, 4);
                appendEncodedInt(sn, 3);
                int lineEnd = lineStart + sn;
                for (int j = lineStart; j < lineEnd; j++) {
                    appendEncodedInt(mol.indexOf(sgroup.getAtom(j)) + 1, 4);
                }
                buffer.append('\n');
                lineStart = lineEnd;
            }
            // SPA
            if (sgroup instanceof MultipleSgroup) {
                // Multiple S-groups also list their repeating-unit atoms in SPA lines, chunked the
                // same way.
                MultipleSgroup xgroup = (MultipleSgroup)sgroup;
                numatoms1 = xgroup.getRepeatingUnitAtomCount();
                lineStart = 0;
                while (lineStart < numatoms1) {
                    int sn = (lineStart < numatoms1 - 15) ? 15 : numatoms1 - lineStart;
                    buffer.append("M  SPA");
                    appendEncodedInt(i, 4);
                    appendEncodedInt(sn, 3);
                    int lineEnd = lineStart + sn;
                    for (int j = lineStart; j < lineEnd; j++) {
                        appendEncodedInt(mol.indexOf(xgroup.getRepeatingUnitAtom(j)) + 1, 4);
                    }
                    buffer.append('\n');
                    lineStart = lineEnd;
                }
            }
            
            // SDI
            if (stype != 0 && stype != 10
                    && sgroup.hasBrackets()
                    && sgroup.getBracketCount() == 0) {
                // Brackets are computed by DrawingUtil when an S-group needs brackets but stores
                // none; type 0 and type 10 groups are excluded. Two brackets are assumed and
                // written in reverse order, each as x1 y1 x2 y2.
                double[][] brks = DrawingUtil.getBracketCoords(sgroup);
                for (int j = 0; j < brks.length; j++) {
                    buffer.append("M  SDI");
                    appendEncodedInt(i, 4);
                    appendEncodedInt(4, 3);
                    for (int coord = 0; coord < 6; coord++) {
                        if (coord % 3 != 2) { // skip Z coordinate values
                            appendEncodedDouble(scale * brks[1 - j][coord]);
                        }
                    }
                    buffer.append('\n');
                }
            }
            
            // Stored brackets come from getBracketCoordinates, each 9-value array giving one SDI
            // line made of the first two points without z.
            if (sgroup.getBracketCount() != 0) {
                double[][] brks = getBracketCoordinates(sgroup);
                for (int j = 0; j < brks.length; j++) {
                    buffer.append("M  SDI");
                    appendEncodedInt(i, 4);
                    appendEncodedInt(4, 3);
                    for (int coord = 0; coord < 6; coord++) {
                        if (coord % 3 != 2) { // skip Z coordinate values
                            appendEncodedDouble(scale * brks[j][coord]);
                        }
                    }
                    buffer.append('\n');
                }
            }
            // CRS
            if (sgroup instanceof RepeatingUnitSgroup) {
                // Repeating-unit groups list their bond-connection information in CRS lines of at
                // most 15 bonds.
                MolBond[] links = ((RepeatingUnitSgroup)sgroup).getBondConnectionInfo();
                if (links != null) {
                    lineStart = 0;
                    while (lineStart < links.length) {
                        int sn = (lineStart < links.length - 15) ? 15 : links.length - lineStart;
                        buffer.append("M  CRS");
                        appendEncodedInt(i, 4);
                        appendEncodedInt(sn, 3);
                        int lineEnd = lineStart + sn;
                        for (int j = lineStart; j < lineEnd; j++) {
                            appendEncodedInt(mol.indexOf(links[j]) + 1, 4);
                        }
                        buffer.append('\n');
                        lineStart = lineEnd;
                    }
                }
            }
            
            // SBL
            if (stype == 0 || stype == 1 || sgroup instanceof RepeatingUnitSgroup) {
                // Crossing bonds are written for types 0 and 1 and for repeating units; the SAP
                // and SMT lines below follow the same type checks.
                MolBond[] xbonds = sgroup.findCrossingBonds();
                lineStart = 0;
                while (lineStart < xbonds.length) {
                    int sn = (lineStart < xbonds.length - 15) ? 15 : xbonds.length - lineStart;
                    buffer.append("M  SBL");
                    appendEncodedInt(i, 4);
                    appendEncodedInt(sn, 3);
                    int lineEnd = lineStart + sn;
                    for (int j = lineStart; j < lineEnd; j++) {
                        appendEncodedInt(mol.indexOf(xbonds[j]) + 1, 4);
                    }
                    buffer.append('\n');
                    lineStart = lineEnd;
                }
            }
            
            // SMT
            if (stype == 0 || sgroup instanceof RepeatingUnitSgroup) {
                // Type 0 labels are converted to short TeX; repeating-unit subscripts are written
                // as stored; empty labels write no line.
                String label = (stype == 0)
                        ? toShortTeX(sgroup.getSubscript())
                        : sgroup.getSubscript();
                if (label.length() != 0) {
                    buffer.append("M  SMT");
                    appendEncodedInt(i, 4);
                    buffer.append(' ');
                    buffer.append(label);
                    buffer.append('\n');
                }
            }
            
            // Type 1 groups put their multiplier in the SMT line instead of a label.
            if (stype == 1) {
                buffer.append("M  SMT");
                appendEncodedInt(i, 4);
                buffer.append(' ');
                buffer.append(((MultipleSgroup)sgroup).getMultiplier());
                buffer.append('\n');
            }
            
            // SAP
            if (stype == 0) {
                // An attach value of 1 or 2 gives one SAP line with that point. A value of 3 gives
                // two lines, for points 1 and 2, on the same atom.
                int anum = sgroup.getAtomCount();
                boolean attFound = false;
                for (int j = 0; j < anum; j++) {
                    MolAtom atom = sgroup.getAtom(j);
                    int aindex = mol.indexOf(atom);
                    if (atom.getAttach() == 1
                            || atom.getAttach() == 2) {
                        appendSapLine(buffer, i, aindex, atom.getAttach());
                        attFound = true;
                    } else if (atom.getAttach() == 3) {
                        appendSapLine(buffer, i, aindex, 1);
                        appendSapLine(buffer, i, aindex, 2);
                        attFound = true;
                    }
                }
                // The CXN class line is written once per group that has any SAP line.
                if (attFound) {
                    appendCxnAttachment(buffer, i);
                }
            }
            
            // SDT, SDD, SCD, SED
            if (stype == 10) {
                // Type 10 S-groups are data groups; writeDataSgroup casts to DataSgroup.
                writeDataSgroup(sgroup, i);
            }
            
            // The expanded-state line is written only for expandable groups that getXState reports
            // as 1 and that are currently expanded.
            if (sgroup.getXState() == 1 && sgroup instanceof Expandable
                    && ((Expandable)sgroup).isExpanded()) {
                buffer.append("M  SDS EXP  1");
                appendEncodedInt(i, 4);
                buffer.append('\n');
            }
            
        }
               
        // atoms with query properties or extended valence
        for (int i = 0; i < extValenceCount; i++) {
            // Atoms that hasExtendedValence flags get an MRV SMA line with their query symbol,
            // built by getAtomSymbol(33, -1, null, null).
            buffer.append("M  MRV SMA");
            int pos = extendedvalence[i];
            appendEncodedInt(pos + 1, 4);
            buffer.append(' ');
            buffer.append(mol.getAtom(pos).getAtomSymbol(33, -1, null, null));
            buffer.append('\n');
        }

        if (centerToCount != 0) {
            // Bonds collected in centertoatoms share one MRV CTU line: a count, then 1-based bond
            // indexes with no chunking.
            buffer.append("M  MRV CTU");
            appendEncodedInt(centerToCount, 3);
            for (int i = 0; i < centerToCount; i++) {
                appendEncodedInt(centertoatoms[i] + 1, 4);
            }
            buffer.append('\n');
        }     
    }
    
    /**
     * Writes a CXN class line for S-group i, used after SAP lines.
     */
    private void appendCxnAttachment(StringBuffer buffer, int i) {
        buffer.append("M  SCL");
        appendEncodedInt(i, 4);
        buffer.append(' ');
        buffer.append("CXN");
        buffer.append('\n');
    }
    
    /**
     * Writes one SAP line. For example, group 2, atom index 4 and point 1 give fields 2, count 1,
     * atom 5, leaving atom 0 and point 1.
     */
    private void appendSapLine(StringBuffer buffer, int i, int aindex, int point) {
        buffer.append("M  SAP");
        appendEncodedInt(i, 4);
        appendEncodedInt(1, 3);
        appendEncodedInt(aindex + 1, 4);
        appendEncodedInt(0, 4); // no leaving atom
        appendEncodedInt(point, 3);
        buffer.append('\n');
    }
    
    /**
     * Parity values 0, 1 and 2 pass through unchanged; every other value becomes 3.
     */
    private static int toMolParity(int parity) {
        return parity == 0 ? 0 :
            parity == 1 ? 1 :
            parity == 2 ? 2 : 3;
    }
    
    /**
     * Returns one 9-value array per written bracket. With orientation 4 each stored bracket
     * becomes one segment from its point 0 to point 3. Otherwise the first stored bracket supplies
     * two segments, point 3 to 0 and point 1 to 2. Groups without stored brackets fall back to
     * DrawingUtil coordinates.
     */
    private double[][] getBracketCoordinates(Sgroup sgroup) {
        double[][] brackets = null;
        if (sgroup.getBracketCount() != 0) {
            ArrayList bracks = sgroup.getBrackets();
            // check if type1 orientation
            if (((MBracket)bracks.get(0)).getBracketOrientation() == 4) {
                // export one bracket for each subscript SG
                brackets = new double[sgroup.getBracketCount()][];
                // Iterates from the last bracket down, but each result goes to the same index j,
                // so the array order matches the stored order.
                for (int j = bracks.size() - 1; j > -1; j--) {
                    brackets[j] = bracketEndpoints( ((MObject)bracks.get(j)).getPoint(0).getLocation(),
                            ((MObject)bracks.get(j)).getPoint(3).getLocation() );
                }
            } else { // pair of square brackets
                brackets = new double[2][];               
                brackets[0] = bracketEndpoints(((MObject)bracks.get(0)).getPoint(3).getLocation(), ((MObject)bracks.get(0)).getPoint(0).getLocation());
                brackets[1] = bracketEndpoints(((MObject)bracks.get(0)).getPoint(1).getLocation(), ((MObject)bracks.get(0)).getPoint(2).getLocation());
            }
        } else if (sgroup instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup repgroup = (RepeatingUnitSgroup)sgroup;
            if (repgroup.findCrossingBonds().length > 0) {
                if (repgroup.getHeadCrossingBonds() != null && repgroup.getTailCrossingBonds() != null) {
                    brackets = DrawingUtil.getBracketCoords(repgroup);
                } else {
                    brackets = DrawingUtil.getSimpleBracketCoords(repgroup);
                }
                
            } else {
                brackets = DrawingUtil.getBracketCoordsfromChildren(repgroup);
            }
        } else {
            // fallback
            brackets = DrawingUtil.getBracketCoordsfromChildren(sgroup);
        }
        return brackets;
    }
    
    /**
     * Packs start and end points as x, y, z each and zeroes the last three slots. V2 SDI reads
     * indexes 0, 1, 3 and 4; V3 BRKXYZ writes all nine.
     */
    private double[] bracketEndpoints(DPoint3 start, DPoint3 end) {
        double[] points = new double[9];
        points[0] = start.x;
        points[1] = start.y;
        points[2] = start.z;
        points[3] = end.x;
        points[4] = end.y;
        points[5] = end.z;
        points[6] = 0;
        points[7] = 0;
        points[8] = 0;
        return points;
    }

    /**
     * Writes SDT with fixed-width columns: field name in 30 characters, field type in 2, units in
     * 20, query code in 2, then the query operator. SDD comes next, then an optional context line,
     * then the data.
     */
    private void writeDataSgroup(Sgroup sgroup, int i) {
        DataSgroup dataSg = (DataSgroup)sgroup;
        StringBuffer buffer = stringBuffer;
        
        buffer.append("M  SDT");
        appendEncodedInt(i, 4);
        buffer.append(' ');
        appendLeft(dataSg.getFieldName(), 30);
        String type = "  ";
        // Field types 1, 2 and 3 give F, N and T; any other type leaves the column blank.
        if (dataSg.getFieldType() == 1) {
            type = "F ";
        } else if (dataSg.getFieldType() == 2) {
            type = "N ";
        } else if (dataSg.getFieldType() == 3) {
            type = "T ";
        }
        appendLeft(type, 2);
        appendLeft(dataSg.getUnits(), 20);
        appendLeft(dataSg.getQueryCode(), 2);
        buffer.append(dataSg.getQueryOp() == null ? "" : dataSg.getQueryOp());
        buffer.append("\n");
        buffer.append("M  SDD");
        appendEncodedInt(i, 4);
        buffer.append(' ');
        // The display line comes from formatDataDisplay, which swaps stringBuffer, so nothing it
        // writes lands between the SDD prefix and the trailing spaces.
        buffer.append(formatDataDisplay(dataSg));
        buffer.append("  \n");

        // A context id other than -1 gets an extra MRV SDD line.
        if (dataSg.getContextId() != -1) {
            buffer.append("M  MRV SDD");
            appendEncodedInt(i, 4);
            appendEncodedInt(dataSg.getContextId(), 3);
            buffer.append("\n");
        }

        for (int j = 0; j < dataSg.getDataLineCount(); j++) {
            writeDataLines(dataSg.getDataLine(j), buffer, i);
        }
    }
    
    /**
     * Data text is cut into 69-character SCD lines, ending with one SED line. For example, 150
     * characters give SCD 69, SCD 69 and SED 12. Shorter text gives only SED.
     */
    private void writeDataLines(String lines, StringBuffer buffer, int i) {
        String lineBlock = lines;
        while (lineBlock.length() > 69) {
            buffer.append("M  SCD");
            appendEncodedInt(i, 4);
            buffer.append(' ');
            buffer.append(lineBlock.substring(0, 69));
            buffer.append('\n');
            lineBlock = lineBlock.substring(69);
        }
        buffer.append("M  SED");
        appendEncodedInt(i, 4);
        buffer.append(' ');
        buffer.append(lineBlock);
        buffer.append('\n');
    }
    
    /**
     * Charges 1 to 3 give 3 to 1 and -1 to -3 give 5 to 7, via 4 - charge; charge 0 and charges
     * beyond ±3 give 0.
     */
    private int chargeCode(int charge) {
        if (charge == 0) {
            return 0;
        }
        return (charge >= -3 && charge <= 3) ? (4 - charge) : 0;
    }
    
    /**
     * Counts pseudo atoms (atno 136) that isSpecBeilsteinGeneric accepts; writeV3Ctab adds this
     * count to the S-group count and writes each one as an extra SUP group.
     */
    private static int countBeilsteinAtoms(MoleculeGraph gr) {
        int count = 0;
        for (int i = 0, n = gr.getAtomCount(); i < n; i++) {
            MolAtom atom = gr.getAtom(i);
            if (atom.getAtno() == 136
                    && MolfileUtil.isSpecBeilsteinGeneric(atom.getAliasstr())) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Writes one V3000 CTAB: counts, atom block, optional bond block, then link nodes, S-groups
     * and stereo collections, in that order. Keyword properties are built in propBuffer and passed
     * to appendWrapped. lineStartPos must point at the start of the current output line for
     * wrapping to measure columns correctly.
     */
    private void writeV3Ctab(Molecule mol, int numatoms, int numbonds, double scale,
                             boolean isInRgroup, AttachmentConverter attcon) {
        StringBuffer buffer = stringBuffer;
        StringBuffer propBuffer = new StringBuffer();
        buffer.append("M  V30 BEGIN CTAB\nM  V30 COUNTS ");
        buffer.append(numatoms);
        buffer.append(' ');
        buffer.append(numbonds);
        buffer.append(' ');
        // Beilstein generic atoms are written as superatom S-groups
        int beilstCount = countBeilsteinAtoms(mol);
        int sgroupCount = countWritableSgroups(mol, isInRgroup);
        ArrayList multipleAttachmentAtomList = attcon.getAtomListForMultipleAttachment();
               
        // The S-group count includes the generic superatoms written ahead of the real S-groups,
        // and excludes S-groups that isSgroupWritten skips.
        buffer.append(sgroupCount + beilstCount);
        buffer.append(" 0 "); // Number of 3D Constraints
        buffer.append(mol.isAbsStereo() ? '1' : '0');
        buffer.append("\nM  V30 BEGIN ATOM\n");
        List linkNodes = null;
        for (int i = 0; i < numatoms; i++) {
            MolAtom atom = mol.getAtom(i);
            int chg = atom.getCharge();
            int amap = atom.getAtomMap();
            int atno = atom.getAtno();
            // Every V3 line that may wrap starts by recording its buffer position here.
            lineStartPos = buffer.length();
            buffer.append("M  V30 ");
            buffer.append(i + 1);
            buffer.append(' ');
            boolean isBeilstein = (atno == 136
                    && MolfileUtil.isSpecBeilsteinGeneric(atom.getAliasstr()));
            // Atom labels: generic pseudo atoms are written as C; list atoms as a bracketed symbol
            // list, with NOT and quotes for atno 129; other pseudo atoms by their alias; atno 137
            // as a quoted space; everything else by symbol.
            if (isBeilstein) {
                buffer.append("C");
            } else if (atno == 128 || atno == 129) {
                buffer.append(atno == 129 ? "\"NOT [" : "[");
                int[] lst = atom.getList();
                for (int j = 0; j < lst.length; j++) {
                    if (j > 0) {
                        buffer.append(',');
                    }
                    buffer.append(MolAtom.symbolOf(lst[j]));
                }
                buffer.append(atno == 129 ? "]\"" : "]");
            } else if (atno == 136) {
                buffer.append(atom.getAliasstr());
            } else if (atno == 137) {
                buffer.append('"');
                buffer.append(' ');
                buffer.append('"');
            } else {
                buffer.append(atom.getSymbol());
            }
            buffer.append(' ');
            // Coordinates are scaled and formatted by appendDouble: trimmed to four decimals, or
            // Double's own form under the P option.
            appendDouble(scale * atom.getX());
            buffer.append(' ');
            appendDouble(scale * atom.getY());
            buffer.append(' ');
            appendDouble(scale * atom.getZ());
            buffer.append(' ');
            buffer.append(amap);
            
            // Each property appears only when set, as KEY=value, e.g. CHG=-1 or MASS=13.
            if (chg != 0) {
                appendPropInt("CHG", chg, propBuffer);
            }
            
            int rad = atom.getRadical();
            if (rad != 0) {
                appendPropInt("RAD", radicalCode(rad), propBuffer);
            }
            
            int stereoparity = mol.getLocalParity(i);
            if (stereoparity != 0) {
                appendPropInt("CFG", toMolParity(stereoparity), propBuffer);
            }
            
            int iso = atom.getMassno();
            if (iso != 0 && !atom.isSpecIsotopeSymbolUsed()) {
                appendPropInt("MASS", iso, propBuffer);
            }
            
            int valence = atom.getValenceProp();
            if (valence != -1) {
                // Valence 0 is written as -1 and unset (-1) writes nothing. HCOUNT, SUBST and
                // RBCNT below map a zero value to -1 the same way; UNSAT writes its value as is.
                appendPropInt("VAL", valence == 0 ? -1 : valence, propBuffer);
            }
            
            int hc = atom.getQPropAsInt("H");
            if (hc != -1) {
                appendPropInt("HCOUNT", hc == 0 ? -1 : hc, propBuffer);
            }
            
            if (atom.getStereoCare()) {
                appendPropInt("STBOX", 1, propBuffer);
            }
            
            int rxs = atom.getReactionStereo();
            if (rxs != 0) {
                appendPropInt("INVRET", rxs, propBuffer);
            }
            
            int subst = atom.getQPropAsInt("s");
            if (subst == 0) {
                appendPropInt("SUBST", -1, propBuffer);
            } else if (subst != -1) {
                appendPropInt("SUBST", subst, propBuffer);
            }
            
            int unsat = atom.getQPropAsInt("u");
            if (unsat != -1) {
                appendPropInt("UNSAT", unsat, propBuffer);
            }
            
            int rbc = atom.getQPropAsInt("rb");
            if (rbc == 0) {
                appendPropInt("RBCNT", -1, propBuffer);
            } else if (rbc != -1) {
                appendPropInt("RBCNT", rbc, propBuffer);
            }
            
            // Multiple-attachment atoms get ATTCHPT entries from appendAttachmentPoints.
            if (multipleAttachmentAtomList.contains(atom)) {
                appendAttachmentPoints(attcon, propBuffer, atom);
            }
            
            // R atoms write their group number as a one-element RGROUPS list, e.g. RGROUPS=(1 2).
            if (atom.getAtno() == 134) {
                appendIntArrayProp("RGROUPS", new int[] {atom.getRgroup()}, propBuffer);
            }
            // Link nodes are collected here and written after the bond block by writeLinkNodes.
            if(atom.isLinkNode()) {
                if(linkNodes == null) {
                    linkNodes = new ArrayList();                    
                }
                linkNodes.add(atom);
            }
            
            buffer.append('\n');            
        }
        buffer.append("M  V30 END ATOM\n");
        
        if (numbonds != 0) {
            buffer.append("M  V30 BEGIN BOND\n");
            for (int i = 0; i < numbonds; i++) {
                // Bond lines write type, then both 1-based atom indexes; bond type 0 is written as
                // 8, as in V2.
                lineStartPos = buffer.length();
                buffer.append("M  V30 ");
                buffer.append(i + 1);
                buffer.append(' ');
                MolBond bond = mol.getBond(i);
                int flags = bond.getFlags();
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                int atr1index = mol.indexOf(atom1);
                int atr2index = mol.indexOf(atom2);
                int type = flags & 0xf;
                buffer.append((char)(type == 0 ? ('0' + 8) : ('0' + type)));
                buffer.append(' ');
                buffer.append(atr1index + 1);
                buffer.append(' ');
                buffer.append(atr2index + 1);
                // A bold bond appends CFG=1 before any stereo CFG value below.
                if (bond.isBold()) {
                    appendPropInt("CFG", 1, propBuffer);
                }
                int stereo = flags & 0x30;
                int traits = flags & 0x1c0;
                // Wedge bits 0x10, 0x20 and 0x30 give CFG 1, 3 and 2. A double bond whose traits
                // are exactly CIS|TRANS gives CFG 2.
                if (stereo != 0) {
                    appendPropInt("CFG", stereo == 0x10 ? 1 :
                        (stereo == 0x20 ? 3 : 2), propBuffer);
                } else if (type == 2 && traits == (CIS | TRANS)) {
                    appendPropInt("CFG", 2, propBuffer);
                }
                int topology = flags & 0xc00;
                // Topology 1024 gives TOPO=1; any other nonzero topology gives TOPO=2.
                if (topology != 0) {
                    appendPropInt("TOPO", topology == 1024 ? 1 : 2, propBuffer);
                }
                
                int rxs = flags & 0xf000;
                // Reaction-center flags use the same value mapping as the V2 bond line; unknown
                // values write nothing.
                if (rxs != 0) {
                    int n = 0;
                    if (rxs == 20480) {
                        n = -1;
                    } else if (rxs == 4096) {
                        n = 1;
                    } else if (rxs == 24576) {
                        n = 2;
                    } else if (rxs == 8192) {
                        n = 4;
                    } else if (rxs == 12288) {
                        n = 8;
                    } else if (rxs == 16384) {
                        n = 12;
                    }
                    
                    if (n != 0) {
                        appendPropInt("RXCTR", n, propBuffer);
                    }
                }
                
                // Bond flag bit 0x200 is written as STBOX=1.
                if((flags & 0x200) != 0) {
                    appendPropInt("STBOX", 1, propBuffer);
                }

                buffer.append('\n');
            }
            buffer.append("M  V30 END BOND\n");
        }
       
        // Link nodes, S-groups and stereo collections must follow the bond block and come before
        // END CTAB.
        if(linkNodes != null) {
            writeLinkNodes(mol, linkNodes);                 
        }
        writeV3Sgroups(mol, propBuffer, isInRgroup, beilstCount);
        writeV3Collections(mol, numatoms, propBuffer);
        buffer.append("M  V30 END CTAB\n");
    }
    
    /**
     * When an atom has both points 1 and 2, they are merged into one ATTCHPT=-1 and any remaining
     * values follow. For example, [1, 2] gives ATTCHPT=-1, and [1] gives ATTCHPT=1.
     */
    private void appendAttachmentPoints(AttachmentConverter attcon, StringBuffer propBuffer, MolAtom atom) {
        ArrayList attachmentPoints = attcon.getOrderValues(atom);
        if(attachmentPoints.contains(1) && attachmentPoints.contains(2)) {
            attachmentPoints.remove(attachmentPoints.indexOf(Integer.valueOf(1)));
            attachmentPoints.remove(attachmentPoints.indexOf(Integer.valueOf(2)));
            appendPropInt("ATTCHPT", -1, propBuffer);
        }
        for (Object ordValue : attachmentPoints) {
            appendPropInt("ATTCHPT", ((Integer)ordValue).intValue(), propBuffer);
        }
        
    }

    /**
     * Each link node line gives min and max repetitions, the number of outer bonds, then (node,
     * outer) pairs with ascending outer index. For example, node 5 with outer atoms 8 and 3, min 1
     * and max 3, gives "LINKNODE 1 3 2 5 3 5 8".
     */
    private void writeLinkNodes(Molecule mol, List linkNodes) {
        StringBuffer buffer = stringBuffer;
        
        for (int i = 0; i < linkNodes.size(); i++) {
            MolAtom lNode = (MolAtom)linkNodes.get(i);
            int atomIndex = mol.indexOf(lNode);
            buffer.append("M  V30 LINKNODE ");            
            buffer.append(lNode.getMinRepetitions());
            buffer.append(' ');
            buffer.append(lNode.getMaxRepetitions());
            buffer.append(' ');
            
            int idx1 = lNode.getLinkNodeOuterAtom(0);
            int idx2 = lNode.getLinkNodeOuterAtom(1);
            int outerIndex1 = -1;            
            if (idx1 != -1 && idx1 < lNode.getBondCount()) {
                outerIndex1 = mol.indexOf(lNode.getLigand(idx1));
            }
            int outerIndex2 = -1;
            if (idx2 != -1 && idx2 < lNode.getBondCount()) {                
                outerIndex2 = mol.indexOf(lNode.getLigand(idx2));
            }
            
            // The pair count is the number of outer atoms found, 0 to 2.
            buffer.append((outerIndex1 == -1 ? 0 : 1) + (outerIndex2 == -1 ? 0 : 1));            
            if(outerIndex1 > outerIndex2) {
                int x = outerIndex1;
                outerIndex1 = outerIndex2;
                outerIndex2 = x;
            }
            if(outerIndex1 != -1) {
                buffer.append(' ');
                buffer.append(atomIndex + 1);
                buffer.append(' ');                
                buffer.append(outerIndex1 + 1);                
            }
            if(outerIndex2 != -1) {
                buffer.append(' ');
                buffer.append(atomIndex + 1);
                buffer.append(' ');
                buffer.append(outerIndex2 + 1);
            }
            buffer.append('\n');
        }        
    }

    /**
     * Returns true if the sgroup should be written.
     * For an Rgroup member, sgroups are written only if the member's parent is an
     * RgMolecule. Otherwise sgroups belonging to an Rgroup member of an RgMolecule
     * are skipped, all others are written.
     *
     * @param mol the molecule.
     * @param sgroup a single Sgroup.
     * @param isInRgroup specifies if the molecule is an Rgroup member.
     */
    private boolean isSgroupWritten(Molecule mol, Sgroup sgroup, boolean isInRgroup) {        
        // For an R-group member, the result depends only on the member's parent being an
        // RgMolecule.
        if(isInRgroup) {
            return mol.getParent() != null && mol.getParent() instanceof RgMolecule;
        }
        // For a top-level RgMolecule, S-groups that belong to any R-group member are skipped,
        // since writeRgroupsV3 writes them with their member CTAB.
        if (!isInRgroup && mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            for (int j = 0, n = rgmol.getRgroupCount(); j < n; j++) {
                for (int m = 0, nn = rgmol.getRgroupMemberCount(j); m < nn; m++) {
                    Molecule rgmbr = rgmol.getRgroupMember(j, m);
                    int sgindex = rgmbr.indexOf(sgroup);
                    if (sgindex >= 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true if any of the molecule sgroups should be written.
     * Used internally to determine if sgroup block is written.
     */
    private boolean hasWritableSgroup(Molecule mol, boolean isInRgroup) {
        // Stops at the first writable S-group.
        int sgroupcount = mol.getSgroupCount(); 
        for (int i = 0; i < sgroupcount; i++) {
            if (isSgroupWritten(mol, mol.getSgroup(i), isInRgroup)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same rule as writeV3Sgroups, so the COUNTS line agrees with the S-groups written.
     */
    private int countWritableSgroups(Molecule mol, boolean isInRgroup) {
        int sgroupcount = mol.getSgroupCount();
        int c = 0;
        for (int i = 0; i < sgroupcount; i++) {
            if (isSgroupWritten(mol, mol.getSgroup(i), isInRgroup)) {
                c++;
            }
        }
        return c;
    }

    
    /**
     * Writes the SGROUP block. Superatoms for generic pseudo atoms take ids 1 to beilstCount, then
     * each writable S-group gets id beilstCount + i, where i is its 1-based position in the
     * molecule.
     */
    private void writeV3Sgroups(Molecule mol, StringBuffer propBuffer, boolean isInRgroup, int beilstCount) {
        int sgroupCount = mol.getSgroupCount();
        // No block is written when there are no generic atoms and no writable S-groups.
        if (beilstCount == 0 && !hasWritableSgroup(mol, isInRgroup)) {
            return;
        }
        if (sgroupCount + beilstCount == 0) {
            return;
        }
        StringBuffer buffer = stringBuffer;
        
        buffer.append("M  V30 BEGIN SGROUP\n");
        
        if (beilstCount != 0) {
            int namingIndex = 0;
            MolAtom catom = null;
            for (int i = 0, n = mol.getAtomCount(); i < n && namingIndex < beilstCount; i++) {
                catom = mol.getAtom(i);
                if (catom.getAtno() != 136 || !MolfileUtil.isSpecBeilsteinGeneric(catom.getAliasstr())) {
                    continue;
                }
                // namingIndex numbers the superatoms from 1; each one is a SUP group containing
                // its single atom and labelled with the alias.
                namingIndex++;
                
                // label ids start from 1
                buffer.append("M  V30 ").append(namingIndex).append(" SUP 0 -\n");
                buffer.append("M  V30 ATOMS=(1 ").append(i + 1).append(") -\n");
                buffer.append("M  V30 LABEL=\"").append(catom.getAliasstr()).append("\"\n");
            }
        }
        
        for (int i = 1; i <= sgroupCount; i++) {
            Sgroup sgroup = mol.getSgroup(i - 1);
            // Skipped S-groups still advance i, so ids follow molecule positions.
            if (!isSgroupWritten(mol, sgroup, isInRgroup)) continue;
            int stype = sgroup.getType();
            
            lineStartPos = buffer.length();
            buffer.append("M  V30 ");
            // S-group ids are numbered after the Beilstein superatoms, which take ids
            // 1..beilstCount. PARENT is shifted the same way.
            buffer.append(beilstCount + i);
            buffer.append(' ');
            
            // Type name from SGROUP_TYPENAMES, then 0 for the external index.
            buffer.append(MolfileUtil.SGROUP_TYPENAMES[stype]);
            // external index
            buffer.append(" 0");
            
            // sgroup atoms
            int sanum = sgroup.getAtomCount();
            // Member atoms are written 1-based as ATOMS=(n a1 ... an).
            int[] atomset = new int[sanum];
            for (int j = 0; j < atomset.length; j++) {
                atomset[j] = mol.indexOf(sgroup.getAtom(j)) + 1;
            }
            appendIntArrayProp("ATOMS", atomset, propBuffer);
            
            // sap
            if (stype == 0 || stype == 1) {
                // Types 0 and 1 write SAP entries from each atom's attach value: 1 or 2 gives one
                // entry, 3 gives two.
                for (MolAtom xatom : sgroup.getAtomArray()) {
                    if (xatom.getAttach() == 1 || xatom.getAttach() == 2) {
                        appendSapV3(i, mol.indexOf(xatom), xatom.getAttach(), propBuffer);
                    } else if (xatom.getAttach() == 3) {
                        appendSapV3(i, mol.indexOf(xatom), 1, propBuffer);
                        appendSapV3(i, mol.indexOf(xatom), 2, propBuffer);
                    }
                }
            }
            
            // xbonds
            if (stype == 0 || stype == 1 || sgroup instanceof RepeatingUnitSgroup) {
                // XBONDS is omitted when no bond crosses the group.
                MolBond[] xbonds = sgroup.findCrossingBonds();
                if (xbonds.length != 0) {
                    int[] bondset = new int[xbonds.length];
                    for (int j = 0; j < bondset.length; j++) {
                        bondset[j] = mol.indexOf(xbonds[j]) + 1;
                    }
                    appendIntArrayProp("XBONDS", bondset, propBuffer);
                }
            }
            
            // head crossing bonds
            if (sgroup instanceof RepeatingUnitSgroup) {
                // Repeating units write XBHEAD only when head crossing bonds are set.
                MolBond[] crossingBonds = ((RepeatingUnitSgroup)sgroup).getHeadCrossingBonds();
                if(crossingBonds != null) {
                    int[] bondset = new int[crossingBonds.length];
                    for (int j = 0; j < bondset.length; j++) {
                        bondset[j] = mol.indexOf(crossingBonds[j]) + 1;
                    }
                    appendIntArrayProp("XBHEAD", bondset, propBuffer);                    
                } 
            }
            
            // bond correspondence
            if (sgroup.getType() == 2) {
                // Type 2 groups are cast to RepeatingUnitSgroup for their bond correspondence.
                MolBond[] correspondBonds = ((RepeatingUnitSgroup)sgroup).getBondCorrespondence();
                if(correspondBonds != null) {
                    int[] bondset = new int[correspondBonds.length];
                    for (int j = 0; j < bondset.length; j++) {
                        bondset[j] = mol.indexOf(correspondBonds[j]) + 1;
                    }
                    appendIntArrayProp("XBCORR", bondset, propBuffer);
                }
            }
                        
            // brackets
            if (sgroup.hasBrackets() && sgroup.getBracketCount() == 0
                    && stype != 0 && stype != 10) {
                // Brackets computed for groups that store none are scaled in place by coordScale.
                // Two brackets are assumed, and each is written as a BRKXYZ list.
                double[][] brackets = DrawingUtil.getBracketCoords(sgroup);
                for (int k = 0; k < 2; k++) {
                    for (int l = 0; l < brackets[k].length; l++)
                        brackets[k][l] *= coordScale;
                    appendDoubleArrayProp("BRKXYZ", brackets[k], propBuffer);
                }
            }
            
            if (sgroup.hasBrackets() && sgroup.getBracketCount() != 0) {
                // Stored brackets are copied and scaled by scaleCoords, one BRKXYZ per segment.
                double[][] brackets = getBracketCoordinates(sgroup);
                for (int j = 0; j < brackets.length; j++) {
                    appendDoubleArrayProp("BRKXYZ", scaleCoords(brackets[j]), propBuffer);
                }
            }
            
            // The bracket type of the first stored bracket decides PAREN for the whole group.
            if (sgroup.hasBrackets() && sgroup.getBracketCount() != 0
                    && ((MBracket)sgroup.getBrackets().get(0)).getType() == 0) {
                appendPropValue("BRKTYP", "PAREN", propBuffer);
            }
            
            // atom set of multiple sgroup
            if (sgroup instanceof MultipleSgroup) {
                // Multiple S-groups list their repeating-unit atoms as PATOMS when there are any.
                MultipleSgroup mulsgroup = (MultipleSgroup)sgroup;
                int patomcount = mulsgroup.getRepeatingUnitAtomCount();
                if(patomcount != 0) {
                    int[] patoms = new int[patomcount];
                    for (int j = 0; j < patoms.length; j++) {
                        patoms[j] = mol.indexOf(mulsgroup.getRepeatingUnitAtom(j)) + 1;
                    }
                    appendIntArrayProp("PATOMS", patoms, propBuffer);
                }
            }
            int subtype = sgroup.getSubType();
            if (subtype != 0) {
                appendPropValue("SUBTYPE", sgroupSubTypeNames[subtype], propBuffer);
            }
            
            int connectivity = sgroup.getConnectivity();
            if (connectivity != 0) {
                appendPropValue("CONNECT", connectivityNames[connectivity], propBuffer);
            }

            Sgroup parentSgroup = sgroup.getParentSgroup();
            if (parentSgroup != null) {
                // The parent id is shifted by beilstCount, like the group's own id.
                appendPropInt("PARENT", beilstCount + mol.indexOf(parentSgroup) + 1, propBuffer);                
            }

            if (sgroup.isOrderedComponentSgroup()) {
                // COMPNO is the subscript without its first character, like the V2 SNC number.
                appendPropValue("COMPNO", (sgroup.getSubscript()).substring(1), propBuffer);
            }
            if (stype == 0 || sgroup instanceof RepeatingUnitSgroup) {
                // Unlike V2, repeating-unit labels are also converted to short TeX here.
                String label = toShortTeX(sgroup.getSubscript());
                if (label.length() != 0) {
                    appendPropValue("LABEL", label, propBuffer);
                }
            } else if (stype == 1) {
                appendPropInt("MULT", ((MultipleSgroup)sgroup).getMultiplier(), propBuffer);
            } else if (stype == 10) {
                appendDataSgroupV3((DataSgroup)sgroup, propBuffer);
            }            
            
            // Expanded expandable groups with XState 1 get ESTATE=E.
            if(sgroup.getXState() == 1 && sgroup instanceof Expandable
                    && ((Expandable)sgroup).isExpanded()) {
                appendPropValue("ESTATE", "E", propBuffer);
            }
            buffer.append('\n');
        }
        buffer.append("M  V30 END SGROUP\n");
    }
    
    /**
     * Builds a SAP entry token by token so it can wrap between tokens. For example, atom 5 with
     * point 1 gives " SAP=(3 5 0 1)".
     */
    private void appendSapV3(int sgIdx, int atomIdx, int attachmentPoint, StringBuffer propBuffer) {
        appendV3Token(propBuffer, " SAP=(", true);
        appendV3Token(propBuffer, "3", true); // count field
        appendV3Token(propBuffer, Integer.toString(atomIdx + 1), false); // atomIdx is 0-based
        appendV3Token(propBuffer, "0", false);
        appendV3Token(propBuffer, Integer.toString(attachmentPoint), false);
        appendV3Token(propBuffer, ")", true);
    }
    
    /**
     * Mandatory tokens attach directly to the previous one; the others get a leading space. The
     * current column is measured from lineStartPos.
     */
    private void appendV3Token(StringBuffer propBuffer, String token, boolean isMandatory) {
        propBuffer.setLength(0);
        if (!isMandatory) {
            propBuffer.append(' ');
        }
        propBuffer.append(token);
        appendWrapped(stringBuffer.length() - lineStartPos, propBuffer);
    }
    
    /**
     * Scales both bracket endpoints by coordScale into a new array with the last three slots
     * zeroed; the input array is left unchanged.
     */
    private double[] scaleCoords(double[] origPoints) {
        double[] points = new double[9];
        points[0] = origPoints[0] * coordScale;
        points[1] = origPoints[1] * coordScale;
        points[2] = origPoints[2] * coordScale;
        points[3] = origPoints[3] * coordScale;
        points[4] = origPoints[4] * coordScale;
        points[5] = origPoints[5] * coordScale;
        points[6] = 0;
        points[7] = 0;
        points[8] = 0;
        return points;
    }
    
    /**
     * Writes data-group properties in order: FIELDNAME, optional FIELDINFO, FIELDDISP, optional
     * context, query type, query operator, then one FIELDDATA per data line.
     */
    private void appendDataSgroupV3(DataSgroup dsgr, StringBuffer propBuffer) {        
        appendPropValue("FIELDNAME", dsgr.getFieldName(), propBuffer);        
        String info = "";

        if (dsgr.getFieldType() == 1) {
            info = "F ";
        } else if (dsgr.getFieldType() == 2) {
            info = "N ";
        } else if (dsgr.getFieldType() == 3) {
            info = "T ";
        }
        
        String units = dsgr.getUnits();
        if(units == null) {
            units = "";
        }
        
        // FIELDINFO joins the type letter and the units, e.g. "N " + "mg" gives "N mg". It is
        // quoted because of the space.
        if ((info.length() + units.length()) > 0) {
            appendPropValue("FIELDINFO", info + units, propBuffer);
        }

        // The display string is the same fixed-width layout as V2 SDD.
        appendPropValue("FIELDDISP", formatDataDisplay(dsgr), propBuffer);

        if (dsgr.getContextId() != -1) {
            appendPropInt("MRV_FIELDDISP", dsgr.getContextId(), propBuffer);
        }

        if (dsgr.getQueryCode() != null) {
            appendPropValue("QUERYTYPE", dsgr.getQueryCode(), propBuffer);
        }

        if (dsgr.getQueryOp() != null) {
            appendPropValue("QUERYOP", dsgr.getQueryOp(), propBuffer);
        }

        for (int i = 0; i < dsgr.getDataLineCount(); i++) {
            appendPropValue("FIELDDATA", dsgr.getDataLine(i), propBuffer);
        }
    }
    
    /**
     * Reuses the V2 fixed-width writers by pointing stringBuffer at a temporary buffer; the
     * finally block restores it even if formatting throws.
     */
    private String formatDataDisplay(DataSgroup dataSg) {
        StringBuffer tmp = new StringBuffer(80);
        StringBuffer oldBuffer = stringBuffer;
        stringBuffer = tmp;
        try {
            // Layout: x and y as 10-character coordinates, 4 spaces, D/A, A/R and U flags, 3
            // spaces, "ALL" or a 3-wide character count, a 3-wide line count, 4 spaces, the tag, 2
            // spaces and a 1-wide position.
            appendEncodedDouble(coordScale * dataSg.getX());
            appendEncodedDouble(coordScale * dataSg.getY());
            appendChars(4, ' ');
            tmp.append(dataSg.isDataDetached() ? 'D' : 'A');
            tmp.append(dataSg.isAbsolutePlacement() ? 'A' : 'R');
            tmp.append(dataSg.isUnitDisplayed() ? 'U' : ' ');
            appendChars(3, ' ');
            if(dataSg.getDisplayedChars() == 0) {
                tmp.append("ALL");
            } else {
                appendEncodedInt(dataSg.getDisplayedChars(), 3);
            }
            appendEncodedInt(dataSg.getDisplayedLines(), 3);
            appendChars(4, ' ');
            tmp.append(dataSg.getTag());
            tmp.append("  ");
            appendEncodedInt(dataSg.getPos(), 1);                    
        } finally {
            stringBuffer = oldBuffer;
        }
        return tmp.toString();
    }
    
    /**
     * Counts atoms by stereo group type (1, 2 or 3) and finds the highest group number. The
     * COLLECTION block is written only when some atom belongs to a group.
     */
    private void writeV3Collections(Molecule mol, int numAtomCount, StringBuffer propBuffer) {
        // count collections and stereo groups
        int enhsSOr = 0;
        int enhsSAnd = 0;
        int enhsSAbs = 0;          
        int maxEnhsGr = 0;
        for (int i = 0; i < numAtomCount; i++) {
            MolAtom atom = mol.getAtom(i);
            int stgrType = atom.getStereoGroupType();
            if(stgrType != 0) {
                if(stgrType == 1) {
                    enhsSAbs++;
                } else if(stgrType == 2) {
                    enhsSOr++;
                } else if(stgrType == 3) {
                    enhsSAnd++;
                }
                int gr = atom.getStereoGroupNumber();
                if(gr > maxEnhsGr) {
                    maxEnhsGr = gr;
                }
            }            
        }
        if(enhsSAbs != 0 || enhsSOr != 0 || enhsSAnd != 0) {
            // there's at least one stereogroup => write
            StringBuffer buffer = stringBuffer;            
            buffer.append("M  V30 BEGIN COLLECTION\n");
            // write MDLV30/STEABS 
            int[] atoms = new int[enhsSAbs];
            // Per-number atom counts for types 2 and 3. Sized maxEnhsGr + 1, so group numbers 0 to
            // maxEnhsGr index directly.
            int[] orGroups = new int[maxEnhsGr + 1]; // count atoms by stergroup index
            int[] andGroups = new int[maxEnhsGr + 1]; // count atoms by stergroup index
            
            int j = 0;
            for (int i = 0; i < numAtomCount; i++) {
                MolAtom atom = mol.getAtom(i);
                int stgrType = atom.getStereoGroupType();
                if(stgrType == 1) {
                    atoms[j++] = i + 1; // molfile index is 1-based
                } else if(stgrType == 2) {
                    orGroups[atom.getStereoGroupNumber()]++; // stereogroup number is assumed to be 0-based
                } else if(stgrType == 3) {
                    andGroups[atom.getStereoGroupNumber()]++; // stereogroup number is assumed to be 0-based
                }
            }
            
            // Type 1 atoms share one STEABS entry, with 1-based atom indexes.
            if(atoms.length > 0) {
                lineStartPos = buffer.length();
                buffer.append("M  V30 MDLV30/STEABS");
                appendIntArrayProp("ATOMS", atoms, propBuffer);
                buffer.append('\n');
            }
            if(enhsSOr != 0) {
                writeStereoGroup(2, orGroups, mol, propBuffer);
            }
            if(enhsSAnd != 0) {
                writeStereoGroup(3, andGroups, mol, propBuffer);
            }
            
            buffer.append("M  V30 END COLLECTION\n");
        }
    }
    
    /**
     * Writes one collection entry per group number with atoms, named "STEREL" or "STERAC" plus the
     * number. For example, type 2 group 1 holding atoms 3 and 7 gives "M  V30 MDLV30/STEREL1
     * ATOMS=(2 3 7)".
     */
    private void writeStereoGroup(int stereoGroupType, int[] groupAtomCounts, Molecule mol, StringBuffer propBuffer) {
        StringBuffer buffer = stringBuffer;
        for (int i = 0; i < groupAtomCounts.length; i++) {
            if(groupAtomCounts[i] == 0) {
                continue;
            }
            int[] atoms = new int[groupAtomCounts[i]];
            int j = 0;
            for (int k = 0; k < mol.getAtomCount(); k++) {
                MolAtom atom = mol.getAtom(k);
                int stgrType = atom.getStereoGroupType();
                if(stgrType == stereoGroupType && atom.getStereoGroupNumber() == i) {
                    atoms[j++] = k + 1; // molfile index is 1-based
                }
            }
            lineStartPos = buffer.length();
            buffer.append("M  V30 MDLV30/STER");
            buffer.append(stereoGroupType == 2 ? "EL" : "AC");
            buffer.append(i);
            appendIntArrayProp("ATOMS", atoms, propBuffer);
            buffer.append('\n');            
        }
    }
    
    /**
     * Writes the RGFILE block of a V2000 CTab.
     */
    private void writeRgroupsV2(RgMolecule rgmol, String format, AttachmentConverter attcon)
                      throws MolExportException {
        // For each R-group id from 1 to 999, writes a $RGP block with the id and one $CTAB ...
        // $END CTAB per member. Members go through writeMolfile, so each gets its own M END.
        StringBuffer buffer = stringBuffer;

        for (int i = 0; i < rgmol.getRgroupCount(); i++) {
            int rg = rgmol.getRgroupId(i);
            if (rg <= 0 || rg >= 1000) {
                continue;
            }
            buffer.append("$RGP\n");
            appendEncodedInt(rgmol.getRgroupId(i), 3);
            buffer.append("\n");
            // write structures of one R-group
            for (int j = 0, n = rgmol.getRgroupMemberCount(i); j < n; j++) {
                Molecule structure = rgmol.getRgroupMember(i, j);
                buffer.append("$CTAB\n");
                writeMolfile(structure, format, attcon);
                buffer.append("$END CTAB\n");
            }
            buffer.append("$END RGP\n");
        }
    }
    
    /**
     * Writes the RGFILE block of a V3000 CTab based on the array of structures.
     * RGFILE blocks are CTab blocks except that there is an intervening R-group block.
     */
    private void writeRgroupsV3(RgMolecule rgmol, double scale, boolean isInRgroup,
                                AttachmentConverter attcon) {
        StringBuffer buffer = stringBuffer;
        
        for (int i = 0; i < rgmol.getRgroupCount(); i++) {
            // rlogicinfo packs the group id in bits 0 to 14, a flag in bit 15, the if-then id in
            // bits 16 to 30 and a flag in bit 31. For example, (2 << 16) | 0x8000 | 1 gives id 1
            // and if-then 2.
            int rlogicinfo = rgmol.getRlogic(i);
            int rgroupid = rlogicinfo & 0x7fff;
            int ifthen = (rlogicinfo >> 16) & 0x7fff;
            boolean useifthen = (rlogicinfo & 0x8000) != 0;
            if (!useifthen) {
                ifthen = -1;
            }
            
            buffer.append("M  V30 BEGIN RGROUP " + rgroupid + "\n");
            buffer.append("M  V30 RLOGIC ");
            
            // write R-logic fields
            buffer.append(ifthen > 0 ? ifthen : 0);
            // The second RLOGIC field is 1 when the top bit is set, otherwise 0.
            buffer.append((rlogicinfo & 0x80000000) != 0 ? " 1 " : " 0 ");
            String occurrence = rgmol.getRlogicRange(i);
            // An empty range is written as "" so the field is not missing.
            buffer.append(occurrence.equals("") ? "\"\"" : occurrence);
            buffer.append('\n');
            
            // write structures of one R-group
            for (int j = 0, n = rgmol.getRgroupMemberCount(i); j < n; j++) {
                Molecule structure = rgmol.getRgroupMember(i, j);
                // Members are written with this method's isInRgroup value, so isSgroupWritten
                // keeps their S-groups when the member's parent is an RgMolecule.
                writeV3Ctab(structure, structure.getAtomCount(), structure.getBondCount(), 
                        scale, isInRgroup, attcon);
            }
            buffer.append("M  V30 END RGROUP\n");
        }
    }    

    /**
     * Writes M LOG lines only when mol is the root of an RgMolecule. Each line holds the id, the
     * if-then id (0 when unused), the top-bit flag and the range.
     */
    private void writeRgroupLogic(Molecule mol) {

        StringBuffer buffer = stringBuffer;
        MoleculeGraph parent = mol.getParent();

        if (parent == null || !(parent instanceof RgMolecule)) {
            return;
        }

        RgMolecule rgParent = (RgMolecule)parent;
        
        if(rgParent.getRoot() != mol) {
            return;
        }
        
        for (int i = 0; i < rgParent.getRgroupCount(); i++) {
            int rlogicinfo = rgParent.getRlogic(i);
            int rgroupid = rlogicinfo & 0x7fff;
            int ifthen = (rlogicinfo >> 16) & 0x7fff;
            boolean useifthen = (rlogicinfo & 0x8000) != 0;
            if (!useifthen) {
                ifthen = -1;
            }
            // Ids outside 1 to 999 cannot fit the four-character fields and are skipped; an unused
            // if-then (-1) is allowed.
            if ((rgroupid <= 0 || rgroupid >= 1000) ||
                    ((ifthen <= 0 || ifthen >= 1000) &&
                    ifthen != -1)) {
                continue;
            }
            // For example, id 1 with if-then 2 and the top bit clear gives fields 1, 2 and 0, then
            // the range text.
            buffer.append("M  LOG  1");
            appendEncodedInt(rgroupid, 4);
            // write R-logic fields
            appendEncodedInt(ifthen > 0 ? ifthen : 0, 4);
            buffer.append((rlogicinfo & 0x80000000) != 0 ? "   1   " : "   0   ");
            buffer.append(rgParent.getRlogicRange(i));
            buffer.append('\n');
        }

    }
    
    /**
     * Appends data items: SD entries as ">  <key>", value and a blank line, ending with "$$$$"; RD
     * entries as $DTYPE/$DATUM pairs. The registry key, invalid properties, numeric energies and
     * self-references are skipped.
     */
    private void writeProperties(Molecule mol) throws MolExportException {
        StringBuffer buffer = stringBuffer;
        String format = getFormat();
        boolean writerd
                = format.equals("rdf") || format.equals("csrdf");
        MPropertyContainer pc = mol.properties();
        for (int i = 0; i < pc.size(); i++) {
            String key = pc.getKey(i);
            // Registry numbers are written in the RDfile header, not as data items
            if (key.equals("$REGNO")) {
                continue;
            }
            MProp p = pc.get(key);
            if (p == null || !pc.isValid(p)) {
                continue;
            }
            // In RD output, a molecule-valued property is embedded as a full record via toFormat,
            // after $MFMT or $RFMT. In SD output such properties take the MProp path below.
            if (p instanceof MMoleculeProp && writerd) {
                Molecule structure = ((MMoleculeProp)p).getMolecule();
                if (writerd) {
                    boolean csformat = format.equals("csrdf");
                    buffer.append("$DTYPE ");
                    buffer.append(key);
                    buffer.append("\n$DATUM ");
                    String frmt = null;
                    if (structure.isReaction()) {
                        buffer.append("$RFMT\n");
                        frmt = csformat ? "csrxn" : "rxn";
                    } else {
                        buffer.append("$MFMT\n");
                        frmt = csformat ? "csmol" : "mol";
                    }
                    // The embedded record uses V3 when V3 was forced or when requiresV3000 holds
                    // for it.
                    if ((ctabVersionSet && v3Requested) ||
                            requiresV3000(structure)) {
                        frmt = frmt + ":V3";
                    }
                    buffer.append(structure.toFormat(frmt));
                }
                continue;
            } else if (isEnergyProp(key, p) || mol.isSelfReference(p)) {
                // skip numeric energy values and self references
                continue;
            }
            // format property
            String s;
            // String properties are written as is. Others are converted with the matching mol
            // format, escaped and prefixed with their type.
            if (p instanceof MStringProp) {
                s = ((MStringProp)p).stringValue();
            } else {
                String value
                        = p.convertToString(
                        format.startsWith("cs") ? "csmol" : "mol",
                        0);
                //qualify with array and type prefix
                value = EncodingUtil.escape(value, 1);
                // Arrays are tagged "MProp:array:<size>:<type>: "; scalars "MProp:scalar:<type>:".
                int scard = p.getPropArraySize();
                if (scard >= 0) {
                    s = "MProp:array:" + String.valueOf(scard) + ":" + p.getPropType() + ": " + value;
                } else {
                    s = "MProp:scalar:" + p.getPropType() + ":" + value;
                }
            }
            // Properties whose text is empty write nothing.
            if (s.length() > 0) {
                buffer.append(writerd ? "$DTYPE " : ">  <");
                buffer.append(key);
                if (writerd) {
                    appendDatum(buffer, s);
                } else {
                    buffer.append(">\n");
                    buffer.append(s);
                    buffer.append('\n');
                }
                if (!writerd) {
                    buffer.append('\n');
                }
            }
        }
        if (!writerd) {
            buffer.append("$$$$\n");
        }
    }
    
    /**
     * Energy values go into the molfile header via writeEnergy, so they are left out of the data
     * items only when they parse as numbers.
     */
    private static boolean isEnergyProp(String key, MProp p) {
        if ((key.equals("ENERGY") || key.equals("Energy")) && p instanceof MStringProp) {
            String entenergy = ((MStringProp)p).stringValue();
            try {
                Double.valueOf(entenergy);
                return true;
            } catch (NumberFormatException ex) {
            }
        }
        return false;
    }
    
    /**
     * formats a string to datum line
     */
    private void appendDatum(StringBuffer buffer, String s) {
        // Writes a value after "$DATUM", split at its newlines. A first line longer than 74
        // characters keeps 73 and ends with '+'; later lines are cut every 80 characters, each
        // followed by '+'. For example, a 100-character single line gives 73 + '+', then 27.
        buffer.append("\n$DATUM ");
        int i = 0;
        int il = s.indexOf('\n');
        if (il < 0) {
            il = s.length();
        }
        if (il <= 74) {
            buffer.append(s.substring(i, il));
            buffer.append('\n');
            i = il + 1;
            il = s.indexOf('\n', i);
            if (il < 0) {
                il = s.length();
            }
        } else {
            buffer.append(s.substring(i, 73)); // 73 incl. qualifier char '+'
            buffer.append("+\n");
            i = 73;
        }
        // Each outer pass writes one source line; i moves past the newline and il finds the next
        // one, or the end of the string.
        while (i < s.length() && i <= il) {
            while (il - i > 80) {
                buffer.append(s.substring(i, i + 80));
                buffer.append("+\n");
                i += 80;
            }
            buffer.append(s.substring(i, il));
            buffer.append('\n');
            i = il + 1;
            il = s.indexOf('\n', i);
            if (il < 0) {
                il = s.length();
            }
        }
    }
    
    /**
     * CR and LF become spaces so the comment stays on the header's third line.
     */
    private void appendCommentLine(String comment) {
        StringBuffer buffer = stringBuffer;
        for (int i = 0; i < comment.length(); i++) {
            char c = comment.charAt(i);
            if (c == '\r' || c == '\n') {
                c = ' ';
            }
            buffer.append(c);
        }
        buffer.append('\n');
    }
    
    /**
     * Converts a <code>RxnMolecule</code> to the MDL RXN format.
     */
    private void writeRxnV2(RxnMolecule rxn, String format, AttachmentConverter attcon)
                  throws MolExportException {
        // V2 reaction layout: $RXN, a blank line, the program line with a 4-digit-year timestamp,
        // the comment, the counts line, then each component as $MOL with its own header and CTAB.
        StringBuffer buffer = stringBuffer;
        buffer.append("$RXN\n\n  Marvin       ");
        writeTimestamp(10000, 4);
        buffer.append('\n');
        appendCommentLine(rxn.getComment());
        int reactantcount = rxn.getReactantCount();
        int productcount = rxn.getProductCount();
        int agentcount = rxn.getAgentCount();
        // The agent count is written only when nonzero, so reactions without agents keep a
        // two-field counts line.
        appendEncodedInt(reactantcount, 3);
        appendEncodedInt(productcount, 3);
        if (agentcount > 0) {
            appendEncodedInt(agentcount, 3);
        }
        buffer.append("\n");
        
        // Component order is reactants, products, then agents; agentdelim marks where agents
        // start.
        int agentdelim = reactantcount + productcount;
        int molnum = agentdelim + agentcount;
        for (int i = 0; i < molnum; i++) {
            buffer.append("$MOL\n");
            Molecule structure = null;
            if (i < reactantcount) {
                structure = rxn.getReactant(i);
            } else if (i < agentdelim) {
                structure = rxn.getProduct(i - reactantcount);
            } else {
                structure = rxn.getAgent(i - agentdelim);
            }
            writeMolHeader(structure);
            writeMolfile(structure, format, attcon);
            
        }
        // R-logic lines follow the last component, but only when rxn is the root of an RgMolecule.
        writeRgroupLogic(rxn);
    }
    
    /**
     * V3 reaction: header, COUNTS, then REACTANT, PRODUCT and optional AGENT blocks of V3 CTABs,
     * then R-groups, and one M END for the whole reaction.
     */
    private void writeRxnV3(RxnMolecule rxn, double scale, RgMolecule rgmol, AttachmentConverter attcon) {
        StringBuffer buffer = stringBuffer;
        buffer.append("$RXN V3000\n\n  Marvin       ");
        writeTimestamp(10000, 4);
        buffer.append('\n');
        appendCommentLine(rxn.getComment());
        
        int reactantcount = rxn.getReactantCount();
        int productcount = rxn.getProductCount();
        int agentcount = rxn.getAgentCount();
        buffer.append("M  V30 COUNTS ");
        buffer.append(reactantcount);
        buffer.append(' ');
        buffer.append(productcount);
        if (agentcount > 0) {
            buffer.append(' ');
            buffer.append(agentcount);
        }
        buffer.append("\nM  V30 BEGIN REACTANT\n");

        int i;
        for (i = 0; i < reactantcount; i++) {
            Molecule structure = rxn.getReactant(i);
            writeV3Ctab(structure, structure.getAtomCount(),
                    structure.getBondCount(), scale, false, attcon);
        }
        buffer.append("M  V30 END REACTANT\nM  V30 BEGIN PRODUCT\n");
        for (i = 0; i < productcount; i++) {
            Molecule structure = rxn.getProduct(i);
            writeV3Ctab(structure, structure.getAtomCount(),
                    structure.getBondCount(), scale, false, attcon);
        }
        buffer.append("M  V30 END PRODUCT\n");
        if (agentcount > 0) {
            buffer.append("M  V30 BEGIN AGENT\n");
            for (i = 0; i < agentcount; i++) {
                Molecule structure = rxn.getAgent(i);                
                writeV3Ctab(structure, structure.getAtomCount(),
                        structure.getBondCount(), scale, false, attcon);
            }
            buffer.append("M  V30 END AGENT\n");
        }
        // R-group definitions follow the agents, written with isInRgroup false.
        if (rgmol != null) {
            writeRgroupsV3(rgmol, scale, false, attcon);
        }
        appendMEnd(rgmol != null ? rgmol : rxn);
    }
    
    /**
     * RG-file wrapper: $MDL header with a 2-digit-year timestamp, $MOL and $HDR with the molecule
     * header, the root CTAB or reaction, then the V2 R-group blocks.
     */
    private void writeRdfMolecule(RgMolecule rgmol, String format, AttachmentConverter attcon)
                    throws MolExportException {
        StringBuffer buffer = stringBuffer;
        buffer.append("$MDL  REV  1 ");
        writeTimestamp(100, 2);
        buffer.append("\n$MOL\n$HDR\n");
        writeMolHeader(rgmol);
        buffer.append("$END HDR\n$CTAB\n");
        String frmt;
        // sdf and cssdf map to mol and csmol for the embedded CTAB; other formats pass through, so
        // a cs format keeps compression.
        if (format.equals("sdf")) {
            frmt = "mol";
        } else if (format.equals("cssdf")) {
            frmt = "csmol";
        } else {
            frmt = format;
        }
        Molecule root = rgmol.getRoot();
        if (root instanceof RxnMolecule) {
            writeRxnV2((RxnMolecule) root, frmt, attcon);
        } else {
            writeMolfile(root, frmt, attcon);
        }
        buffer.append("$END CTAB\n");
        writeRgroupsV2(rgmol, frmt, attcon);
        buffer.append("$END MOL\n");
    }
    
    /**
     * Writes the closing M END line; the molecule argument is not read here.
     */
    protected void appendMEnd(Molecule mol) {
        stringBuffer.append("M  END\n");
    }
    
    /**
     * Label rules: generic pseudo atoms become C; other pseudo atoms keep aliases of three
     * characters or fewer, while longer ones become "A" with the alias in an A record; atno 129
     * becomes L.
     */
    private static String atomLabel(MolAtom atom) {
        String alias = atom.getAliasstr();
        boolean isPseudo = atom.getAtno() == 136;
        boolean isBeilstein = isPseudo
                && MolfileUtil.isSpecBeilsteinGeneric(alias);
        if (isBeilstein) {
            return "C";
        } else if (isPseudo) {
            return alias.length() > 3 ? "A" : alias;
        } else {
            int iso = atom.getMassno();
            int atno = atom.getAtno();
            if (atno == 129) {
                return "L";
            } else if (iso != 0 && atom.isSpecIsotopeSymbolUsed()) {
                return MolAtom.symbolOf(atno, iso);
            } else {
                return MolAtom.symbolOf(atno);
            }
        }
    }
    
    /**
     * Base64 writes digitcount digits, least significant first; for example, 134 with two digits
     * gives '6' then '2'. Plain mode passes n, the width and a space fill to appendRight.
     */
    private void appendEncodedInt(int n, int digitcount) {
        if (this.base64Mode) {
            StringBuffer strBuf = stringBuffer;
            char[] alphabet = base64Alphabet;
            for (int i = 0; i < digitcount; i++) {
                int d = n & 63;
                strBuf.append(alphabet[d]);
                n >>= 6;
            }
        } else {
            appendRight(n, digitcount, ' ');
        }
    }
    
    private void appendEncodedDouble(double dbl) {
        // Base64: the value × 10000 is offset by 2^23 and rounded, then written as four 6-bit
        // digits, least significant first. For example, 0.0 gives 8388608, which is "000W".
        if (base64Mode) {
            // shifted by 2^23 and rounded
            int n = (int)(dbl * 10000 + 8388608.5);
            StringBuffer strBuf = stringBuffer;
            char[] alphabet = base64Alphabet;
            strBuf.append(alphabet[n & 63]);
            n >>= 6;
            strBuf.append(alphabet[n & 63]);
            n >>= 6;
            strBuf.append(alphabet[n & 63]);
            n >>= 6;
            strBuf.append(alphabet[n & 63]);
        } else {
            // Plain: five characters of padding, or four spaces and '-', then the four-decimal
            // digits; the last 10 characters are kept. For example, -1.23456 gives "   -1.2346".
            StringBuffer numbuf = numberBuffer;
            numbuf.setLength(0);
            numbuf.append(dbl < 0 ? "    -" : "     ");
            String frc = formatCoord4(Math.abs(dbl));
            int len = frc.length();
            // Only the last 10 characters are kept, giving a fixed-width field for the V2 atom
            // block. formatCoord4 appends to numbuf after the sign, so frc carries the minus sign.
            stringBuffer.append(frc.substring(len - 10, len));
        }
    }
    
    /**
     * Plain mode appends Double.toString. Otherwise it puts the sign in numberBuffer and appends
     * the trimmed digits, e.g. -1.5 gives "-1.5" and 2.0 gives "2".
     */
    private void appendDouble(double d) {
        if (plainDoubles) {
            stringBuffer.append(d);
        } else {
            numberBuffer.setLength(0);
            if (d < 0) {
                numberBuffer.append('-');
            }
            stringBuffer.append(formatCoordTrim(Math.abs(d)));
        }
    }
    
    /**
     * Same as appendDouble but writes into the given buffer; used for BRKXYZ values assembled in
     * propBuffer.
     */
    private void appendDoubleTo(StringBuffer buffer, double d) {
        if (plainDoubles) {
            buffer.append(d);
        } else {
            numberBuffer.setLength(0);
            if (d < 0) {
                numberBuffer.append('-');
            }
            buffer.append(formatCoordTrim(Math.abs(d)));
        }
    }

    /**
     * Formats a double number as fixed-point number with 4 digits after
     * the decimal point, for V2000 atom block.
     */
    private String formatCoord4(double d) {
        // Rounds to four decimals with carry. For example, 1.23456 gives decpart 2346, so
        // "1.2346"; 0.99996 gives decpart 10000, so "1.0000". The digits are appended after
        // whatever numberBuffer already holds.
        StringBuffer numbuf = numberBuffer;
        int intpart = (int)d;
        int decpart = (int)(10000 * (d - intpart) + 0.5);
        if (decpart == 10000) {
            numbuf.append(intpart + 1);
            numbuf.append(".0000");
        } else {
            String s = "0000" + decpart;
            int len = s.length();
            numbuf.append(intpart);
            numbuf.append('.');
            numbuf.append(s.substring(len - 4, len));
        }
        return numbuf.toString();
    }

    /**
     * Formats a double number as fixed-point number with 4 digits after
     * the decimal point and removes trailing zeros.
     */
    private String formatCoordTrim(double d) {
        // Same rounding, but drops trailing zeros and the point. For example, 1.5 gives "1.5"
        // (digits "5000" cut to "5"), and 3.0 gives "3".
        StringBuffer numbuf = numberBuffer;
        int intpart = (int)d;
        int decpart = (int)(10000 * (d - intpart) + 0.5);
        if (decpart == 10000) {
            numbuf.append(intpart + 1);
        } else if (decpart == 0) {
            numbuf.append(intpart);
        } else {
            String s = "0000" + decpart;
            int len = s.length();
            numbuf.append(intpart);
            numbuf.append('.');

            // Scans the four decimal digits from the right and keeps everything up to the last
            // nonzero one; decpart is nonzero here, so one exists.
            for (int j = len - 1; j >= (len - 4); j--) {
                if (s.charAt(j) != '0') {
                    numbuf.append(s.substring(len - 4, j + 1));
                    break;
                }
            }
        }
        return numbuf.toString();
    }
    
    /**
     * Maps radical values to file codes: 1 gives 2, 2 or 6 give 1, 10 gives 3, and anything else
     * gives 0.
     */
    private static int radicalCode(int radical) {
        switch (radical) {
            case 1:
                return 2;
            case 2:
            case 6:
                return 1;
            case 10:
                return 3;
            default:
                return 0;
        }
    }
    
    private void appendPropInt(String attrname, int attrvalue, StringBuffer propBuffer) {
        appendPropValue(attrname, String.valueOf(attrvalue), propBuffer);
    }
    
    /**
     * Values containing a quote or a space are quoted. The text " KEY=value" then goes through
     * appendWrapped at the current column.
     */
    private void appendPropValue(String attrname, String attrValue, StringBuffer propBuffer) {
        StringBuffer buffer = stringBuffer;
        String attrCode = attrValue;
        
        if (attrCode.indexOf('"') > -1 || attrCode.indexOf(' ') > -1) {
            attrCode = quoteValue(attrCode);
        }
        
        int eol = buffer.length() - lineStartPos;
        propBuffer.setLength(0);
        propBuffer.append(' ');
        propBuffer.append(attrname);
        propBuffer.append('=');
        propBuffer.append(attrCode);
        appendWrapped(eol, propBuffer);
    }
    
    /**
     * Adds double quote to both ends of the given string, and doubles each quote character already present inside.
     * @param field the string to quote.
     * @return a new string with quotes.
     */
    private String quoteValue(String field) {
        // Doubles each quote and wraps the result in quotes. For example, a"b becomes "a""b".
        StringBuffer buf = new StringBuffer(field);
        // The search resumes at i + 2 to step over the pair just created, so each original quote
        // is doubled once.
        for (int i = indexOfChar(buf, '"', 0); i != -1; i = indexOfChar(buf, '"', i + 2)) {
            buf.insert(i, '"');
        }
        buf.insert(0, '"');
        buf.append('"');
        return buf.toString();
    }
    
    private int indexOfChar(StringBuffer buf, char c, int start) {
        for (int i = start; i < buf.length(); i++) {
            if (buf.charAt(i) == c) return i;
        }
        return -1;
    }
    
    /**
     * Writes " NAME=(count" and then " v" for each value, with ')' after the last. For example,
     * [3, 5] gives " ATOMS=(2 3 5)" and an empty array gives " ATOMS=(0)". Each piece is wrapped
     * separately, so lines break between numbers.
     */
    private void appendIntArrayProp(String attrname,
                                    int[] attrvalue, StringBuffer propBuffer) {
        StringBuffer buffer = stringBuffer;
        int eol = buffer.length() - lineStartPos;
        appendPropStart(attrname, propBuffer);
        propBuffer.append(attrvalue.length);
        if (attrvalue.length == 0) {
            propBuffer.append(')');
        }
        appendWrapped(eol, propBuffer);
        for (int i = 0; i < attrvalue.length; i++) {
            eol = buffer.length() - lineStartPos;
            propBuffer.setLength(0);
            propBuffer.append(' ');
            
            propBuffer.append(attrvalue[i]);
            if (i == attrvalue.length - 1) {
                propBuffer.append(')');
            }
            appendWrapped(eol, propBuffer);
        }
    }
    
    /**
     * Same layout as appendIntArrayProp, with values formatted by appendDoubleTo.
     */
    private void appendDoubleArrayProp(String prop, double[] vals, StringBuffer propBuffer) {
        StringBuffer buffer = stringBuffer;
        int eol = buffer.length() - lineStartPos;
        appendPropStart(prop, propBuffer);
        propBuffer.append(vals.length);
        if (vals.length == 0)
            propBuffer.append(')');
        appendWrapped(eol, propBuffer);
        for (int i = 0; i < vals.length; i++) {
            eol = buffer.length() - lineStartPos;
            propBuffer.setLength(0);
            propBuffer.append(' ');
            appendDoubleTo(propBuffer, vals[i]);
            if (i == vals.length - 1) {
                propBuffer.append(')');
            }
            appendWrapped(eol, propBuffer);
        }
    }
    
    /**
     * Resets propBuffer to " NAME=(" for the array writers.
     */
    private void appendPropStart(String prop, StringBuffer propBuffer) {
        propBuffer.setLength(0);
        propBuffer.append(' ');
        propBuffer.append(prop);
        propBuffer.append("=(");
    }
    
    /**
     * Write a block of properties to the main file buffer, breaking lines.
     *
     * @param eol current length of the line being written.
     * 0 means a new line is just being started.
     * @param propBuffer the property text
     */
    private void appendWrapped(int eol, StringBuffer propBuffer) {
        // If the piece would pass column 77, the line is closed with " -" and a new "M  V30" line
        // starts. Pieces longer than 73 characters are then cut into 73-character chunks, each
        // ending with '-'.
        StringBuffer buffer = stringBuffer;

        if ((eol + propBuffer.length()) > 77) {
            buffer.append(" -\n");
            lineStartPos = buffer.length();
            buffer.append("M  V30");
        }

        while (propBuffer.length() > 73) {
            char[] cs = new char[73];
            propBuffer.getChars(0, 73, cs, 0);
            buffer.append(cs);
            buffer.append("-\n");
            lineStartPos = buffer.length();
            buffer.append("M  V30");
            // Shifts the remainder down so that character 72, already written, becomes a leading
            // space. For example, a 100-character piece leaves a space plus characters 73 to 99,
            // 28 in all.
            int n = propBuffer.length() - 73 + 1;
            for (int i = 0; i < n; i++) {
                propBuffer.setCharAt(i, propBuffer.charAt(i + 72));
            }
            propBuffer.setCharAt(0, ' ');
            propBuffer.setLength(n);
        }
        buffer.append(propBuffer.toString());
    }
    
    /**
     * True for atoms with query properties other than those named in "vrbsu", any query string, or
     * a valence above 14; these atoms get an MRV SMA line.
     */
    private static boolean hasExtendedValence(MolAtom atom) {
        if (atom.hasSMARTSPropsExcluding("vrbsu")
                || atom.getQuerystr() != null) {
            return true;
        }
        return atom.getValenceProp() > 14;
    }
    
    /**
     * Converts the text to TeX and back to short form, so V2 aliases and labels use one
     * representation.
     */
    private static String toShortTeX(String longTeX) {
        return SimpleTeX.convertTeX2Short(SimpleTeX.convertShort2TeX(longTeX, 0), 1);
    }
    
    protected void convertMultiCenterSgroupsToData(Molecule mol){
        for(int i = 0; i < mol.getSgroupCount(); i++){
            Sgroup sg = mol.getSgroup(i);
            // Each multicenter S-group becomes a data S-group; the index is stepped back because
            // ungrouping removes the group at i and shifts the next one into its place.
            if(sg instanceof MulticenterSgroup){
                ungroupMulticenter(mol, (MulticenterSgroup)sg);
                i--; //removing the ungrouped SG
            }
        }        
    }
    
    /**
     * Only molecules with a document and at least one atom are handled, because the page data is
     * attached to atom 0.
     */
    protected void convertPageSettingsToData(Molecule mol) {
       if(mol.getDocument() == null || mol.getAtomCount() == 0) {
          return;
       }

       // Each enabled page setting becomes a data item on atom 0, named MRV_PAGE_*, with its value
       // written by Double.toString or Integer.toString.
       PageSettings pageSettings = mol.getDocument().getPageSettings();
       if(pageSettings.isEnabled()) {
          addData(mol, mol.getAtom(0), "MRV_PAGE_WIDTH", Double.toString(pageSettings.getWidth()));
          addData(mol, mol.getAtom(0), "MRV_PAGE_HEIGHT", Double.toString(pageSettings.getHeight()));
          addData(mol, mol.getAtom(0), "MRV_PAGE_COLUMN_COUNT", Integer.toString(pageSettings.getColumnCount()));
          addData(mol, mol.getAtom(0), "MRV_PAGE_ROW_COUNT", Integer.toString(pageSettings.getRowCount()));
          addData(mol, mol.getAtom(0), "MRV_PAGE_SELECTED", Integer.toString(pageSettings.getSelectedPage()));
          addData(mol, mol.getAtom(0), "MRV_PAGE_LEFT_MARGIN", Double.toString(pageSettings.getLeftMargin()));
          addData(mol, mol.getAtom(0), "MRV_PAGE_RIGHT_MARGIN", Double.toString(pageSettings.getRightMargin()));
          addData(mol, mol.getAtom(0), "MRV_PAGE_TOP_MARGIN", Double.toString(pageSettings.getTopMargin()));
          addData(mol, mol.getAtom(0), "MRV_PAGE_BOTTOM_MARGIN", Double.toString(pageSettings.getBottomMargin()));
       }
    }

    /**
     * Type-9 bonds get a data S-group holding their 1-based index and are retyped to 0, so the
     * bond block writes them as 8.
     */
    protected void convertCoordinateBondsToData(Molecule mol) {
        if(mol.getBondCount() == 0) { // don't create extra data SG if not necessary
            return;
        }
        for(int i = 0; i < mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            if(bond.getType() == 9) {
                MoleculeGraph parent = bond.getParent();                
                addBondDataSgroup(mol, bond, "MRV_COORDINATE_BOND_TYPE", "" + (parent.indexOf(bond) + 1));
                bond.setType(0);
            }
        }                
    }
    
    /**
     * S-groups whose getChargeLocation returns 2 get a child data S-group named
     * MRV_CHARGE_ON_GROUP holding the total charge.
     */
    private void addChargeOnGroupData(Molecule mol) {
        for(int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if(sg.getChargeLocation() == 2) {
                addChargeDataSgroup(mol, sg, "MRV_CHARGE_ON_GROUP");
            }
        }
    }

    /**
     * Creates a hidden data Sgroup holding the total charge of a Sgroup
     * and adds it as a child of that Sgroup.
     * 
     * @param mol the parent molecule.
     * @param sgroup the Sgroup whose charge is stored.
     * @param dataTag the field name of the data Sgroup.
     */
    private void addChargeDataSgroup(Molecule mol, Sgroup sgroup, String dataTag) {
       // The data group is detached, placed relatively at (0, 0) and carries the charge as text,
       // e.g. "-1".
       DataSgroup dg = new DataSgroup(mol);
       dg.setFieldName(dataTag);
       dg.setData("" + sgroup.getTotalCharge());
       dg.setDataDetached(true);
       dg.setAbsolutePlacement(false);
       dg.setX(0);
       dg.setY(0);
       // Registered both as a child of the S-group and in the molecule, so the V2 SPL and V3
       // PARENT entries link it back.
       sgroup.addChildSgroup(dg);
       mol.addSgroup(dg, true);
    }

    /**
     * Makes a detached, relatively placed data S-group at (0, 0) holding content, with both bond
     * atoms as its members.
     */
    private void addBondDataSgroup(Molecule mol, MolBond bond, String label, String content) {
        DataSgroup dg = new DataSgroup(mol);
        dg.setFieldName(label);
        dg.setData(content);
        dg.setDataDetached(true);
        dg.setAbsolutePlacement(false);
        dg.setX(0);
        dg.setY(0);
        mol.setSgroupParent(bond.getAtom1(), dg, true);
        mol.setSgroupParent(bond.getAtom2(), dg, true);
    }

    
    /**
     * Replaces a multicenter S-group with a data S-group named MRV_MULTICENTER_ATOM_INDEX, which
     * holds the central atom's 1-based index. It then moves all member atoms into that group and
     * ungroups the original.
     */
    private void ungroupMulticenter(Molecule mol, MulticenterSgroup sgroup){
        Molecule molp = sgroup.getParentMolecule();
      
        DataSgroup dg = new DataSgroup(molp);
        dg.setFieldName("MRV_MULTICENTER_ATOM_INDEX");
        dg.setData(Integer.toString(molp.indexOf(sgroup.getCentralAtom()) + 1));
        dg.setDataDetached(true);
        dg.setAbsolutePlacement(false);
        dg.setX(0);
        dg.setY(0);
        for(int i = 0; i < sgroup.getAtomCount(); i++){ // changing the parent of the atoms to the new data s-group
            molp.setSgroupParent(sgroup.getAtom(i), dg, true);
        }
        MolAtom linkAtom = sgroup.getCentralAtom();
        MolBond [] bonds = new MolBond[linkAtom.getBondCount()];
        for(int i = linkAtom.getBondCount() - 1; i >= 0 ; i--){
            bonds[i] = linkAtom.getBond(i);
        }
        // The central atom is cleared before ungroupSgroup runs on the original S-group.
        sgroup.setCentralAtom(null);
        molp.ungroupSgroup(sgroup);
    }
    
    /**
     * Returns 0-based indexes of S-groups whose first stored bracket is of type 0; writeV2Ctab
     * writes them in its SBT line.
     */
    private ArrayList findParenBracketSgroups(Molecule mol){
        ArrayList psgroups = new ArrayList();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup s = mol.getSgroup(i);
            if (s.getBracketCount() != 0
                    && ((MBracket)s.getBrackets().get(0)).getType() == 0) {
                psgroups.add(Integer.valueOf(i));
            }
        }
        return psgroups;
    }
}
