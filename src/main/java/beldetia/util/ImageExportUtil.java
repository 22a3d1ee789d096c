/*
 * Turns user and molecule settings into a comma-separated image export option string, and runs an
 * EMF exporter that starts on a background thread. mergeProperties builds the Properties that
 * createImageExporterParameter reads. The EMF methods share static state (emfEnabled, emfStarted,
 * initThread, emfExporter): startEMFGenerator launches a self-test thread, ensureGeneratorState
 * joins it before createEMF or generateEMFToFile use the exporter, and any failure clears
 * emfEnabled. Once cleared, nothing in this class sets emfEnabled back to true.
 */
package beldetia.util;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.emf.EMFExporter;
import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;

import java.awt.Rectangle;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * ImageExportUtil.
 * <p/>
 * Utility class for the image creation, with plugin in parameters.
 */
public class ImageExportUtil {

    /**
     * Starts true; cleared when Jacob is unsupported, the self-test or an export throws, or the
     * exporter is missing. It also decides at the end of createImageExporterParameter whether the
     * "rendering" property is used.
     */
    private static boolean emfEnabled = true;
    private static EMFExporter emfExporter;
    /**
     * Set only after the init thread has been launched and never reset, so after
     * releaseNewEMFGenerator no restart happens and ensureGeneratorState finds a null exporter and
     * disables EMF.
     */
    private static boolean emfStarted = false;
    private static Thread initThread = null;
    private static Logger log = ClipboardHandler.getLog();

    private ImageExportUtil() {
    }


