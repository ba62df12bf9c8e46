/*
 * Builds a map legend for a pie-chart theme: a sample of the pie drawn above one row per displayed
 * slice. The pie images are loaded from koremlocal URLs whose query carries the chart settings,
 * built by createURL with createValueList and createBrushList. With a fixed chart size one sample
 * pie is shown. Otherwise three pies, for a tenth, a half and all of the at-value, are stacked on
 * a shared bottom edge and handed with their heights to PieChartThemeLegendDecorator, which labels
 * them. Rows are added after the sample, from parallel name, brush and display lists.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.dp.pie.PieChartTableDescHelper;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.net.koremlocal.URLConnection;
import com.zalberio.graphics.Rendition;
import com.zalberio.legend.CartographicLegend;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PieChartThemeLegend extends CartographicLegend {
    private static final Log log = LogFactory.getLog(PieChartThemeLegend.class);
    Box samplePanel = Box.createHorizontalBox();

    /**
     * Uses 12-point plain sansserif for both fonts and keeps rows in the default last-to-first
     * order.
     */
    public PieChartThemeLegend(String title, PieChartTableDescHelper pieChart, Locale locale, List names, List displays) throws Exception {
        this(title, pieChart, false, locale, names, displays, new Font("sansserif", Font.PLAIN, 12), new Font("sansserif", Font.PLAIN, 12));
    }

    public PieChartThemeLegend(String title, PieChartTableDescHelper pieChart, boolean reverseOrder, Locale locale, List names, List displays, Font titleFont, Font rangesFont) throws Exception {
        super(title, 3);
        add(samplePanel, 1);
        // The cast relies on the superclass having installed a GridBagLayout; REMAINDER makes the
        // sample take the rest of its row.
        GridBagLayout gbl = (GridBagLayout) getLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(samplePanel, gbc);
        setLocale(locale);
        samplePanel.setBackground(Color.white);
        JPanel chartsPanel = new JPanel();
        chartsPanel.setLayout(new OverlayLayout(chartsPanel));
        chartsPanel.setBackground(Color.white);
        int width = 0;
        int height = 0;
        int n = 1;
        Icon[] icons = null;
        double[] values = null;
        // Variable-size charts get three samples: for an at-value of 100 the values are 10, 50 and
        // 100, and icons[k] holds the pie for values[k].
        if (!pieChart.isFixed()) {
            n = 3;
            icons = new Icon[3];
            values = new double[]{pieChart.getAtValue() / 10.0, pieChart.getAtValue() / 2.0, pieChart.getAtValue()};
        }
        URL location;
        Icon icon;
        // Runs from the largest value down; with a fixed size the single pass uses 1.0 because
        // values stays null.
        for (int i = n; i > 0; i--) {
            location = createURL(pieChart, values != null ? values[i - 1] : 1.0);
            icon = null;
            // Any failure, errors included, is logged and leaves icon null, so the label is empty,
            // the size is not widened and the decorator gets 0 for that height.
            try {
                URLConnection.loader = Thread.currentThread().getContextClassLoader();
                icon = new ImageIcon(location);
            } catch (Throwable e) {
                log.error(e);
            }

            if (!pieChart.isFixed()) {
                icons[i - 1] = icon;
            }
            JLabel label = new JLabel();
            label.setIcon(icon);
            if (icon != null) {
                // Width and height end as the largest icon's, the area shared by all stacked pies.
                width = width > icon.getIconWidth() ? width : icon.getIconWidth();
                height = height > icon.getIconHeight() ? height : icon.getIconHeight();
            }
            label.setAlignmentX(Component.CENTER_ALIGNMENT);
            label.setAlignmentY(Component.BOTTOM_ALIGNMENT);
            // Inserting at index 0 puts each later, smaller pie in front, since Swing paints lower
            // indices on top; center and bottom alignment give the pies one base line.
            chartsPanel.add(label, 0);
        }
        Dimension d = new Dimension(width, height);
        if (pieChart.isFixed()) {
            samplePanel.add(chartsPanel);
        } else {
            JPanel decoratedPanel = new JPanel();
            decoratedPanel.setLayout(null);
            PieChartThemeLegendDecorator decorator = new PieChartThemeLegendDecorator(values[0], values[1], values[2], d.width, d.height, icons[0] != null ? icons[0].getIconHeight() : 0, icons[1] != null ? icons[1].getIconHeight() : 0, icons[2] != null ? icons[2].getIconHeight() : 0);
            decorator.setLocale(locale);
            decorator.setAlignmentX(Component.LEFT_ALIGNMENT);
            decorator.setAlignmentY(Component.TOP_ALIGNMENT);
            // The same Point is filled in by getPreferredSize below, so anchor.y is only valid
            // after that call.
            Point anchor = decorator.getAnchor();
            decoratedPanel.add(decorator);
            Dimension dim = decorator.getPreferredSize();
            // Fixing all three sizes keeps the horizontal Box from stretching this null-layout
            // panel.
            decoratedPanel.setPreferredSize(dim);
            decoratedPanel.setMaximumSize(dim);
            decoratedPanel.setMinimumSize(dim);
            decorator.setBounds(0, 0, dim.width, dim.height);
            // Puts the pies one text line below the top, leaving room for the decorator's upper
            // label.
            chartsPanel.setBounds(0, anchor.y, d.width, d.height);
            decoratedPanel.add(chartsPanel);
            decoratedPanel.setBackground(Color.white);
            samplePanel.add(decoratedPanel);
        }
        addRows(names, pieChart.getBrushStyleList(), reverseOrder, displays);
        setTitleFont(titleFont);
        setLegendKeyFont(rangesFont);
    }

    /**
     * Adds a row for each index whose display entry equals the exact string "true"; the three
     * lists are read by the same index, so they must be at least as long as names. Without
     * reverseOrder rows run from the last name to the first.
     */
    void addRows(List names, List brushs, boolean reverseOrder, List displays) throws Exception {
        Rendition rendition;
        String column;
        String display;
        String brush;
        if (!reverseOrder) {
            for (int i = names.size() - 1; i >= 0; --i) {
                display = (String) displays.get(i);
                if (display.equals("true")) {
                    brush = (String) brushs.get(i);
                    column = (String) names.get(i);
                    rendition = RenditionUtil.createRendition(brush);
                    addRow(rendition, column);
                }
            }
        } else {
            for (int i = 0; i < names.size(); i++) {
                display = (String) displays.get(i);
                if (display.equals("true")) {
                    brush = (String) brushs.get(i);
                    column = (String) names.get(i);
                    rendition = RenditionUtil.createRendition(brush);
                    addRow(rendition, column);
                }
            }
        }
    }

    /**
     * Only the border pen style and brush list are URL-encoded; the other settings are appended as
     * their plain string forms, and position is already encoded.
     */
    URL createURL(PieChartTableDescHelper pieChart, double value) throws Exception {
        StringBuffer sb = new StringBuffer(200);
        sb.append("koremlocal:///");
        sb.append("?type=pie&half=");
        sb.append(pieChart.getHalf());
        sb.append("&angle=");
        sb.append(pieChart.getAngle());
        sb.append("&counter=");
        sb.append(pieChart.isCounter());
        sb.append("&fixed=");
        sb.append(pieChart.isFixed());
        sb.append("&chartSize=");
        sb.append(pieChart.getChartSize());
        sb.append("&chartSizeUnit=");
        sb.append(pieChart.getChartSizeUnit());
        sb.append("&borderPenStyle=");
        sb.append(URLEncoder.encode(pieChart.getBorderPenStyle(), "utf-8"));
        sb.append("&position=");
        sb.append("center%20center");
        sb.append("&atValue=");
        sb.append(pieChart.getAtValue());
        sb.append("&varySizeBy=");
        sb.append(pieChart.getVarySizeBy());
        sb.append("&valueList=");
        sb.append(createValueList(pieChart, value));
        sb.append("&brushStyleList=");
        sb.append(URLEncoder.encode(createBrushList(pieChart.getBrushStyleList()),"utf-8"));
        return new URL(sb.toString());
    }


    /**
     * Splits totalValue evenly over one slice per brush: 50 over four brushes gives
     * 12.5;12.5;12.5;12.5. An empty brush list divides by zero and yields the single value
     * Infinity, or NaN for a zero total.
     */
    String createValueList(PieChartTableDescHelper pieChart, double totalValue) {
        int n = pieChart.getBrushStyleList().size();
        StringBuffer sb = new StringBuffer(100);
        double value = totalValue / n;
        sb.append(value);
        for (double i = 1; i < n; i++) {
            sb.append(';');
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Joins the brushes with ';'; an empty list fails at get(0).
     */
    String createBrushList(List list) {
        assertTrue(list.size() > 0);
        StringBuffer sb = new StringBuffer(200);
        sb.append(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            sb.append(';');
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    private void assertTrue(boolean b) {

    }

    public void foo() {

    }


}
