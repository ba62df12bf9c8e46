/*
 * Builds a map layer backed by a WMS server from a WMSTableServer description. load reverses the
 * stored layer and style lists and resolves a coordinate system, falling back to the table's
 * MapInfo definition. It sends authenticated server URLs through a proxy, then inserts a raster
 * layer at index 0 of the MapJ layer list. The constructor casts its argument, so it must receive
 * a WMSTableServer.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.Table;
import com.obbelio.map.om.WMSTableServer;
import com.obbelio.map.wms.in.WMSServerFactory;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.wms.WMSRasterDataProviderHelper;
import com.zalberio.dp.wms.WMSRasterTableDescHelper;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WMSTabLoader implements TabLoader {
    private static final Log log = LogFactory.getLog(WMSTabLoader.class);

    private WMSTableServer table;

    public WMSTabLoader(Table table) {
        this.table = (WMSTableServer) table;
    }


    public FeatureLayer load(MapJ mapj, String name) throws Exception
    {

        // The name is logged before the default is applied, so a null name is logged as null.
        log.info("Start loading map: " + name);
        if (name == null) name = "WMSLayer";
        List list = table.getLayers();
        List layers = new ArrayList();
        // The layers are copied in reverse order, so stored [a, b, c] reaches the descriptor as
        // [c, b, a].
        for (int i = list.size() -1; i >= 0; i--) {
           layers.add(list.get(i));
        }       
        list = table.getStyles();
        List styles = new ArrayList();
        // Styles are reversed the same way, so each style keeps the same index as its layer when
        // both lists have equal length.
        for (int i = list.size() -1; i >= 0; i--) {
           styles.add(list.get(i));
        }
       
        log.debug("layers=" + layers.size() + " styles=" + styles.size() );
        String format = table.getFormat();
        String srs =  table.getCoordSys();
        CoordSys cs = CoordSysFactory.createCoordSys(srs);

        if (cs != null)
            log.debug("coordSys[" + srs + "]=" + cs.createMapBasicString());
        else {
            log.debug("coordSys[" + srs + "]=null");
            // When the SRS string gives no CoordSys, the MapBasic definition of the underlying
            // MapInfo table is used instead.
            String coordsysDesc = table.getMapInfoTable().getCoordSysDefinition();
            cs = CoordSys.createFromMapBasic(coordsysDesc);
        }
       
        String serverURL = table.getServerURL();
        // The URL is logged only when no authentication string is found in it.
        log.info("serverURL=" + (WMSServerFactory.getBase64AuthentificationString(serverURL) != null ? "(authenticated URL not shown)" : serverURL));
        if (WMSServerFactory.getBase64AuthentificationString(serverURL)!=null) {
            // An authenticated URL becomes a URL-encoded url parameter of WMSProxy.do under the
            // basehref metadata value, so the provider contacts the proxy instead of the server.
            serverURL = table.getMetadata().get("basehref") + "WMSProxy.do?url=" + URLEncoder.encode(serverURL,"utf-8");                   
        }

        WMSRasterTableDescHelper tHelper = new WMSRasterTableDescHelper(name, layers, styles, cs, format);
        WMSRasterDataProviderHelper dHelper = new WMSRasterDataProviderHelper(serverURL);
        log.debug(dHelper.getWmsServer());
        LocalDataProviderRef ldpRef = new LocalDataProviderRef(dHelper);
        return (FeatureLayer) mapj.getLayers().insertLayer(ldpRef, tHelper,0, name);
    }

}