    /**
     * Builds the image export parameters from the given settings.
     *
     * @param properties      the properties of the configured user settings.
     * @param originalParams  the original params, which be apply for generate the image.
     * @param originalDocument the original document.
     * @return the new image params.
     */
    public static String createImageExporterParameter(Properties properties, String originalParams, MDocument originalDocument) {
        StringBuffer paramsBuffer = new StringBuffer();
        String origParams = originalParams;
        // The trailing comma is stripped only when no options follow; with properties it is kept
        // because each appended option ends in a comma. E.g. "png:w100," with null properties
        // becomes "png:w100".
        if (origParams.endsWith(",") && properties == null) {
            origParams = origParams.substring(0, origParams.length() - 1);
        }
        paramsBuffer.append(origParams);
        if (properties != null) {
            // A colon separates the format from the options, e.g. "png" becomes "png:" before
            // options are added.
            if (!origParams.contains(":")) {
                paramsBuffer.append(":");
            }
            if (properties.get("width") != null) {
                paramsBuffer.append("w");
                paramsBuffer.append(properties.get("width"));
                paramsBuffer.append(",");
                // An explicit width or height removes imageScale from the caller's Properties, so
                // no scale option is emitted further down.
                properties.remove("imageScale");
            }
            if (properties.get("height") != null) {
                paramsBuffer.append("h");
                paramsBuffer.append(properties.get("height"));
                paramsBuffer.append(",");
                properties.remove("imageScale");
            }
            // Set colors of the document are passed by the setcolors param
            if ("true".equals(properties.get("setColoringEnabled"))) {
                // Produces "setcolors:a0:<color>:b2:<color>," for sets whose RGB is not -1.
                // Nothing is appended when originalDocument is null.
                if (originalDocument != null) {
                    paramsBuffer.append("setcolors");
                    if (originalDocument.getAtomSetSize() > 0
                            || originalDocument.getBondSetSize() > 0
                            || originalDocument.getExtraLabelSetSize() > 0) {
                        paramsBuffer.append(":");
                    }
                    for (int i = 0; i < originalDocument.getAtomSetSize(); i++) {
                        if (originalDocument.getAtomSetRGB(i) != -1) {
                            paramsBuffer.append("a" + i + ":" + ColorParser.toString(originalDocument.getAtomSetRGB(i)) + ":");
                        }
                    }
                    for (int i = 0; i < originalDocument.getBondSetSize(); i++) {
                        if (originalDocument.getBondSetRGB(i) != -1) {
                            paramsBuffer.append("b" + i + ":" + ColorParser.toString(originalDocument.getBondSetRGB(i)) + ":");
                        }
                    }
                    for (int i = 0; i < originalDocument.getExtraLabelSetSize(); i++) {
                        if (originalDocument.getExtraLabelSetRGBs(i) != -1) {
                            paramsBuffer.append("l" + i + ":" + ColorParser.toString((int)originalDocument.getExtraLabelSetRGBs(i)) + ":");
                        }
                    }
                    // Drops the final colon after the last color, or the one right after
                    // "setcolors" when every set has RGB -1.
                    if (paramsBuffer.lastIndexOf(":") == paramsBuffer.length() - 1) {
                        paramsBuffer.deleteCharAt(paramsBuffer.length() - 1);
                    }
                    paramsBuffer.append(",");
                }
            }
            try {
                // A missing key makes parseInt(null) throw NumberFormatException, which is caught,
                // so no chirality option is added; values other than 0, 1 and 2 add nothing
                // either.
                int chiralityOption = Integer.parseInt((String)properties.get("chiralitySupport"));
                switch (chiralityOption) {
                    case 0: {
                        paramsBuffer.append("chiral_off,");
                    }
                    break;
                    case 1: {
                        paramsBuffer.append("chiral_selected,");
                    }
                    break;
                    case 2: {
                        paramsBuffer.append("chiral_all,");
                    }
                    break;
                    default:
                        break;
                }
            } catch (NumberFormatException e) {
                // skip.
            }
            if (properties.get("imageScale") != null) {
                paramsBuffer.append("scale" + properties.get("imageScale") + ",");
            }
            if (properties.get("maxScale") != null) {
                paramsBuffer.append("maxscale" + properties.get("maxScale") + ",");
            }
            if (properties.get("atomsize") != null) {
                paramsBuffer.append("atsiz" + properties.get("atomsize") + ",");
            }
            if (properties.get("atomFont") != null) {
                paramsBuffer.append("atomFont:" + properties.get("atomFont") + ",");
            }
            if (properties.get("bondSpacing") != null) {
                paramsBuffer.append("bondw" + properties.get("bondSpacing") + ",");
            }
            if (properties.get("wireThickness") != null) {
                paramsBuffer.append("wireThickness" + properties.get("wireThickness") + ",");
            }
            if (properties.get("stickThickness") != null) {
                paramsBuffer.append("stickThickness" + properties.get("stickThickness") + ",");
            }
            if (properties.get("ballRadius") != null) {
                paramsBuffer.append("ballRadius" + properties.get("ballRadius") + ",");
            }
            if (properties.get("colorScheme") != null) {
                // The scheme value is appended as a bare option token with no prefix.
                paramsBuffer.append(properties.get("colorScheme") + ",");
            }
            if ("false".equals(properties.get("rgroupsVisible"))) {
                paramsBuffer.append("noRGroups,");
            }
            // Boolean.valueOf on a missing key gives false, so without "isSketcher" the view* keys
            // are read instead of the sketch* keys.
            if (Boolean.valueOf((String)properties.get("isSketcher"))) {
                if (properties.get("sketchImplicitH") != null) {
                    paramsBuffer.append("H_" + properties.get("sketchImplicitH") + ",");
                }
                if (properties.get("sketchAnyBond") != null) {
                    paramsBuffer.append("anybond_" + properties.get("sketchAnyBond") + ",");
                }
                if (properties.get("sketchCarbonVisibility") != null) {
                    paramsBuffer.append("cv_" + properties.get("sketchCarbonVisibility") + ",");
                }
                // Dimension below 3 reads the 2D background, anything else (including a missing
                // dimension) the 3D one; a non-numeric dimension throws NumberFormatException out
                // of this method.
                if (properties.get("dimension") != null &&
                        Integer.parseInt((String)properties.get("dimension")) <3) {
                    // A background of #ffffff in 2D, or #000000 in 3D below, is not emitted; other
                    // values are appended as a bare token.
                    if (properties.get("sketchMolbg2d") != null &&
                            !properties.get("sketchMolbg2d").equals("#ffffff")) {
                        paramsBuffer.append(properties.get("sketchMolbg2d") + ",");
                    }
                } else {
                    if (properties.get("sketchMolbg3d") != null &&
                            !properties.get("sketchMolbg3d").equals("#000000")) {
                        paramsBuffer.append(properties.get("sketchMolbg3d") + ",");
                    }
                }
                if ("true".equals(properties.get("valenceErrorVisible"))) {
                    paramsBuffer.append("valenceErrorVisible,");
                }
                if (properties.get("sketchLigandOrderVisibility") != null) {
                    String visibility = properties.getProperty("sketchLigandOrderVisibility");
                    // The long value is shortened, e.g. "showOnlyWithDefinition" becomes
                    // "ligandOrderVisibility_withDef,".
                    if (visibility.equals("showOnlyWithDefinition")) {
                        visibility = "withDef";
                    }
                    paramsBuffer.append("ligandOrderVisibility_" + visibility + ",");
                }
            } else {
                if (properties.get("viewImplicitH") != null) {
                    paramsBuffer.append("H_" + properties.get("viewImplicitH") + ",");
                }
                if (properties.get("viewAnyBond") != null) {
                    paramsBuffer.append("anybond_" + properties.get("viewAnyBond") + ",");
                }
                if (properties.get("viewCarbonVisibility") != null) {
                    paramsBuffer.append("cv_" + properties.get("viewCarbonVisibility") + ",");
                }
                if (properties.get("dimension") != null &&
                        Integer.parseInt((String)properties.get("dimension")) <3) {
                    if (properties.get("viewMolbg2d") != null &&
                            !properties.get("viewMolbg2d").equals("#ffffff")) {
                        paramsBuffer.append(properties.get("viewMolbg2d") + ",");
                    }
                } else {
                    if (properties.get("viewMolbg3d") != null &&
                            !properties.get("viewMolbg3d").equals("#000000")) {
                        paramsBuffer.append(properties.get("viewMolbg3d") + ",");
                    }
                }
                if ("true".equals(properties.get("valenceErrorVisibleInView"))) {
                    paramsBuffer.append("valenceErrorVisible,");
                }
                if (properties.get("viewLigandOrderVisibility") != null) {
                    String visibility = properties.getProperty("viewLigandOrderVisibility");
                    if (visibility.equals("showOnlyWithDefinition")) {
                        visibility = "withDef";
                    }
                    paramsBuffer.append("ligandOrderVisibility_" + visibility + ",");
                }
            }
            if (Boolean.valueOf((String)properties.get("noAntialias"))) {
                paramsBuffer.append("noantialias,");
            }
            if (Boolean.valueOf((String)properties.get("atomMappingVisible"))) {
                paramsBuffer.append("amap,");
            }
            if (Boolean.valueOf((String)properties.get("atomNumbersVisible"))) {
                paramsBuffer.append("anum,");
            }
            if (Boolean.valueOf((String)properties.get("atomPropertiesVisible"))) {
                paramsBuffer.append("aprop,");
            }
            if (Boolean.valueOf((String)properties.get("lonePairsVisible"))) {
                // Lone pairs give "lpexpl" unless auto calculation is "true", in which case "lp".
                if (!Boolean.valueOf((String)properties.get("lonePairsAutoCalc"))) {
                    paramsBuffer.append("lpexpl,");
                } else {
                    paramsBuffer.append("lp,");
                }
            }
            // The no-atom-symbol option is only added for dimension above 2.
            if (properties.get("dimension") != null &&
                    Integer.parseInt((String)properties.get("dimension")) > 2 &&
                    Boolean.valueOf((String)properties.get("noAtomSymbols3D"))) {
                paramsBuffer.append("noatsym,");
            }
            if (Boolean.valueOf((String)properties.get("EZVisible"))) {
                paramsBuffer.append("ez,");
            }
            if (properties.get("downWedge") != null) {
                paramsBuffer.append("downwedge_" + properties.get("downWedge") + ",");
            }
            if ("true".equals(properties.get("grinvVisible"))) {
                paramsBuffer.append("grinvVisible,");
            }
            if ("true".equals(properties.get("bondLengthVisible"))) {
                paramsBuffer.append("bondLengthVisible,");
            }
            if ("true".equals(properties.get("absLabelVisible"))) {
                paramsBuffer.append("absLabelVisible,");
            }
            if ("true".equals(properties.get("transbg"))) {
                paramsBuffer.append("transbg,");
            }
            // This last token carries no trailing comma. E.g. params "png" with only width 200 and
            // height 100 give "png:w200,h100,wireframe".
            if (emfEnabled && properties.get("rendering") != null) {
                paramsBuffer.append(properties.get("rendering"));
            } else {
                paramsBuffer.append("wireframe");
            }
        }
        return paramsBuffer.toString();
    }

