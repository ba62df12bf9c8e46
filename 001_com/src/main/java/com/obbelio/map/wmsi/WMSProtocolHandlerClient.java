package com.obbelio.map.wmsi;

/**
 *
 * A specialized factory for building WMSRequest objects and their respective
 * strings from the component parameters. Implement the string builders in the
 * Factory and therefore have the component obejcts as a delegates... should
 * be more elegant than the static class
 *
 */
public abstract class WMSProtocolHandlerClient 
      implements ParameterStrings {


   public final String wmt_ver = "1.0.0";

   public String createMapRequeSttring(WMSMapRequest mapRequest) {
      final String EQ = "=";
      final String COMMA = ",";
      final String AMP = "&";


      StringBuffer qs = new StringBuffer();

      qs.append(WMTVER);
      qs.append(EQ);
      qs.append(mapRequest.getWmtver());

      qs.append(AMP);
      qs.append(REQUEST);
      qs.append(EQ);
      qs.append(map);

      qs.append(AMP);
      qs.append(LAYERS);
      qs.append(EQ);

      String[] layers = mapRequest.getLayers();
      int i = 0;
      while(i<layers.length) {
         qs.append(layers[i]); i++;
         if (i < layers.length)
            qs.append(COMMA);
      }

      qs.append(AMP);
      qs.append(STYLES);
      qs.append(EQ);

      String[] styles = mapRequest.getStyles();
      i = 0;
      while(i<styles.length) {
         qs.append(styles[i]); i++;
         if (i < styles.length)
            qs.append(COMMA);
      }

      qs.append(AMP);
      qs.append(SRS);
      qs.append(EQ);

      // The SRS is always sent as DEFAULT.
      qs.append(DEFAULT);

      double[] bbox = mapRequest.getBbox();
      qs.append(AMP);
      qs.append(BBOX);
      qs.append(EQ);
      qs.append(bbox[0]);
      qs.append(COMMA);
      qs.append(bbox[1]);
      qs.append(COMMA);
      qs.append(bbox[2]);
      qs.append(COMMA);
      qs.append(bbox[3]);

      qs.append(AMP);
      qs.append(WIDTH);
      qs.append(EQ);
      qs.append(mapRequest.getWidth());

      qs.append(AMP);
      qs.append(HEIGHT);
      qs.append(EQ);
      qs.append(mapRequest.getHeight());

      qs.append(AMP);
      qs.append(FORMAT);
      qs.append(EQ);
      qs.append(mapRequest.getFormat().toString());

      qs.append(AMP);
      qs.append(TRANSPARENT);
      qs.append(EQ);
      qs.append(FALSE);

      qs.append(AMP);
      qs.append(BGCOLOR);
      qs.append(EQ);
      qs.append("0xFFFFFF");

      qs.append(AMP);
      qs.append(EXCEPTIONS);
      qs.append(EQ);
      qs.append(FormatStrings.MIME);

      return qs.toString();
   }
}
