/*
 * Reads the workspace file as plain text and checks the raster layers listed after its "set map"
 * command. verify finds the first line starting with "set map" and hands the same reader to
 * parseLayers, which splits the following lines into layer blocks. filterRasters then keeps only
 * blocks with a contrast line, and isValid tests each of them. The first failing raster returns
 * the localized "verifyRasterOverride.message" without naming the layer. The result is null when
 * there is no "set map" line, no raster, all rasters pass, or an exception occurs. Every keyword
 * test trims the line and ignores case.
 */
package com.obbelio.map.publisher.client.verify;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Verify the raster layer settings.
 */
public class VerifyRasterOverride extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyRasterOverride.class);

    public String verify() {
        try {
            // Closing in the finally block releases the file even when readLine or parseLayers
            // throws; the parsed blocks are checked only after the file is closed.
            BufferedReader br = new BufferedReader(new FileReader(workspaceFile));
            List<List<String>> layers = new ArrayList<List<String>>();
            try {
                String line;
                while ((line = br.readLine())!= null) {
                    if(line.trim().toLowerCase().startsWith("set map")){
                        layers = parseLayers(br);
                        break;
                    }
                }
            } finally{
                br.close();
            }
            layers = filterRasters(layers);
            for(int i=0;i<layers.size();i++){
                List<String> layer = layers.get(i);
                if(!isValid(layer)){
                    ResourceBundle verifyConfig = ResourceBundle
                    .getBundle(
                            "com.obbelio.map.publisher.client.verify.verify",
                            locale);
                    return verifyConfig.getString("verifyRasterOverride.message");
                }
            }
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
    
    /**
     * Splits the lines following the "set map" command into layers, up to
     * the "set legend" or "set window" command.
     * @param br
     */
    private List<List<String>> parseLayers(BufferedReader br) throws IOException{
        List<List<String>> layers = new ArrayList<List<String>>();
        List<String> layer = new ArrayList<String>();
        // Lines before the first "layer" line are skipped, including any "set legend" or "set
        // window" line, because the stop test runs only after a block has been read.
        String line = br.readLine();
        while(line != null){
            // A block is the "layer" line plus every following line up to the next line starting
            // with "layer", "set legend" or "set window", or up to the end of the file. The
            // stopping line stays in line, so a "layer" stopper opens the next block on the next
            // pass.
            if(line.trim().toLowerCase().startsWith("layer")){
                layer = new ArrayList<String>();
                layer.add(line);
                line=br.readLine();
                while(line != null && !line.trim().toLowerCase().startsWith("layer") 
                        && !line.trim().toLowerCase().startsWith("set legend") 
                        && !line.trim().toLowerCase().startsWith("set window")){
                    layer.add(line);
                    line=br.readLine();
                }
                layers.add(layer);
                
                if(line == null || line.trim().toLowerCase().startsWith("set legend") 
                        || line.trim().toLowerCase().startsWith("set window")){
                    break;
                }
            }else{
                line=br.readLine();
            }
        }
        return layers;
    }
    
    /**
     * Keep only the raster layers (those with a contrast setting)
     * @param layers
     */
    private List<List<String>> filterRasters(List<List<String>> layers) throws IOException{
        List<List<String>> rasters = new ArrayList<List<String>>();
        for(int i=0;i<layers.size();i++){
            List<String> layer = layers.get(i);
            String line;
            boolean isRaster = false;
            for(int j=0;j<layer.size();j++){
                line = layer.get(j);
                if(line.trim().toLowerCase().startsWith("contrast")){
                    isRaster = true;
                }
            }
            if(isRaster){
                rasters.add(layer);
            }
        }
        return rasters;
    }
    
    /**
     * Verify that the following are satisfied:
     * 1) TRANSPARENCY is not on
     * 2) GRAYSCALE is not on
     * 3) CONTRAST & BRIGHTNESS is 50
     * 4) DISPLAY is not GLOBAL
     * @param raster
     * @throws IOException
     */
    private boolean isValid(List<String> raster) throws IOException{
        String line;
        for(int i=0;i<raster.size();i++){
            line = raster.get(i);
            // The block's own "layer" line is tested too. Lines such as "transparency off" do not
            // start with these prefixes and pass.
            if((line.trim().toLowerCase().startsWith("display global"))
                || (line.trim().toLowerCase().startsWith("transparency on"))
                || (line.trim().toLowerCase().startsWith("grayscale on"))){
                return false;
            }
            if(line.trim().toLowerCase().startsWith("contrast")){
                // The value is the trimmed text after the first "contrast" in the line. For
                // example, "  Contrast 50" gives "50" and passes, while "contrast 75" gives "75"
                // and fails. The brightness test below works the same way with its 10-character
                // keyword.
                String contrast = line.substring(line.toLowerCase().indexOf("contrast")+8).trim();
                if(!contrast.equalsIgnoreCase("50")){
                    return false;
                }
            }
            if(line.trim().toLowerCase().startsWith("brightness")){
                String contrast = line.substring(line.toLowerCase().indexOf("brightness")+10).trim();
                if(!contrast.equalsIgnoreCase("50")){
                    return false;
                }
            }
        }
        return true;
    }
}