    /**
     * Merges the values of the UserSettings with the MPropertyContainer values and sets the Size, if exist.
     *
     * @param settings           the user settings.
     * @param moleculeProperties the MPropertyContainer moleculeProperties.
     * @param size               the size of the image.
     * @return the merged source, which contains the changed values.
     */
    public static Properties mergeProperties(UserSettings settings, MPropertyContainer moleculeProperties, Rectangle size) {
        Properties source = new Properties();
        // Settings go in first, so molecule properties with the same key replace them, and a
        // non-null size then replaces width and height.
        source.putAll(settings.getPropertyMap());
        if (moleculeProperties != null) {
            String[] originalKeys = moleculeProperties.getKeys();
            for (int i = 0; i < originalKeys.length; i++) {
                source.setProperty(originalKeys[i], moleculeProperties.getString(originalKeys[i]));
            }
        }
        if (size != null) {
            source.setProperty("width", Integer.toString(size.width));
            source.setProperty("height", Integer.toString(size.height));
        }
        return source;
    }

    /**
     * Initialize permanent resources.
     * <p/>
     * <p>
     * Initialization is done with an initial generation of an emf from an empty document, a self-test.
     * If it fails, the EMF generator is disabled.
     * </p>
     * <p>This method starts the initialization in a separate thread; the exporter must be released
     * after use.
     * </p>
     */
    public static synchronized void startEMFGenerator() {
        log.entering("ExportUtil", "startEMFGenerator");
        // Repeated calls do nothing once the thread has been launched; the method is synchronized
        // so only one init thread is created.
        if (emfStarted) {
            log.info("EmfExporter has already started.");
            log.exiting("ImageExportUtil", "startEMFGenerator");
            return;
        }

        if (!Jacob.getInstance().isSupported()) {
            emfEnabled = false;
        }
        // On this early return emfStarted stays false and initThread null; ensureGeneratorState
        // then sees a null exporter and keeps EMF disabled.
        if (!emfEnabled) {
            log.fine("New EMF generator failed and disabled, returning.");
            return;
        }

        initThread = new Thread(new Runnable() {
            public void run() {
                try {
                    log.fine("Starting new EMF Exporter.");
                    // The self-test exports an empty MRV document; any Throwable clears
                    // emfEnabled. emfExporter may already be assigned when a later step fails, but
                    // callers check emfEnabled before using it.
                    emfExporter = Jacob.getInstance().getEMFExporter();
                    emfExporter.setFormat("mrv");
                    emfExporter.setMolecule("<?xml version=\"1.0\" ?><cml><MDocument></MDocument></cml>");
                    emfExporter.setParams("emf");
                    log.fine("Starting export empty molecule to binary format.");
                    emfExporter.exportToEMFBinary();
                    log.fine("Success.");
                } catch (Throwable e) {
                    log.throwing("ExportUtil", "startEMFGenerator", e);
                    emfEnabled = false;
                    log.fine("Failure.");
                }
            }
        });
        initThread.setPriority(Thread.MIN_PRIORITY);
        initThread.start();

        log.fine("Initialization has been enqueued for processing.");
        // emfStarted is set while the thread may still be running, so callers must go through
        // ensureGeneratorState, which joins it, before touching emfExporter.
        emfStarted = true;
    }

