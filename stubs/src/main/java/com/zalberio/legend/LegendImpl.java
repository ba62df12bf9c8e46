/*
 * Stand-in for the mapping engine: a legend, a Swing panel with a title above its rows; each row
 * (in the key panel) shows a rendition swatch and its description.
 */
package com.zalberio.legend;

import com.zalberio.beans.util.RenditionBox;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Geometry;
import com.zalberio.graphics.Rendition;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LegendImpl extends JPanel {

    private final JLabel titleLabel = new JLabel();
    protected KeyPanel m_keyPanelContainer = new KeyPanel();

    public LegendImpl(String title, int geometryType) {
        this(title);
        m_keyPanelContainer.setGeometryType(geometryType);
    }

    public LegendImpl(String title) {
        // a grid of one column: callers add their own parts into it with constraints of their own
        setLayout(new GridBagLayout());
        setOpaque(false);
        titleLabel.setText(title);
        GridBagConstraints row = new GridBagConstraints();
        row.gridwidth = GridBagConstraints.REMAINDER;
        row.anchor = GridBagConstraints.WEST;
        add(titleLabel, row);
        add(m_keyPanelContainer, row);
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setTitleFont(Font font) {
        titleLabel.setFont(font);
    }

    /** The font of the rows' descriptions. */
    public void setLegendKeyFont(Font font) {
        m_keyPanelContainer.keyFont = font;
        for (int i = 0; i < getRowCount(); i++) {
            m_keyPanelContainer.row(i).label.setFont(font);
        }
    }

    /** Adds a row of the legend's geometry type. */
    public void addRow(Rendition rendition, String description) {
        m_keyPanelContainer.addRow(rendition, description, m_keyPanelContainer.geometryType);
    }

    public void removeRow(int index) {
        m_keyPanelContainer.remove(index);
        m_keyPanelContainer.revalidate();
    }

    public int getRowCount() {
        return m_keyPanelContainer.getComponentCount();
    }

    public String getDescriptionAt(int index) {
        return m_keyPanelContainer.row(index).label.getText();
    }

    public void setDescriptionAt(String description, int index) {
        m_keyPanelContainer.row(index).label.setText(description);
    }

    public Rendition getRenditionAt(int index) {
        return m_keyPanelContainer.row(index).box.getRendition();
    }

    public void setRenditionAt(Rendition rendition, int index) {
        m_keyPanelContainer.row(index).box.setRendition(rendition);
    }

    /** The text a row shows for a value. */
    protected String getDisplayString(Object value) {
        if (value == null) {
            return "";
        }
        return value instanceof Attribute ? ((Attribute) value).getString() : value.toString();
    }

    /** Lays the legend out at its preferred size and writes its image (PNG when mimeType is null). */
    public void toStream(OutputStream out, String mimeType) throws Exception {
        if (!isDisplayable()) {
            addNotify();
        }
        Dimension size = getPreferredSize();
        setSize(size);
        validate();
        BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            printAll(g);
        } finally {
            g.dispose();
        }
        String format = mimeType == null ? "png" : mimeType.substring(mimeType.indexOf('/') + 1);
        ImageIO.write(image, format, out);
    }

    /** The rows of a legend. */
    protected static class KeyPanel extends JPanel {

        private int geometryType = Geometry.TYPE_POINT;
        private Font keyFont;

        KeyPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setOpaque(false);
        }

        /** Sets the geometry type (1 point, 2 line, 3 region) of the rows added without one. */
        public void setGeometryType(int geometryType) {
            this.geometryType = geometryType;
        }

        public void addRow(Rendition rendition, String description, int type) {
            Row row = new Row(rendition, description, type);
            if (keyFont != null) {
                row.label.setFont(keyFont);
            }
            add(row);
            revalidate();
        }

        Row row(int index) {
            return (Row) getComponent(index);
        }
    }

    /** A row: the rendition's swatch and its description. */
    private static class Row extends JPanel {

        final RenditionBox box;
        final JLabel label;

        Row(Rendition rendition, String description, int type) {
            super(new FlowLayout(FlowLayout.LEFT, 4, 2));
            setOpaque(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            box = new RenditionBox(rendition, type);
            label = new JLabel(description);
            add(box);
            add(label);
        }
    }
}
