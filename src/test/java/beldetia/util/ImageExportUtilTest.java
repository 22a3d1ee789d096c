/*
 * Tests ImageExportUtil in three areas. It turns display properties and document colours into an
 * exporter parameter string. It merges user settings, molecule properties and a size rectangle. It
 * drives the static EMF generator through its whole life. The EMF output is checked by reading
 * fixed fields of the returned bytes.
 */
package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

import java.awt.Rectangle;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageExportUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds Properties from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException when it reads keyValues[i + 1] for the last key.
     */
    private static Properties props(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    @Test
    public void sketcherParametersWithDocumentColours() {
        MDocument doc = new MDocument(new Molecule());
        doc.setAtomSetRGB(0, 0xff0000);
        // Atom set 1 gets -1, and the expected string lists only a0, b1 and l0, so that set is
        // expected to be left out of setcolors.
        doc.setAtomSetRGB(1, -1);
        doc.setBondSetRGB(1, 0x00ff00);
        doc.setExtraLabelSetRGB(0, 0x0000ffL);
        Properties p = props("width", "200", "height", "100", "imageScale", "1.5",
                "setColoringEnabled", "true", "chiralitySupport", "2", "maxScale", "28",
                "atomsize", "0.4", "colorScheme", "cpk", "rgroupsVisible", "false",
                "isSketcher", "true", "sketchImplicitH", "hetero", "sketchCarbonVisibility", "on",
                "dimension", "2", "sketchMolbg2d", "#ffffff", "sketchMolbg3d", "#123456",
                "valenceErrorVisible", "true", "sketchLigandOrderVisibility", "showOnlyWithDefinition",
                "viewImplicitH", "all", "lonePairsVisible", "true", "lonePairsAutoCalc", "false",
                "EZVisible", "true", "downWedge", "mdl", "transbg", "true");
        // The expected string carries no scale term although imageScale is 1.5.
        assertEquals("png:w200,h100,setcolors:a0:#ff0000:b1:#00ff00:l0:#0000ff,chiral_all,"
                + "maxscale28,atsiz0.4,cpk,noRGroups,H_hetero,cv_on,valenceErrorVisible,"
                + "ligandOrderVisibility_withDef,lpexpl,ez,downwedge_mdl,transbg,wireframe",
                ImageExportUtil.createImageExporterParameter(p, "png:", doc));
        // The call is expected to remove imageScale from the Properties it was given, so callers
        // should not reuse that object unchanged.
        assertFalse(p.containsKey("imageScale"));
    }

    @Test
    public void viewerParametersIn3D() {
        Properties p = props("imageScale", "0.5", "setColoringEnabled", "true",
                "chiralitySupport", "x", "viewImplicitH", "all", "sketchImplicitH", "off",
                "dimension", "3", "viewMolbg2d", "#102030", "viewMolbg3d", "#203040",
                "valenceErrorVisibleInView", "true", "noAtomSymbols3D", "true",
                "lonePairsVisible", "true", "lonePairsAutoCalc", "true");
        // The prefix "png" gains a colon. The 3D background viewMolbg3d is chosen because
        // dimension is 3. chiralitySupport "x" adds nothing, and with a null document no setcolors
        // term appears.
        assertEquals("png:scale0.5,H_all,#203040,valenceErrorVisible,lp,noatsym,wireframe",
                ImageExportUtil.createImageExporterParameter(p, "png", null));
    }

    @Test
    public void withoutPropertiesTrailingCommaIsTrimmed() {
        // With null properties only the prefix remains, and its trailing comma is dropped.
        assertEquals("png:w100", ImageExportUtil.createImageExporterParameter(null, "png:w100,", null));
    }

    @Test
    public void mergeLetsMoleculeOverrideSettingsAndSizeOverrideBoth() {
        UserSettings settings = new UserSettings();
        settings.setProperty("width", "10");
        settings.setProperty("colorScheme", "cpk");
        settings.setProperty("atomsize", "0.4");
        MPropertyContainer mol = new MPropertyContainer();
        mol.set("colorScheme", new MStringProp("shapely"));
        mol.set("height", new MStringProp("5"));
        // Precedence is traced here. The rectangle's 300 x 200 replaces width 10 and the
        // molecule's height 5. The molecule's "shapely" replaces the settings' "cpk". atomsize 0.4
        // passes through from the settings.
        Properties merged = ImageExportUtil.mergeProperties(settings, mol, new Rectangle(0, 0, 300, 200));
        assertEquals(props("width", "300", "height", "200", "colorScheme", "shapely", "atomsize", "0.4"), merged);
        // With no molecule properties and no rectangle, the result equals the settings alone.
        assertEquals(props("width", "10", "colorScheme", "cpk", "atomsize", "0.4"),
                ImageExportUtil.mergeProperties(settings, null, null));
    }

    /** One walk, as the EMF state is static and a disabled generator stays disabled. */
    @Test
    public void emfGeneratorFromStartToDisable() throws Exception {
        String mrv = "<cml><MDocument><MChemicalStruct><molecule><atomArray atomID=\"a1\" elementType=\"C\"/>"
                + "</molecule></MChemicalStruct></MDocument></cml>";
        String params = ImageExportUtil.createImageExporterParameter(props("rendering", "ballstick"), "emf", null);
        // While the generator is usable, the ballstick rendering is kept; after it is disabled,
        // the same call yields wireframe.
        assertEquals("emf:ballstick", params);

        ImageExportUtil.startEMFGenerator();
        byte[] emf = ImageExportUtil.createEMF(mrv, params);
        // Little-endian reads: the record type is at 0, the " EMF" signature at 40, the total size
        // at 48 and the record count at 52. That count is 3: header, comment and EOF. The EOF
        // record is the final 20 bytes.
        ByteBuffer b = ByteBuffer.wrap(emf).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, b.getInt(0));                 // EMR_HEADER
        assertEquals(0x464D4520, b.getInt(40));       // " EMF"
        assertEquals(emf.length, b.getInt(48));
        assertEquals(3, b.getInt(52));
        assertEquals(14, b.getInt(emf.length - 20));  // EMR_EOF
        String text = new String(emf, StandardCharsets.UTF_8);
        // The comment record echoes format, parameters and molecule, which proves the parameter
        // string reached the renderer.
        assertTrue(text.contains("format=mrv\nparams=emf:ballstick\nmolecule=" + mrv));

        File file = tmp.newFile("mol.emf");
        assertTrue(ImageExportUtil.generateEMFToFile(mrv, params, file.getPath()));
        // File output must match createEMF byte for byte, so rendering is expected to be
        // deterministic.
        assertArrayEquals(emf, Files.readAllBytes(file.toPath()));

        ImageExportUtil.releaseNewEMFGenerator();
        ImageExportUtil.disableNewEmfGenerator();
        // After release and disable, createEMF returns null rather than throwing.
        assertNull(ImageExportUtil.createEMF(mrv, params));
        assertFalse(ImageExportUtil.generateEMFToFile(mrv, params, file.getPath()));
        assertEquals("emf:wireframe",
                ImageExportUtil.createImageExporterParameter(props("rendering", "ballstick"), "emf", null));
    }
}
