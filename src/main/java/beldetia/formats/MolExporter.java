package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.mdl.MolExport;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Writes molecules to a stream in a file format. The format string is a format name with
 * options, such as {@code "mol:V3"} or {@code "sdf"}; the name chooses the export module.
 */
public class MolExporter {
    /**
     * Only these names are accepted, and all of them are written by the same MolExport module.
     */
    private static final List<String> MDL_FORMATS = Arrays.asList(
            "mol", "csmol", "sdf", "cssdf", "rdf", "csrdf", "rgf", "csrgf", "rxn", "csrxn");

    private final OutputStream out;
    private final MolExportModule module;

    /**
     * Opens the export module of the format and writes what the format needs before the first
     * record (the RDfile header).
     *
     * @throws MolExportException if no export module writes the format, such as "mrv"
     * @throws IllegalArgumentException if an option of the format is not recognised
     */
    public MolExporter(OutputStream out, String format) throws MolExportException, IOException {
        // Only the name is checked here, so " MOL:V3" gives "mol". The whole string, options
        // included, still goes to open.
        String name = format.split(":", 2)[0].trim().toLowerCase();
        if (!MDL_FORMATS.contains(name)) {
            throw new MolExportException("no export module for the format \"" + name + "\"");
        }
        this.out = out;
        // One module type serves every listed name; it tells them apart by the format string.
        module = new MolExport();
        write(module.open(format));
    }

    /** Writes one molecule (a record of the format). */
    public void write(Molecule mol) throws MolExportException, IOException {
        write(module.convert(mol));
    }

    /**
     * A null text writes nothing, so a format with no header adds no bytes.
     */
    private void write(Object text) throws IOException {
        if (text != null) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Closes the stream. */
    public void close() throws IOException {
        // This closes the caller's stream as well.
        out.close();
    }
}
