/*
 * Holds a document's page layout as mutable fields: an enabled flag, the page size, a grid of
 * pages that starts at one column by one row, the selected page and four margins. Setters store
 * values as given, with no range checks.
 */
package beldetia.struc;

/** The page layout of a document: size, grid of pages, the selected page and the margins. */
public class PageSettings {
    private boolean enabled;
    private double width;
    private double height;
    private int columnCount = 1;
    private int rowCount = 1;
    private int selectedPage;
    /**
     * Order is left, right, top, bottom, read by fixed index 0 to 3; every margin is 0.0 until
     * setMargins.
     */
    private double[] margins = new double[4];

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public double getWidth() { return width; }
    public double getHeight() { return height; }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public int getColumnCount() { return columnCount; }
    public int getRowCount() { return rowCount; }

    public void setGrid(int columns, int rows) {
        columnCount = columns;
        rowCount = rows;
    }

    public int getSelectedPage() { return selectedPage; }
    public void setSelectedPage(int page) { selectedPage = page; }
    public double getLeftMargin() { return margins[0]; }
    public double getRightMargin() { return margins[1]; }
    public double getTopMargin() { return margins[2]; }
    public double getBottomMargin() { return margins[3]; }

    public void setMargins(double left, double right, double top, double bottom) {
        margins = new double[] {left, right, top, bottom};
    }
}