    /**
     * This indicates that we should disable EMF Generator, it has been failed.
     */
    public static void disableNewEmfGenerator() {
        log.entering("ExportUtil", "disableNewEmfGenerator");
        // Releasing first joins any running init thread, so an exporter it creates is released
        // too.
        releaseNewEMFGenerator(); //just to be sure
        emfEnabled = false;
        log.exiting("ExportUtil", "disableNewEmfGenerator");
    }

    /**
     * Generates the EMF
     *
     * @param molecule - includes the MRV of the molecule
     * @param setting  - includes the settings of Marvin
     * @return a byte array includes the EMF
     */
    public static byte[] createEMF(String molecule, String setting) {
        log.entering("ExportUtil", "createEMF");
        log.fine("Ensure that new EMF generator architecture is started.");
        // May block on the first call until the self-test thread finishes.
        ensureGeneratorState();
        if (emfEnabled) {
            try {
                log.fine("creating EMF");
                emfExporter.setFormat("mrv");
                emfExporter.setMolecule(molecule);
                emfExporter.setParams(setting);
                return emfExporter.exportToEMFBinary();
            } catch (Throwable e) {
                log.throwing("ExportUtil", "createEMF", e);
                // A failed export disables EMF for all later calls and falls through to return
                // null.
                emfEnabled = false;
            }
        }
        log.fine("Generator could not be initialized.");
        return null;
    }

