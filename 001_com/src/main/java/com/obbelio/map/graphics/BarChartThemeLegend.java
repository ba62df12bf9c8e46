/*
 * Swing legend for a bar chart theme. The constructor describes a sample chart in a URL
 * (createURL), loads it as an icon and places it in samplePanel, wrapping it with a
 * BarChartThemeLegendDecorator that shows the at-value when the chart settings call for it. It
 * then adds one legend row per column marked for display, each drawn with the rendition built from
 * that column's brush string. Fonts for the title and key are applied last.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.dp.bar.BarChartTableDescHelper;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BarChartThemeLegend extends CartographicLegend{

    private final static Log log= LogFactory.getLog(BarChartThemeLegend.class);

    Box samplePanel = Box.createHorizontalBox();
    /**
     * Uses reverseOrder false and plain 12-point sansserif for both the title and range fonts.
     */
    public BarChartThemeLegend(String title, 
        BarChartTableDescHelper barChart, 
        Locale locale,
        List names, List displays) throws Exception
    {
    	this(title, barChart, false, locale, names, displays, new Font("sansserif", Font.PLAIN, 12),
                                new Font("sansserif", Font.PLAIN, 12));
    	
    }
    public BarChartThemeLegend(String title, 
            BarChartTableDescHelper  barChart,
            boolean reverseOrder,
            Locale locale,
            List names, List displays,
            Font titleFont,
            Font rangesFont) 
            throws Exception
    {
        super(title, 3);
        setLocale(locale);
        // The sample box goes in at child index 1 of the legend. The cast below requires the
        // legend's layout to be a GridBagLayout, and REMAINDER makes the box end its grid row.
        add(samplePanel, 1);
        GridBagLayout gbl = (GridBagLayout)getLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(samplePanel, gbc);
        JLabel barChartLabel = new JLabel();
        URL location = createURL(barChart);
        
        

        Icon icon = null;
        try {
            // The context class loader is stored on URLConnection.loader before the icon is read
            // from the custom-scheme URL.
            URLConnection.loader = Thread.currentThread().getContextClassLoader();
            icon = new ImageIcon(location);
            
        }
        catch (Throwable t){
            log.error(t);
            if (t instanceof Exception) throw (Exception) t;
            throw new Exception(t);
        }
        barChartLabel.setIcon(icon);
        barChartLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        barChartLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
        Dimension d = new Dimension(icon.getIconWidth(), icon.getIconHeight());
        // The decorator is added when the chart is neither normalized nor stacked, or when it is
        // stacked but not fixed. Otherwise the bare icon is shown.
        if((!barChart.getNormalized() && !barChart.getStacked()) ||
            (barChart.getStacked() && !barChart.getStackedFixed()))
        {
            JPanel decoratedPanel = new JPanel();
            // A null layout means children are positioned only by setBounds. The panel is pinned
            // to the decorator's preferred size, and the icon label sits at anchor.y so it starts
            // below the value text.
            decoratedPanel.setLayout(null);
            BarChartThemeLegendDecorator decorator = new BarChartThemeLegendDecorator(
                    barChart.getAtValue(),
                    icon.getIconWidth(),
                    icon.getIconHeight(),
                    icon.getIconHeight());
            decorator.setLocale(locale);
            decorator.setAlignmentX(Component.LEFT_ALIGNMENT);
            decorator.setAlignmentY(Component.TOP_ALIGNMENT);
            Point anchor = decorator.getAnchor();
            decoratedPanel.add(decorator);
            Dimension dim = decorator.getPreferredSize();
            decoratedPanel.setPreferredSize(dim);
            decoratedPanel.setMaximumSize(dim);
            decoratedPanel.setMinimumSize(dim);
            decorator.setBounds(0, 0, dim.width, dim.height);
            barChartLabel.setBounds(0, anchor.y, d.width, d.height);
            decoratedPanel.add(barChartLabel);
            decoratedPanel.setBackground(Color.white);
            samplePanel.add(decoratedPanel);
        } 
        else
        {
            samplePanel.add(barChartLabel);
        }
        addRows(names, barChart.getBrushStyleList(), reverseOrder, displays);
        setTitleFont(titleFont);
        setLegendKeyFont(rangesFont);
    }

    /**
     * names, brushs and displays are parallel lists read at the same index. A row is added only
     * where the display string equals "true" exactly. With reverseOrder false the loop runs from
     * the last index down. For names [A,B,C] all shown, rows are added C, B, A; with reverseOrder
     * true they are added A, B, C.
     */
    void addRows(List names, List brushs, boolean reverseOrder, List displays)
        throws Exception
    {
        
        String brush;
        String column;
        String display;
        Rendition rendition;
        
        
        if(!reverseOrder)
        {
            for(int i = names.size() - 1; i >= 0; i--)
            {
                display = (String)displays.get(i);
                if (display.equals("true")){
                    brush = (String)brushs.get(i);
                    column = (String)names.get(i);
                    rendition = RenditionUtil.createRendition(brush);
                    addRow(rendition, column);
                }
            }

        } else
        {
            for(int i = 0; i < names.size(); i++)
            {
                display = (String)displays.get(i);
                if (display.equals("true")){
                    brush = (String)brushs.get(i);
                    column = (String)names.get(i);
                    rendition = RenditionUtil.createRendition(brush);
                    addRow(rendition, column);
                }
    
            }

        }
    }

    /**
     * Builds the query for the sample image. normalized and stackedFixed are written as true, and
     * stacked, size, width, units and pen come from the chart. Values and maxima depend only on
     * the column count. The pen style and brush list are UTF-8 URL-encoded, while position is
     * written already encoded.
     */
    URL createURL(BarChartTableDescHelper barChart)
        throws Exception
    {
        StringBuffer sb = new StringBuffer(200);
        sb.append("koremlocal:///");
        sb.append("?type=bar");
        sb.append("&normalized=");
        sb.append(true);
        sb.append("&stacked=");
        sb.append(barChart.getStacked());
        sb.append("&stackedFixed=");
        sb.append(true);
        sb.append("&chartSize=");
        sb.append(barChart.getChartSize());
        sb.append("&chartSizeUnit=");
        sb.append(barChart.getChartSizeUnit());
        sb.append("&borderPenStyle=");
        sb.append(URLEncoder.encode(barChart.getBorderPenStyle(), "utf-8"));
        sb.append("&width=");
        sb.append(barChart.getWidth());
        sb.append("&widthUnit=");
        sb.append(barChart.getWidthUnit());
        sb.append("&position=");
        sb.append("center%20center");
        sb.append("&valueList=");
        sb.append(createValueList(barChart.getColumnList().size()));
        sb.append("&maxValueList=");
        sb.append(createMaxValueList(barChart.getColumnList().size()));
        sb.append("&brushStyleList=");
        String brushList = createBrushList(barChart.getBrushStyleList());
        sb.append(URLEncoder.encode(brushList, "utf-8"));
        return new URL(sb.toString());
    }

    /**
     * Produces n evenly rising fractions i/n joined by ';'. For n=4: 0.25;0.5;0.75;1.0.
     */
    String createValueList(double n)
    {
        assertTrue(n > 0.0D);
        StringBuffer sb = new StringBuffer(100);
        sb.append( 1 / n);
        for(double i = 1.0D; i < n; i++)
        {
            sb.append(';');
            sb.append((i + 1.0D) / n);
        }

        return sb.toString();
    }

    /**
     * Produces n copies of 1.0 joined by ';'. For n=3: 1.0;1.0;1.0.
     */
    String createMaxValueList(double n)
    {
        assertTrue(n > 0.0D);
        StringBuffer sb = new StringBuffer(100);
        sb.append(1.0D);
        for(double i = 1.0D; i < n; i++)
        {
            sb.append(';');
            sb.append(1.0D);
        }

        return sb.toString();
    }

    /**
     * Joins the brush strings with ';' in list order. list.get(0) throws on an empty list.
     */
    String createBrushList(List list)
    {
        assertTrue(list.size() > 0);
        StringBuffer sb = new StringBuffer(200);
        sb.append(list.get(0));
        for(int i = 1; i < list.size(); i++)
        {
            sb.append(';');
            sb.append(list.get(i));
        }

        return sb.toString();
    }

    private void assertTrue(boolean b)
    {
    }

	
	public void foo(){
	}

   
}
