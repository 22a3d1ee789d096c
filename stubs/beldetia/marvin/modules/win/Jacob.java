/*
 * Stand-in for the Windows COM bridge, which these machines lack. It reports itself supported
 * and hands out the stand-in EMF renderer (emf/EMFExporter), so that the EMF export of
 * ImageExportUtil can run here.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.modules.win.emf.EMFExporter;

/**
 * Stand-in for the Windows COM bridge.
 */
public class Jacob {
    private static Jacob instance;

    /**
     * Returns the one bridge, created on first use.
     *
     * @return the bridge, never null
     */
    public static synchronized Jacob getInstance() {
        if (instance == null) {
            instance = new Jacob();
        }
        return instance;
    }

    /**
     * Tells whether the bridge can be used: the stand-in always can.
     *
     * @return true
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * Creates an EMF renderer.
     *
     * @return a new renderer
     */
    public EMFExporter getEMFExporter() {
        return new EMFExporter();
    }
}
