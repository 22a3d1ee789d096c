package beldetia.marvin.io;

import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Base of the modules that write molecules in a text format. A module is opened once with a
 * format string of the form {@code format[:options]}, such as {@code "mol:V3"} or
 * {@code "sdf:b1.54,P"}, and then converts one molecule per {@link #convert} call. The text of a
 * record is built in {@link #stringBuffer}.
 */
public abstract class MolExportModule {
    /** The text being built. The helpers below always write to the current value of the field. */
    protected StringBuffer stringBuffer = new StringBuffer();

    /**
     * The lower-cased format name, or null when the name before the colon is empty.
     */
    private String format;

    /**
     * Opens the module for a format. The format name (before the first ':') is kept in lower case
     * for {@link #getFormat()}; the options after it are consumed one after the other by
     * {@link #parseOption}.
     *
     * @param param format name and options, such as {@code "csmol"} or {@code "mol:V3"}
     * @return the text to write before the first record; null here, as this class writes none
     * @throws IllegalArgumentException if an option is not recognised
     * @throws MolExportException if a subclass cannot open the format
     */
    public Object open(String param) throws MolExportException {
        // Clears any text left from earlier use, so a reopened module starts empty.
        stringBuffer.setLength(0);
        int colon = param.indexOf(':');
        // For example, " Mol :V3" gives "mol", and the options start after the colon.
        String name = (colon < 0 ? param : param.substring(0, colon)).trim().toLowerCase();
        // An empty name, as in ":V3", is kept as null.
        format = name.isEmpty() ? null : name;
        // Without a colon, colon is -1 and no option is parsed. For "mol:V3" the options start at
        // 4; for "mol:" that is the end, so nothing is parsed.
        for (int pos = colon + 1; colon >= 0 && pos < param.length();) {
            int next = parseOption(param, pos);
            // parseOption must move forward. Returning pos, or -1 passed on from nextOpt, counts
            // as unrecognised, and this check also keeps the loop from running forever.
            if (next <= pos) {
                throw new IllegalArgumentException("unknown export option at \""
                        + param.substring(pos) + "\" in \"" + param + "\"");
            }
            pos = next;
        }
        return null;
    }

    /**
     * Parses one option starting at {@code param.charAt(pos)}. This class consumes the separators
     * ',' and ' ' between options; subclasses recognise their own options after calling it.
     *
     * @return the position after the option, or {@code pos} if nothing was recognised
     */
    protected int parseOption(String param, int pos) throws IllegalArgumentException {
        char c = param.charAt(pos);
        // Only one separator is consumed per call, and pos is always inside the string. A subclass
        // takes the option itself when this returns pos.
        return c == ',' || c == ' ' ? pos + 1 : pos;
    }

    /**
     * Prefix match of an option name.
     *
     * @return {@code pos + opt.length()} if {@code param} holds {@code opt} at {@code pos},
     *         otherwise -1
     */
    protected int nextOpt(String param, int pos, String opt) {
        // A mismatch gives -1, not pos, so callers must test for it before using the result as a
        // position.
        return param.startsWith(opt, pos) ? pos + opt.length() : -1;
    }

    /** The format name given to {@link #open} in lower case, or null if none was given. */
    protected String getFormat() {
        return format;
    }

    /**
     * Adds the descriptors of the options of module class {@code className}, read from the
     * resource bundle of the same name. With a null class name nothing is added: this class has
     * no options of its own besides the separators.
     */
    protected void getOptionDescriptors(String formatName, String className, List list) {
        if (className != null) {
            // A null locale means the default one. A missing bundle makes ResourceBundle throw
            // MissingResourceException.
            getOptionDescriptors(LocaleUtil.getResourceBundle(className, null), formatName, null, list);
        }
    }

    /**
     * Adds one descriptor per option found in a resource bundle. Each key of the bundle is an
     * option as it is written in the format string, its value the description. A descriptor is
     * the string {@code "option: description"}; a {@code {0}} in the description stands for the
     * format name. The descriptors are added in the order of the option names.
     *
     * @param rb the bundle
     * @param formatName the format the options are described for, null for any
     * @param keyPrefix only keys starting with it are taken, without it; null takes every key
     * @param list the list the descriptors (strings) are added to
     */
    protected void getOptionDescriptors(ResourceBundle rb, String formatName, String keyPrefix, List list) {
        // A null prefix becomes "", which every key starts with.
        String prefix = keyPrefix == null ? "" : keyPrefix;
        List<String> keys = new ArrayList<>();
        for (String key : rb.keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        // Keys are sorted case-sensitively by their full name, prefix included. keySet also holds
        // the keys of parent bundles.
        Collections.sort(keys);
        for (String key : keys) {
            // Only the literal "{0}" is replaced, with no other formatting: "write {0}" for "sdf"
            // gives "write sdf", and a null format gives "write file".
            String text = rb.getString(key).replace("{0}", formatName == null ? "file" : formatName);
            // For example, the key "mol.V3" with the prefix "mol." gives "V3: ...".
            list.add(key.substring(prefix.length()) + ": " + text);
        }
    }

    /**
     * Checks the molecule given to {@link #convert} and returns the one to write.
     *
     * @param mol the caller's molecule
     * @param copy true to write a deep copy ({@code (Molecule) mol.clone()}). The steps a module
     *        takes before writing (added data S-groups, changed bond types, computed coordinates,
     *        grouped stereo centres) then never change the caller's molecule.
     * @param required 1 if a molecule must be given (null is refused), 0 to let null through
     * @param reactions true if the module writes reactions, false to refuse them
     * @throws MolExportException if the molecule is refused
     */
    protected Molecule preconvert(Molecule mol, boolean copy, int required, boolean reactions)
            throws MolExportException {
        if (mol == null) {
            if (required != 0) {
                throw new MolExportException("no molecule to export");
            }
            return null;
        }
        // The checks run before any copy, so a refused molecule is never cloned.
        if (!reactions && mol.isReaction()) {
            throw new MolExportException(getClass().getSimpleName() + " does not write reactions");
        }
        return copy ? (Molecule) mol.clone() : mol;
    }

    /** Appends {@code n} right-aligned in {@code width} columns, padded with {@code pad}. */
    protected void appendRight(int n, int width, char pad) {
        String s = Integer.toString(n);
        // A number wider than width is neither padded nor cut: appendRight(-5, 4, ' ') gives "
        // -5", and 12345 with width 3 gives "12345".
        appendChars(width - s.length(), pad);
        stringBuffer.append(s);
    }

    /** Appends {@code s} left-aligned and padded with spaces to {@code width}; null gives blanks. */
    protected void appendLeft(String s, int width) {
        String t = s == null ? "" : s;
        stringBuffer.append(t);
        // A string longer than width is written in full, so the following columns shift.
        appendChars(width - t.length(), ' ');
    }

    /** Appends {@code c} {@code count} times; nothing for a count of 0 or less. */
    protected void appendChars(int count, char c) {
        for (int i = 0; i < count; i++) {
            stringBuffer.append(c);
        }
    }

    /**
     * True when the hydrogen count of the atom is fixed explicitly, by an "H" query count or a
     * valence property, so that it cannot be read back from the valence rules: an output line
     * that cannot hold these values must not be used for the atom.
     */
    protected static boolean isImplicitHcountImportant(MolAtom atom) {
        // A negative value means the count or property is not set.
        return atom.getQPropAsInt("H") >= 0 || atom.getValenceProp() >= 0;
    }

    /**
     * Attaches a data S-group named {@code fieldName} holding {@code value} to an atom.
     */
    protected void addData(Molecule mol, MolAtom atom, String fieldName, String value) {
        DataSgroup dg = new DataSgroup(mol);
        dg.setFieldName(fieldName);
        dg.setData(value);
        // This changes mol, so unless preconvert copied it, the caller's molecule gains the group.
        mol.setSgroupParent(atom, dg, true);
    }

    /**
     * Converts a molecule to the module's format.
     *
     * @return the text of the record
     */
    public abstract Object convert(Molecule mol) throws MolExportException;
}
