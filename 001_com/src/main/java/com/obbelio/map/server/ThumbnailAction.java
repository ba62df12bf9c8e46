package com.obbelio.map.server;

import com.obbelio.map.navigator.controller.DefaultRenderMapCommand;
import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * the following action represents an endpoint that responds back with a compressed image
 * (right now as a gif) of a workspace's map.
 */
public class ThumbnailAction  extends Action {
    private static final Log log = LogFactory.getLog(ThumbnailAction.class);

    public org.apache.struts.action.ActionForward execute(ActionMapping mapping, ActionForm form,
                                                          HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
      //extract the parameters
      String workspaceKey = request.getParameter("workspaceKey");
      int width = Integer.parseInt(request.getParameter("width"));
      int height = Integer.parseInt(request.getParameter("height"));
      //extact the workspace instance
      Workspace workspace  = ServerWorkspaceFactory.get(workspaceKey);
      //ensure that we just don't get some outragous size
      if (width> 1000 || height > 1000){
        throw new Exception("don't ask big images!");
      }
      //let clients cache the image
      long exp = 172800000L;
      response.setHeader("Cache-Control", "max-age=" + (exp / 1000));
      response.setHeader("Pragma", "max-age=" + (exp / 1000));
      //the cache dir belongs to the workspace, so the name only holds the size
      String fileName = "kms_"+width+"_"+height ;
      //extract the cache dir
      File cacheDir = new File(workspace.getPath(), "cache");
      //the next two lines check to see if the cache dir exists
      //if not, we create it
      if (!cacheDir.exists()){
        cacheDir.mkdir();
      }
      File file = new File(cacheDir, fileName+".gif");
      //if i'm not able to find the file, we create it
      if(!file.exists()){
        //turn off the tracking of the number of image hits
        DefaultRenderMapCommand.countHitThreadLocal.set(Boolean.valueOf(false));
        //render the map image
        BufferedImage image = MapUtils.getMapImage(workspaceKey, "gif", width, height, false);
        //create the cache file output stream
        FileOutputStream fos = new FileOutputStream(file);
        //ensure that it gets closed regardless of the outcome
        try {
          //write out the data
          ImageIO.write(image, "gif", fos);
        } finally {
          fos.close();
        }
      }
      //let the API know that we're sending back a thumbnail
      response.setContentType("image/gif");
      writeImage(file, response.getOutputStream());
    } catch (Exception e) {
      log.error("Unable to send image", e);
      throw e;
    }
        return null;
    }

    //copies the content of the file to the given OutputStream
    private void writeImage(File file, OutputStream os) throws Exception {
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        InputStream is = null;
        is = new FileInputStream(file);
        try {
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } finally {
            is.close();
        }
    }
}
