/*
 * Builds custom components and panels with no layout manager and a fixed name, preferred size and
 * bounds. It also provides a debug hook that can write a rendered image to disk as a JPEG.
 * createComponent and createPanel each construct the object and then call its own setProperties.
 * With isDebugOn false, outputImage only logs for unnamed or legend-panel names and writes
 * nothing. main builds a small demo frame with two panels and two components, then blocks on
 * standard input.
 */
package com.obbelio.map.util;

import com.obbelio.util.ImageEncoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComponentUtil
{
	private static Log log = LogFactory.getLog(ComponentUtil.class);
	/**
	 * Gates the file write in outputImage; nothing shown sets it to true.
	 */
	private static boolean isDebugOn = false;
	   
    /**
     Creates a component with the given name, size and bounds.
    */

	static CustomComponent createComponent(String name, Dimension size, Rectangle bounds) {
	    
		// Declare components.
		CustomComponent component;

		// Create components.
		component = new CustomComponent();
		
		// Set various properties.
		component.setProperties(name, size, bounds);
		
		return component;
	    
	}

	static CustomPanel createPanel(String name, Dimension size, Rectangle bounds) {
	    
		// Declare components.
		CustomPanel panel;

		// Create components.
		panel = new CustomPanel();
		
		// Set various properties.
		panel.setProperties(name, size, bounds);
		
		return panel;
	    
	}
	
    public static void setProperties(CustomComponentInterface component,
						  String name,
						  Dimension size,
						  Rectangle bounds) {

		
		// Set various properties.
		component.setLayout(null);
        component.setName(name);
		component.setPreferredSize(size);
		component.setBounds(bounds);

		
    }
    
    /**
     * The file name is "test" plus the id; id 7 gives test7.
     */
    public static void outputImage(int[] dim, BufferedImage image, int id) {
		String name = "test" + id;
		outputImage(dim, image, name);	    
	}
	
	/**
	 * dim is read as width, height, left, top at indexes 0 to 3. It is used only in the log lines,
	 * so when debugging is on it needs at least four entries.
	 */
	public static void outputImage(int[] dim, BufferedImage image, String name) {
	    
		// Log hook for unnamed components and legend panels.
		if (name == null || name.startsWith("CustomLegendPanel")) {
		    log.info("Break point for: " + name);
		}
		
		if (isDebugOn) {
		
			FileOutputStream outputStream = null;
			ByteArrayOutputStream baos = null;
	
			try {
	
				log.info("Writing image to d:/data/legend: " + "Name [" + name + "] *** " + "Width [" + dim[0] + "] *** " + "Height [" + dim[1] + "]");
				log.info("Writing image to d:/data/legend: " + "Name [" + name + "] *** " + "Left [" + dim[2] + "] *** " + "Top [" + dim[3] + "]");
	
				// Encode the image as JPEG and write it to disk.
				String mimetype = "image/jpeg";
				float quality = 1;
				ImageEncoder imageEncoder = new ImageEncoder(mimetype, quality);
				// The image is fully encoded in memory before the file is opened, so an encoding
				// failure creates no file.
				baos = new ByteArrayOutputStream();
				imageEncoder.encode(image, baos);
				// The target folder must already exist; otherwise the stream constructor throws
				// and only the info message is logged.
				outputStream = new FileOutputStream(new File("d:/data/legend/" + name + ".jpg"));
				outputStream.write(baos.toByteArray());
	
			} catch (Exception ex) {
	
				log.info("outputImage: Couldn't encode image.");
	
			} finally {
	
				// Each stream is closed only if it was created; closing a ByteArrayOutputStream
				// has no effect.
				try {
	
					if (outputStream != null)
						outputStream.close();
					if (baos != null)
						baos.close();
	
				} catch (IOException ex) {
	
					log.info("outputImage: Error closing files.");
	
				}
			}
 
		}
		
	}

    /**
     * main method for test
     * @param args String[]
     */
    public static void main(String[] args) throws Exception
    {
        JFrame frame = new JFrame("FrameDemo");
        frame.setName("Test Frame");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(150, 150);
        Rectangle rect = new Rectangle(0, 0, 150, 150);
		CustomPanel contentPanel = createPanel("Main Content Panel", new Dimension(150,150), rect);
        frame.getContentPane().add(contentPanel);
        
		rect = new Rectangle(0, 0, 40, 40);
        CustomPanel tempPanel1 = createPanel("Temp Panel #1", new Dimension(40,40), rect);
        contentPanel.add(tempPanel1);
        
        rect.x = 20;
		CustomPanel tempPanel2 = createPanel("Temp Panel #2", new Dimension(40,40), rect);
        contentPanel.add(tempPanel2);
        
        frame.setVisible(true);
        
        // These components are added after the frame is shown, and the repaint below asks for them
        // to be drawn.
        CustomComponent comp = createComponent("Component #1", new Dimension(40,40), rect);
        tempPanel1.add(comp);

        CustomComponent comp2 = createComponent("Component #2", new Dimension(40,40), rect);
        comp2.setColor(Color.yellow);
        tempPanel2.add(comp2);
        
        frame.repaint();

        BufferedReader dataIn = new BufferedReader(new InputStreamReader(System.in));
        String name = "";
        // Keeps the process and frame alive until "end" is typed or standard input closes, which
        // makes readLine return null.
        while(name != null && !name.equals("end")) {
        	try {
        		name = dataIn.readLine();
        		log.debug("Name: " + name);
        	} catch(Exception e) {
        		log.debug("Error!");
        	}
        }
    }
}
