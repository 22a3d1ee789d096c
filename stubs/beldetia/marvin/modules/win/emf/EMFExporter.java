/*
 * Stand-in for the EMF renderer reached through the Windows COM bridge, which these machines
 * lack. It draws nothing: it writes a small valid EMF (little-endian) of three records, the
 * EMR_HEADER, one EMR_COMMENT carrying the format, parameters and molecule text it was given,
 * and the EMR_EOF.
 */
package beldetia.marvin.modules.win.emf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the EMF renderer.
 */
public class EMFExporter {
    private static final int EMR_HEADER = 1;
    private static final int EMR_EOF = 14;
    private static final int EMR_COMMENT = 70;
    private static final int HEADER_SIZE = 108;
    private static final int EOF_SIZE = 20;

    private String format;
    private String molecule;
    private String params;
    private boolean released;

    /** Sets the format of the molecule text, such as "mrv". */
    public void setFormat(String format) {
        this.format = format;
    }

    /** Sets the molecule text to render. */
    public void setMolecule(String molecule) {
        this.molecule = molecule;
    }

    /** Sets the rendering parameters. */
    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Renders the molecule as EMF.
     *
     * @return the EMF bytes
     * @throws IllegalStateException if the renderer was released or has no molecule
     */
    public byte[] exportToEMFBinary() {
        if (released) {
            throw new IllegalStateException("EMF exporter released");
        }
        if (molecule == null || molecule.isEmpty()) {
            throw new IllegalStateException("no molecule to export");
        }
        byte[] text = ("format=" + format + "\nparams=" + params + "\nmolecule=" + molecule)
                .getBytes(StandardCharsets.UTF_8);
        int commentSize = 12 + (text.length + 3) / 4 * 4;
        int total = HEADER_SIZE + commentSize + EOF_SIZE;
        ByteBuffer b = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        // EMR_HEADER: type, size, bounds (empty: nothing drawn), frame of 10 x 10 mm in 0.01 mm,
        // signature " EMF", version, file size, record count, handles, reserved, description
        // length and offset, palette entries, device size in pixels and in millimetres,
        // pixel format size and offset, OpenGL flag, device size in micrometres.
        b.putInt(EMR_HEADER).putInt(HEADER_SIZE);
        b.putInt(0).putInt(0).putInt(-1).putInt(-1);
        b.putInt(0).putInt(0).putInt(999).putInt(999);
        b.putInt(0x464D4520).putInt(0x10000).putInt(total).putInt(3);
        b.putShort((short)1).putShort((short)0);
        b.putInt(0).putInt(0).putInt(0);
        b.putInt(1024).putInt(768).putInt(320).putInt(240);
        b.putInt(0).putInt(0).putInt(0);
        b.putInt(320000).putInt(240000);
        // EMR_COMMENT: type, size, data length, data padded with zeros to a multiple of 4.
        b.putInt(EMR_COMMENT).putInt(commentSize).putInt(text.length).put(text);
        b.position(HEADER_SIZE + commentSize);
        // EMR_EOF: type, size, palette entries, palette offset, size again.
        b.putInt(EMR_EOF).putInt(EOF_SIZE).putInt(0).putInt(16).putInt(EOF_SIZE);
        return b.array();
    }

    /**
     * Renders the molecule as EMF into a file.
     *
     * @param fileName the file to write
     * @throws IOException if the file cannot be written
     */
    public void exportToFile(String fileName) throws IOException {
        Files.write(Paths.get(fileName), exportToEMFBinary());
    }

    /** Releases the renderer; it cannot export afterwards. */
    public void release() {
        released = true;
    }
}