    /**
     * Generates an EMF and store it in a file.
     *
     * @param molecule - includes the MRV of the molecule
     * @param setting  - includes the settings of Marvin
     * @param fileName Name of file to store EMF into.
     * @return True if generation and storing is successful.
     */
    public static boolean generateEMFToFile(String molecule, String setting, String fileName) {
        ensureGeneratorState();
        if (emfEnabled) {
            try {
                emfExporter.setFormat("mrv");
                emfExporter.setMolecule(molecule);
                emfExporter.setParams(setting);
                emfExporter.exportToFile(fileName);
                return true;
            } catch (Throwable e) {
                // Failure here is not logged; it disables EMF and reports false.
                emfEnabled = false;
                return false;
            }
        }
        return false;
    }

    /**
     * Starts the EMF generator if needed and waits for its initialization to finish.
     */
    private static void ensureGeneratorState() {
        log.entering("ExportUtil", "ensureGeneratorState");
        // An unsupported Jacob releases any existing exporter and disables EMF before the start
        // check.
        if (!Jacob.getInstance().isSupported()) {
            disableNewEmfGenerator();
        }
        if (!emfStarted) {
            log.fine("New EMF generator has not been started yet, starting it.");
            startEMFGenerator();
        }
        try {
            log.fine("Waiting EMF generator initialization finish.");
            if (initThread != null) {
                // Joining waits for the self-test and makes the exporter it assigned visible to
                // this thread.
                initThread.join();
            }
            // A null exporter means initialization never ran, failed before the exporter was
            // obtained, or was released.
            if (emfExporter == null) {
                emfEnabled = false;
            }
            log.fine("EMF generator started.");
        } catch (InterruptedException e) {
            log.throwing("ExportUtil", "ensureGeneratorState", e);
            log.fine("Starting of new EMF generator has been cancelled.");
            // An interrupted wait disables EMF instead of using an exporter that may not be ready.
            emfEnabled = false;
        }
        log.exiting("ExportUtil", "ensureGeneratorState");
    }

    /**
     * Releases the Emf exporter instance.
     */
    public static void releaseNewEMFGenerator() {
        log.entering("ImageExportUtil", "releaseNewEMFGenerator");
        if (initThread != null) {
            try {
                // Waiting for the init thread ensures an exporter it is still creating is not
                // missed and left unreleased.
                initThread.join();
            } catch (InterruptedException e) {
                /* pass */
            }
        }
        if (emfExporter != null) {
            log.fine("EMFExporter not null, dispose and release.");
            try {
                emfExporter.release();
                log.fine("Disposed and released the new emf exporter.");
            } catch (Throwable e) {
                log.throwing("ImageExportUtil", "releasePermanentResources", e);
            }
        }
        // The reference is cleared even when release threw, so the old exporter is never reused.
        emfExporter = null;
        log.fine("EmfExport reference set to null.");
        log.exiting("ImageExportUtil", "releaseNewEMFGenerator");
    }
}
