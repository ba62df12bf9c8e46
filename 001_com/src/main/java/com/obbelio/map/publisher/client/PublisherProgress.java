/*
 * Pushes publication progress into the hosting web page by calling JavaScript functions through
 * the applet's window object. The caller sets the total byte count first, then calls
 * setCurrentLength repeatedly. Each call sends the percentage when it rises and, at most once a
 * second, a remaining-time estimate and a size string. Every page call goes through eval, which
 * logs and swallows any failure, so a page without these functions, or without JavaScript, does
 * not interrupt the caller.
 */
package com.obbelio.map.publisher.client;

import com.obbelio.algo.RemainingTimeEvaluator;
import com.obbelio.algo.RemainingTimeEvaluatorImplA;

import java.applet.Applet;
import java.text.NumberFormat;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to update progress of publication in a web browser.
 * The functions of this class are only accessible when Javascript is activated in the
 * browser.
 */
public class PublisherProgress {
   private final static Log log = LogFactory.getLog(PublisherProgress.class);
   /**
    * Starting at -1 makes the first call pass the one-second check, because the elapsed time is
    * then far above 1000 ms.
    */
   private long lastUpdate = -1;
   private long totalLength = 0;
   private long currentLength = 0;
   private long percent = 0;
   private long oldPercent = 0;
   private double MEG = 1024*1024;
   private double KILO = 1024;

   private JSObject obj = null;
   private RemainingTimeEvaluator timeEvaluator = null;


   private NumberFormat nf = NumberFormat.getInstance();

   public PublisherProgress(Applet publisher) {
      obj = null;
      try {
         obj = JSObject.getWindow(publisher);
      } catch (Exception e) {
         log.error(e);
      }
      nf.setMinimumFractionDigits(1);
      nf.setMaximumFractionDigits(1);
   }

   public void setTotalLength(long totalLength) {
      this.totalLength = totalLength;
   }

   public void setCurrentLength(long currentLength) {
      this.currentLength = currentLength;
      // Integer division, so 512 bytes of 2048 gives 25; totalLength must be set to a nonzero
      // value first, since zero makes this division throw ArithmeticException.
      percent = currentLength*100 / totalLength;
      // Only a rise is sent; oldPercent is overwritten on every call, so after a drop the next
      // rise is measured from the lower value.
      if (percent - oldPercent > 0) {
         eval("setPct(\"" + percent + "\")");
         if (percent == 100) {
            // At 100 the size string is sent at once, so the page shows the full size even when
            // the throttled update below is skipped.
            eval("setK(\"" + getLengthString() + "\")");
         }
      }
      oldPercent = percent;

      if ((System.currentTimeMillis()-lastUpdate) < 1000)
         return;
      // The evaluator is created lazily and takes the total length only once, so a later
      // setTotalLength does not reach it.
      if (timeEvaluator == null) {
         timeEvaluator = new RemainingTimeEvaluatorImplA();
         timeEvaluator.setTotalLength(totalLength);
         timeEvaluator.init();
      }
      timeEvaluator.setCurrentLength(currentLength);
      long time = timeEvaluator.evaluateTimeRemaining();
      try {
         eval("setInfo(\"" + getRemainingTimeInString(time) + "\")");
         eval("setK(\"" + getLengthString() + "\")");
      } catch(Exception e) {
         log.error(e);
      }
      // The timestamp is taken after the page calls, so the one-second spacing counts from the end
      // of the last update.
      lastUpdate = System.currentTimeMillis();
   }

   private String getLengthString() {
      // Totals of at least 1 MiB are shown in M, smaller ones in K; for 524288 of 1572864 bytes
      // this gives "[0.5 / 1.5 M]", with the separator of the default locale.
      if ((totalLength/MEG)>=1)
         return "[" + nf.format(currentLength/MEG) + " / " + nf.format(totalLength/MEG) + " M]";
      return "[" + nf.format(currentLength/KILO) + " / " + nf.format(totalLength/KILO) + " K]";
   }

   void eval(String command) {
      try {
         // When the window lookup in the constructor failed, obj is null and each call only logs
         // the resulting exception.
         obj.eval(command);
      } catch(Exception e) {
         log.error(e);
      }
   }

   public void setFileName(String fileName) {
      eval("setFile(\"" + escapeJs(fileName) + "\")");
   }

   // escapes backslashes and quotes so the value stays inside the Javascript string literal
   private static String escapeJs(String s) {
      if (s == null)
         return s;
      return s.replace("\\", "\\\\").replace("\"", "\\\"");
   }

   private String getRemainingTimeInString(long remainingTimeEstimation) {
      String timeString = "";
      // Milliseconds become "hh:mm:ss": 3725000 ms is 3725 s, giving 1 h, 2 min, 5 s and
      // "01:02:05"; hours above 99 get three digits.
      long time = (remainingTimeEstimation/1000);
      int heures = (int) (time/3600);
      int minutes = (int) ((time-heures*3600)/60);
      int secondes = (int) (time-heures*3600-minutes*60);

      if (heures<10) timeString = "0";
      timeString += heures + ":";

      if (minutes<10) timeString += "0";
      timeString += minutes + ":";

      if (secondes<10) timeString += "0";
      timeString += secondes;

      return timeString;
   }
}
