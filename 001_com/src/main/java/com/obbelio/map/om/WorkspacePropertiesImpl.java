/*
 * Keeps a workspace's string properties in a Hashtable, offers them through the
 * WorkspaceProperties accessors and as a plain Map, and stores them in the database under the
 * workspace key. loadProperties merges the stored rows into the map, then calls
 * verifyCompatibility, which renames legacy keys and calls saveProperties if anything changed.
 * saveProperties replaces every stored row for the key with the current map in one transaction,
 * creating the project first when none exists. workspaceKey stays null until setWorkspaceKey gets
 * a non-null key, and both load and save bind it as the query parameter. The property mutators
 * lock this object, but the Map methods go straight to the Hashtable.
 */
package com.obbelio.map.om;

import com.obbelio.map.db.Project;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The properties of a Workspace project, kept in an inner map and loaded
 * from and saved to the database.
 */
public class WorkspacePropertiesImpl implements WorkspaceProperties, Map,
      Cloneable {
   /**
    * The class' logger.
    */
   private static Log log = LogFactory.getLog(WorkspacePropertiesImpl.class);

   /**
    * The workspace key this object refers to.
    */
   String workspaceKey = null;

   /**
    * The inner properties map containing the properties of the workspace.
    */
   Hashtable map = new Hashtable();

   private GregorianCalendar calendar;

   // ---------------------------------------------------------------------//

   /*
    * (non-Javadoc)
    * 
    * @com.obbelio.map.om.WorkspaceProperties#getProperty(java.lang.String)
    */
   public String getProperty(String key) {
      // Returns null for a missing key. The cast throws ClassCastException if a non-String value
      // was stored through put or putAll.
      return (String) map.get(key);
   }

   /*
    * (non-Javadoc)
    * 
    * @com.obbelio.map.om.WorkspaceProperties#getProperty(java.lang.String,
    * java.lang.String)
    */
   public String getProperty(String key, String defaultValue) {
      // Only a missing key yields the default, because a Hashtable cannot hold null values. An
      // empty value is returned as is: loadProperties stores "" for a null column, so
      // getProperty(k, "x") then returns "", not "x".
      Object value = map.get(key);
      if (value == null) {
         return defaultValue;
      } else {
         return (String) value;
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @com.obbelio.map.om.WorkspaceProperties#removeProperty(java.lang.String)
    */
   synchronized public void removeProperty(String key) {
      // Removing an absent key does nothing. Locking this makes the call wait while saveProperties
      // or verifyCompatibility is running.
      map.remove(key);
   }
   /*
    * (non-Javadoc)
    * 
    * @com.obbelio.map.om.WorkspaceProperties#removeAllProperties()
    */
   synchronized public void removeAllProperties() {
      map.clear();
   }

   /*
    * (non-Javadoc)
    * 
    * @com.obbelio.map.om.WorkspaceProperties#setProperty(java.lang.String,
    * java.lang.String)
    */
   synchronized public void setProperty(String key, String value) {
      // a null value removes the entry, which a Hashtable can't hold
      if (value == null) {
         map.remove(key);
      } else {
         map.put(key, value);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @com.obbelio.map.om.WorkspaceProperties#setWorkspaceKey(java.lang.String)
    */
   public void setWorkspaceKey(String encodedKey) {
      // A null argument is ignored and the previous key is kept. verifyCompatibility turns the key
      // back into its encoded form with StringUtil.encode when it looks up the workspace.
      if (encodedKey != null) {
         this.workspaceKey = StringUtil.decode(encodedKey);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @com.obbelio.map.om.WorkspaceProperties#selectProperties(java.lang.String)
    */
   public Map<String, String> selectProperties(String regex) {
      // The result is a new HashMap, so changing it does not touch this object's properties.
      Map<String, String> newProps = new HashMap<String, String>();
      // An invalid regex throws PatternSyntaxException to the caller.
      Pattern pattern = Pattern.compile(regex);

      for (Iterator it = map.keySet().iterator(); it.hasNext();) {
         Object key = it.next();
         Matcher matcher = pattern.matcher(key.toString());
         // When the whole key does not match, find() on the fresh matcher searches from position 0
         // for a partial match. Any key containing a match is therefore selected: "layer" picks
         // "display.layer.type".
         if (matcher.matches() || matcher.find()) {
            // Both casts assume String keys and values, which setProperty and loadProperties
            // always store.
            newProps.put((String) key, (String) map.get(key));
         }
      }
      return newProps;
   }

   /*
    * (non-Javadoc)
    * 
    * @com.obbelio.map.om.WorkspaceProperties#saveProperties()
    */
   synchronized public void saveProperties() {
      try {
         // The project is created before the properties are written whenever Project.exists
         // reports none for this key.
         if (!Project.exists(workspaceKey)) {
            log.info("saveProperties() project creation...");
            new Project(workspaceKey, null).create();
         }
         Connection db = StatsDataSource.getDataSource().getConnection();
         // With auto-commit off, the delete and all inserts are committed or rolled back together.
         db.setAutoCommit(false);
         try {
            // The SQL text is looked up by name through StatsDataSource.getSQLProperty. Deleting
            // every row for the key first makes saving a replace, not a merge, so keys removed
            // from the map also disappear from the database.
            String sql = StatsDataSource.getSQLProperty(this,
                  "saveProperties.delete");
            PreparedStatement pstmt = db.prepareStatement(sql);
            pstmt.setString(1, workspaceKey);
            pstmt.execute();
            pstmt.close();

            sql = StatsDataSource.getSQLProperty(this,
                  "saveProperties.insert");
            pstmt = db.prepareStatement(sql);

            // The iteration runs on the live Hashtable. setProperty and removeProperty cannot run
            // meanwhile because they lock this object too.
            for (Iterator it = map.keySet().iterator(); it.hasNext();) {
               String key = it.next().toString();
               // A stored value can never be null in a Hashtable, and toString turns any
               // non-String value into text.
               String value = map.get(key).toString();
               pstmt.setString(1, workspaceKey);
               pstmt.setString(2, key);
               pstmt.setString(3, value);
               pstmt.addBatch();
               // Every key and value is written to the debug log.
               log.debug(sql + ", workspaceKey=" + workspaceKey + ", key='"
                     + key + "', value=" + value);
            }
            // All rows go in one batch after the loop; a failure in the batch lands in the catch
            // below and rolls back the delete too. An empty batch is not sent.
            if (!map.isEmpty()) {
               pstmt.executeBatch();
            }
            pstmt.close();
            // Commit happens only after the batch succeeded, so a partial insert never becomes
            // visible.
            db.commit();
         } catch (Exception e) {
            // The rollback also restores the deleted rows. The error is only logged, and the
            // caller is not told that the save failed.
            db.rollback();
            log.error("", e);
         } finally {
            // Runs in finally, so auto-commit is restored and the connection closed on success and
            // failure alike.
            db.setAutoCommit(true);
            db.close();
         }
      } catch (Exception e) {
         // Catches failures in project creation and in getting the connection. Nothing is thrown
         // to the caller.
         log.error("", e);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @com.obbelio.map.om.WorkspaceProperties#loadProperties()
    */
   public void loadProperties() {
      try {
         log.info("Loading workspace properties, workspaceKey=" + workspaceKey);
         // Unlike saveProperties, this method is not synchronized and runs without a transaction.
         Connection db = StatsDataSource.getDataSource().getConnection();

         try {
            String sql = StatsDataSource.getSQLProperty(this, "loadProperties");
            PreparedStatement pstmt = db.prepareStatement(sql);
            pstmt.setString(1, workspaceKey);

            ResultSet rs = pstmt.executeQuery();
            String key = "";
            String value = "";
            // Rows are merged into the existing map without clearing it first. Stored keys
            // overwrite in-memory ones, and keys absent from the database stay.
            while (rs.next()) {
               key = rs.getString(1);
               value = rs.getString(2);
               // A null column becomes "" because the Hashtable rejects null values. A null key
               // would throw and stop the loop; the outer catch only logs it.
               if (value == null) {
                  value = "";
               }

               map.put(key, value);
            }
            rs.close();
            pstmt.close();
         } finally {
            db.close();
         }
      } catch (Exception e) {
         log.error("workspaceKey=" + workspaceKey, e);
      }

      // Runs even when loading failed, working on whatever the map already holds.
      verifyCompatibility();
   }

   /**
    * Rewrites legacy keys in memory and saves once at the end if any step set save. Most steps
    * share one pattern: when fromKey is present and toKey absent, copy fromKey's value to toKey,
    * using fromKeyDefaultValue when it is empty, then remove fromKey. Because fromKey is removed,
    * running the step again does nothing.
    */
   private synchronized void verifyCompatibility() {
      // An empty map, as after a failed load or for a new workspace, skips every step and saves
      // nothing.
      if (size() == 0) {
         return;
      }

      boolean googlestuff = false;

      String fromKey = "";
      String fromKeyDefaultValue = "";
      String toKey = "";

      String keyValue = "";

      boolean save = false;
      try {

         // <!-- Headless compatibility -->

         // Adding the workspace date based on the first workspace file time
         if (get("date") == null) {
            // The lookup needs the encoded form of the key. If it or the file listing throws, the
            // catch at the end skips the save, and the changes made so far stay only in memory.
            Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));

            // get the first date found if one wor exists
            File[] wors = WorkspaceUtils.getWorFiles(new File(workspace.getPath()));
            if (wors.length > 0) {
               log.debug("compatibility: adding the date property for "
                     + workspaceKey);
               // Stores the lastModified time of the first file returned, in milliseconds, as a
               // decimal string. When there are no such files, date stays unset and nothing is
               // saved for this step.
               setProperty("date", wors[0].lastModified() + "");
               save = true;
            }
         }

         // Adding the workspace publication date
         if (get("publishDate") == null) {
            // adding the publication date
            if (get("date") != null) {
               // publishDate is copied from date when present. save is set even when date is
               // missing, so such a workspace is written back on every load.
               setProperty("publishDate", getProperty("date"));
            }
            save = true;
         }

         // <!-- Layer mng compatibility -->

         // The layers' properties related to google
         fromKey = "display.layer.-1.active";
         fromKeyDefaultValue = "true";
         toKey = "display.layer.google.active";
         // Moves the layer -1 active flag to the google one and marks that google layer properties
         // follow.
         if (get(fromKey) != null && get(toKey) == null) {
            keyValue = (String) get(fromKey);
            if (keyValue == null || "".equals(keyValue)) {
               keyValue = fromKeyDefaultValue;
            }

            setProperty(toKey, keyValue);
            removeProperty(fromKey);
            save = true;
            log.debug("compatibility: adding the '" + toKey
                  + "' property for " + workspaceKey);
            googlestuff = true;
         }

         toKey = "display.layer.type";
         // Only when display.layer.type is missing: any non-empty google.active value other than
         // "false" (for example "true" or "yes") gives "tiled" and enables the google steps.
         // Otherwise the type stays unset.
         if (get(toKey) == null) {
            fromKey = "display.layer.google.active";
            keyValue = (String) get(fromKey);
            if (keyValue != null && !"".equals(keyValue)
                  && !"false".equals(keyValue)) {
               keyValue = "tiled";
               googlestuff = true;
               setProperty(toKey, keyValue);
               save = true;
               log.debug("compatibility: adding the '" + toKey + "=" + keyValue
                     + "' property for " + workspaceKey);
            } else {
               keyValue = "";
            }
         }

         // add the correct properties for google only if they exists
         if (googlestuff) {
            // Every step inside this block, including the geocoding ones, runs only when one of
            // the two steps above fired. A workspace that already has display.layer.type and no
            // display.layer.-1.active skips all of them.
            fromKey = "display.layer.google.transparent";
            fromKeyDefaultValue = "true";
            toKey = "display.layer.transparent";
            if (get(fromKey) != null && get(toKey) == null) {
               keyValue = (String) get(fromKey);
               if (keyValue == null || "".equals(keyValue)) {
                  keyValue = fromKeyDefaultValue;
               }

               setProperty(toKey, keyValue);
               removeProperty(fromKey);
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

            fromKey = "display.layer.google.transparency";
            fromKeyDefaultValue = "50";
            toKey = "display.layer.transparency";
            if (get(fromKey) != null && get(toKey) == null) {
               keyValue = (String) get(fromKey);
               if (keyValue == null || "".equals(keyValue)) {
                  keyValue = fromKeyDefaultValue;
               }

               setProperty(toKey, keyValue);
               removeProperty(fromKey);
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

            fromKey = "display.layer.-1.transparency";
            fromKeyDefaultValue = "50";
            toKey = "display.layer.transparency";
            // display.layer.transparency is also the target of the google.transparency step above,
            // and the first step that fires wins. With google.transparency=30 and
            // -1.transparency=70, the result is 30, and -1.transparency is kept because toKey is
            // already set.
            if (get(fromKey) != null && get(toKey) == null) {
               keyValue = (String) get(fromKey);
               if (keyValue == null || "".equals(keyValue)) {
                  keyValue = fromKeyDefaultValue;
               }

               setProperty(toKey, keyValue);
               removeProperty(fromKey);
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

            fromKey = "display.layer.-1.transparent";
            fromKeyDefaultValue = "true";
            toKey = "display.layer.transparent";
            if (get(fromKey) != null && get(toKey) == null) {
               keyValue = (String) get(fromKey);
               if (keyValue == null || "".equals(keyValue)) {
                  keyValue = fromKeyDefaultValue;
               }

               setProperty(toKey, keyValue);
               removeProperty(fromKey);
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

            fromKey = "display.layer.-1.alias";
            fromKeyDefaultValue = "";
            toKey = "display.layer.google.alias";
            if (get(fromKey) != null && get(toKey) == null) {
               keyValue = (String) get(fromKey);
               if (keyValue == null || "".equals(keyValue)) {
                  keyValue = fromKeyDefaultValue;
               }

               setProperty(toKey, keyValue);
               removeProperty(fromKey);
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

            fromKey = "display.layer.-1.map";
            fromKeyDefaultValue = "true";
            toKey = "display.layer.google.map";

            // Becomes true only if this call migrates the map flag with a true value. "TRUE"
            // counts, and an empty value also counts because it defaults to "true".
            boolean bMap = false;
            if (get(fromKey) != null && get(toKey) == null) {
               keyValue = (String) get(fromKey);
               if (keyValue == null || "".equals(keyValue)) {
                  keyValue = fromKeyDefaultValue;
               }

               if ("true".equalsIgnoreCase(keyValue)) {
                  bMap = true;
               }

               setProperty(toKey, keyValue);
               removeProperty(fromKey);
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

            fromKey = "display.layer.-1.satellite";
            fromKeyDefaultValue = "true";
            toKey = "display.layer.google.satellite";

            boolean bSatellite = false;
            if (get(fromKey) != null && get(toKey) == null) {
               keyValue = (String) get(fromKey);
               if (keyValue == null || "".equals(keyValue)) {
                  keyValue = fromKeyDefaultValue;
               }

               if ("true".equalsIgnoreCase(keyValue)) {
                  bSatellite = true;
               }
               setProperty(toKey, keyValue);
               removeProperty(fromKey);
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

            fromKey = "display.layer.-1.terrain";
            fromKeyDefaultValue = "true";
            toKey = "display.layer.google.terrain";
            if (get(fromKey) != null && get(toKey) == null) {
               keyValue = (String) get(fromKey);
               if (keyValue == null || "".equals(keyValue)) {
                  keyValue = fromKeyDefaultValue;
               }

               setProperty(toKey, keyValue);
               removeProperty(fromKey);
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

            fromKey = "";
            fromKeyDefaultValue = "";
            toKey = "display.layer.google.hybrid";
            // Always written while the google steps run, and overwrites any existing value. Map
            // "true" with satellite "" gives true. Map "true" with satellite already migrated in
            // an earlier call gives false, because bSatellite stays false.
            if (bMap && bSatellite) {
               setProperty(toKey, "true");
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "=true' property for " + workspaceKey);
            } else {
               setProperty(toKey, "false");
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "=false' property for " + workspaceKey);
            }

            fromKey = "display.layer.-1.earth";
            fromKeyDefaultValue = "true";
            toKey = "display.layer.google.earth";
            if (get(fromKey) != null && get(toKey) == null) {
               keyValue = (String) get(fromKey);
               if (keyValue == null || "".equals(keyValue)) {
                  keyValue = fromKeyDefaultValue;
               }

               setProperty(toKey, keyValue);
               removeProperty(fromKey);
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

            String terrain = (String) get("display.layer.-1.terrain.default");
            String sat = (String) get("display.layer.-1.satellite.default");
            String map1 = (String) get("display.layer.-1.map.default");
            String hybrid = (String) get("display.layer.-1.hybrid.default");
            String type = "";

            // With none of the four old keys present the default is "map". Otherwise the priority
            // is hybrid, terrain, satellite, map, and only an exact "true" counts: terrain="true"
            // with sat="true" gives "terrain".
            if (terrain == null && sat == null && map1 == null
                  && hybrid == null) {
               type = "map";
            } else {
               type = ("true".equals(hybrid) ? "hybrid"
                     : ("true".equals(terrain) ? "terrain"
                           : ("true".equals(sat) ? "satellite" : "map")));
            }
            toKey = "display.layer.google.default";
            // The old per-type default keys are removed only when google.default is newly set. If
            // it already exists, they are left in place.
            if (get(toKey) == null) {
               setProperty(toKey, type);
               removeProperty("display.layer.-1.terrain.default");
               removeProperty("display.layer.-1.satellite.default");
               removeProperty("display.layer.-1.map.default");
               removeProperty("display.layer.-1.hybrid.default");
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

            // <!-- Geocoding compatibility -->
            // move the geocode property to its new name
            fromKey = "geocode";
            fromKeyDefaultValue = "true";
            toKey = "geocoding";

            if (get(fromKey) != null && get(toKey) == null) {
               keyValue = (String) get(fromKey);
               if (keyValue == null || "".equals(keyValue)) {
                  keyValue = fromKeyDefaultValue;
               }

               setProperty(toKey, keyValue);
               removeProperty(fromKey);
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

            // set the engine to google if not set already
            fromKey = "geocode.engine";
            fromKeyDefaultValue = "google";
            toKey = "geocoding.engine";

            // The new engine key is always set to "google", and the old geocode.engine value is
            // discarded.
            if (get(fromKey) != null && get(toKey) == null) {
               setProperty(toKey, fromKeyDefaultValue);
               removeProperty(fromKey);
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

            // set the engine to google if not set already
            fromKey = "routing.engine";
            fromKeyDefaultValue = "google";
            toKey = "routing.engine";

            if (get(fromKey) != null && get(toKey) == null) {
               setProperty(toKey, fromKeyDefaultValue);
               removeProperty(fromKey);
               save = true;
               log.debug("compatibility: adding the '" + toKey
                     + "' property for " + workspaceKey);
            }

         }

         // tooltip and simple info compatibility
         // make tooltip or a true info
         String root = "com.obbelio.map.tools.info.client.InfoMapToolInfo";

         // Here fromKeyDefaultValue holds the current tooltip flag, or "false" when it is absent,
         // and is not a fallback.
         fromKey = "tool.com.obbelio.map.tools.tooltip.TooltipMapToolInfo.use";
         fromKeyDefaultValue = (get(fromKey) != null) ? get(fromKey).toString()
               : "false";
         toKey = root + ".tooltip";

         // When the tooltip tool was on, the info tool takes over. Simple info on gives hide=true.
         // Regular info on keeps hide as it was. Neither gives hide=true and window=false.
         // tooltip=true in all three cases.
         if (get(fromKey) != null && fromKeyDefaultValue.equals("true")) {
            setProperty(root + ".hide", "false");
            setProperty(root + ".tooltip", "true");

            // Here we have to check and use the simple Info properties first
            String simpleInfoTool = "tool.com.obbelio.map.tools.info.client.InfoSimpleMapToolInfo.use";
            if (get(simpleInfoTool) != null && get(simpleInfoTool).equals("true")) {
               // if simple selected then only use true info box
               setProperty(root + ".hide", "true");
            } else if (get("tool." + root + ".use") != null
                  && get("tool." + root + ".use").equals("true")) {
               // if the regular info is selected, keep only the tooltip
               setProperty(root + ".tooltip", "true");
            } else {
               // if no tool is selected, set the info tooltip as the default one
               setProperty(root + ".hide", "true");
               setProperty(root + ".window", "false");
            }
            // Turned on only now, so the test above sees whether the regular info was selected.
            setProperty("tool." + root + ".use", "true");

            // The tooltip flag is removed in both branches. The else branch does not set save, so
            // that removal persists only if another step saves.
            removeProperty(fromKey);
            save = true;
            log.debug("compatibility: adding the '" + toKey
                  + "' property for " + workspaceKey);
         } else {
            // at least remove the property as it is meaningless by now
            removeProperty(fromKey);
         }

         // make simple info a regular info
         fromKey = "tool.com.obbelio.map.tools.info.client.InfoSimpleMapToolInfo.use";
         fromKeyDefaultValue = (get(fromKey) != null) ? get(fromKey).toString()
               : "false";
         toKey = "tool." + root + ".use";

         // Runs after the tooltip step and can override it. With tooltip use=true, simple
         // use="false" and info use absent, the tooltip step sets hide=true, then this step sets
         // it back to false.
         if (get(fromKey) != null) {
            setProperty(root + ".hide", "false");
            // Simple info on enables the regular info tool with its window hidden.
            if (fromKeyDefaultValue.equals("true")) {
               setProperty(toKey, "true");
               setProperty(root + ".hide", "true");
            }
            removeProperty(fromKey);
            save = true;
            log.debug("compatibility: adding the '" + toKey
                  + "' property for " + workspaceKey);
         }

         if (save) {
            // saveProperties locks this object too. The lock is reentrant, so the nested call
            // proceeds.
            saveProperties();
         }
      } catch (Exception e) {
         // Any exception lands here before the save, so nothing done in memory by this call is
         // persisted.
         log.error("", e);
      }
   }

   // ---------------------------------------------------------------------//

   /**
    * Returns an enumeration of the properties.
    *
    * @return An enumeration of the properties.
    */
   public Enumeration propertyNames() {
      // The enumeration reads the live Hashtable keys.
      return map.keys();
   }

   // ---------------------------------------------------------------------//

   /*
    * @see java.util.Map#clear()
    */
   public void clear() {
      // Same effect as removeAllProperties, but without locking this object.
      map.clear();
   }

   /*
    * @see java.util.Map#containsKey(java.lang.Object)
    */
   public boolean containsKey(Object key) {
      return map.containsKey(key);
   }

   /*
    * @see java.util.Map#containsValue(java.lang.Object)
    */
   public boolean containsValue(Object value) {
      return map.containsValue(value);
   }

   /*
    * @see java.util.Map#entrySet()
    */
   public Set entrySet() {
      // The set is a view backed by the map, so changes through it alter the properties.
      return map.entrySet();
   }

   /*
    * @see java.util.Map#get(java.lang.Object)
    */
   public Object get(Object key) {
      // verifyCompatibility uses this for presence tests. It returns the raw value without the
      // String cast.
      return map.get(key);
   }

   /*
    * @see java.util.Map#isEmpty()
    */
   public boolean isEmpty() {
      return map.isEmpty();
   }

   /*
    * @see java.util.Map#keySet()
    */
   public Set keySet() {
      return map.keySet();
   }

   /*
    * @see java.util.Map#put(java.lang.Object, java.lang.Object)
    */
   public Object put(Object key, Object value) {
      // Bypasses setProperty: a null value throws NullPointerException from the Hashtable, and a
      // non-String value later breaks the casts in getProperty and selectProperties.
      return map.put(key, value);
   }

   /*
    * @see java.util.Map#putAll(java.util.Map)
    */
   public void putAll(Map properties) {
      // A source map containing null keys or values throws NullPointerException partway through
      // the copy.
      map.putAll(properties);
   }

   /*
    * @see java.util.Map#remove(java.lang.Object)
    */
   public Object remove(Object key) {
      return map.remove(key);
   }

   /*
    * @see java.util.Map#size()
    */
   public int size() {
      // verifyCompatibility uses this to skip all work on an empty map.
      return map.size();
   }

   /*
    * @see java.util.Map#values()
    */
   public Collection values() {
      // A live view of the values. Removing from it removes the matching entries.
      return map.values();
   }

   /**
    * Clones the object with its own copy of the properties map.
    */
   public Object clone() throws CloneNotSupportedException {
      // super.clone copies fields shallowly, so workspaceKey and calendar refer to the same
      // objects as in the original. The map is replaced below so that property changes on the
      // clone do not affect the original.
      WorkspacePropertiesImpl obj = (WorkspacePropertiesImpl) super.clone();
      // give the clone its own map
      obj.map = new Hashtable();

      // now copy the content of the map
      obj.putAll(map);

      // return the new object
      return obj;
   }

}
