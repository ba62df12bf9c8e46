/*
 * Stores one session-mapping record in a database and keeps the map workspace for that record on
 * disk as a .WOR file. The SQL text for each operation is looked up by key from StatsDataSource
 * properties. A record built with the four-argument constructor has id -1; save() then calls
 * create(owner), which picks a random id not yet in the table, inserts the row and, for the
 * SHARABLE type, creates an ACL that gives the owner VIEW. A record with an id is updated instead.
 * After the row is written, saveMapWrapper writes the workspace file and removes the record again
 * if that write fails; createMapWrapper reads the same file back into a MapWrapper.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.parser.wor.WORParser;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.MapEventListenerUtil;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.acl.Acl;
import java.sql.Date;
import java.sql.SQLException;


import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Un enregistrement d'un mapping Session.
 * 
 * @see SessionInfoFactory
 */
public class SessionInfo {
  private static final Log log = LogFactory.getLog(SessionInfo.class);
  /**
   * Number of random ids tried by generateUniqueSessionInfoId before it gives up with an
   * SQLException.
   */
  private static final int MAX_ATTEMPTS = 10;
  private static final SecureRandom ID_RANDOM = new SecureRandom();
  /**
   * -1 marks a record that has not been inserted yet; save() uses it to choose create() over
   * update(), and create() replaces it with a generated id.
   */
  private int sessionInfoId = -1;
  private String workspaceKey;
  private SessionInfoType sessionInfoType;
  private java.sql.Date dateLastAccess;
  private String name;
  private java.sql.Date dateCreation;
  private boolean valid;
  /**
   * Not part of toString or equals; save() passes it to create(owner) for the ACL, and
   * saveMapWrapper uses it to choose how to clean up after a failed write.
   */
  private transient Principal owner;
  private String description;

  @Override
  public String toString() {
    return "sessionInfoId:" + sessionInfoId + ", workspaceKey:"
        + workspaceKey + ", sessionInfoType:" + sessionInfoType
        + ", dateLastAccess:" + dateLastAccess + ", name:" + name
        + ", dateCreation:" + dateCreation + ", valid:" + valid
        + ", description:" + description;
  }

  public SessionInfo() {
  }

  /**
   * Returns the first random candidate that has no stored row; each attempt runs one query through
   * getSessionInfo(int), so up to ten queries are made before the SQLException.
   */
  private static int generateUniqueSessionInfoId() throws SQLException {
    int random = -1;
    for (int i = 0; i < MAX_ATTEMPTS; i++) {
      random = new Integer(Math.abs(ID_RANDOM.nextInt()));
      // A null result means no row has this id, so the candidate is accepted.
      if (getSessionInfo(random) == null) {
        return random;
      }
    }
    throw new SQLException("Unable to generate unique random sessionInfoId");
  }

  /**
   * Builds a record that is not yet stored: the id stays -1, both dates are set to the current
   * time and valid is true.
   */
  protected SessionInfo(String workspaceKey, SessionInfoType sessionInfoType,
      String name, String description) {
    this.workspaceKey = workspaceKey;
    this.sessionInfoType = sessionInfoType;
    this.dateLastAccess = new Date(System.currentTimeMillis());
    this.name = name;
    this.dateCreation = new Date(System.currentTimeMillis());
    this.valid = true;
    this.description = description;
  }

  /**
   * Rebuilds a record from stored column values; all three queries use it for each row they read.
   */
  protected SessionInfo(int sessionInfoId, String workspaceKey,
      SessionInfoType sessionInfoType, java.sql.Date dateLastAccess,
      String name, java.sql.Date dateCreation, boolean valid,
      String description) {
    this.sessionInfoId = sessionInfoId;
    this.workspaceKey = workspaceKey;
    this.sessionInfoType = sessionInfoType;
    this.dateLastAccess = dateLastAccess;
    this.name = name;
    this.dateCreation = dateCreation;
    this.valid = valid;
    this.description = description;
  }

  /**
   * Retourne un mapping session a partir d'un ID specifie,
   */
  public static SessionInfo getSessionInfo(int sessionInfoId)
      throws SQLException {
    java.sql.PreparedStatement pstmt = null;
    java.sql.ResultSet rs = null;
    java.sql.Connection connection = null;
    // The SQL is not in this class: it is fetched by class name and key, and its single parameter
    // is the id bound below.
    String sql = com.obbelio.map.db.StatsDataSource.getSQLProperty(
        "com.obbelio.map.session.SessionInfo", "getMappingSession");
    try {
      connection = com.obbelio.map.db.StatsDataSource.getDataSource()
          .getConnection();
      pstmt = connection.prepareStatement(sql);
      pstmt.setInt(1, sessionInfoId);
      rs = pstmt.executeQuery();
      // No matching row gives null rather than an exception; generateUniqueSessionInfoId relies on
      // this to detect a free id.
      if (!rs.next()) {
        return null;
      }
      String description = rs.getString("description");
      // A NULL description column becomes an empty string; the list queries do the same.
      if (description == null) {
        description = "";
      }
      return new SessionInfo(rs.getInt("sessionInfoId"), rs
          .getString("workspaceKey"), new SessionInfoType(rs
          .getInt("sessionInfoType")), rs.getDate("dateLastAccess"), rs
          .getString("name"), rs.getDate("dateCreation"), rs
          .getBoolean("valid"), description);
    } finally {
      // Closes result set, statement and connection in that order, and swallows any failure while
      // closing so it does not replace the method's result or exception.
      try {
        if (rs != null) {
          rs.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        if (connection != null) {
          connection.close();
        }
      } catch (Exception ee) {
      }
    }
  }

  /**
   * Liste tous les mapping sessions
   */
  public static java.util.Iterator getSessionInfo() throws SQLException {
    java.sql.PreparedStatement pstmt = null;
    java.sql.ResultSet rs = null;
    java.sql.Connection connection = null;
    String sql = com.obbelio.map.db.StatsDataSource.getSQLProperty(
        "com.obbelio.map.session.SessionInfo", "getMappingSessions");
    try {
      connection = com.obbelio.map.db.StatsDataSource.getDataSource()
          .getConnection();
      pstmt = connection.prepareStatement(sql);
      rs = pstmt.executeQuery();
      // Rows are collected in a Vector and copied into an array; the iterator comes from a
      // fixed-size Arrays.asList view, so calling remove() on it throws
      // UnsupportedOperationException. No rows gives an empty iterator.
      java.util.Vector vector = new java.util.Vector();
      while (rs.next()) {
        String description = rs.getString("description");
        if (description == null) {
          description = "";
        }
        vector.addElement(new SessionInfo(rs.getInt("sessionInfoId"), rs
            .getString("workspaceKey"), new SessionInfoType(rs
            .getInt("sessionInfoType")), rs.getDate("dateLastAccess"), rs
            .getString("name"), rs.getDate("dateCreation"), rs
            .getBoolean("valid"), description));
      }
      SessionInfo[] mss = new SessionInfo[vector.size()];
      vector.copyInto(mss);
      return java.util.Arrays.asList(mss).iterator();
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        if (connection != null) {
          connection.close();
        }
      } catch (Exception ee) {
      }
    }
  }

  /**
   * Liste les mapping sessions pour un workspace donne.
   */
  public static SessionInfo[] getSessionInfo(java.lang.String workspaceKey)
      throws SQLException {
    java.sql.PreparedStatement pstmt = null;
    java.sql.ResultSet rs = null;
    java.sql.Connection connection = null;
    // Uses the "getMappingSessions3" statement with the workspace key as its only parameter; with
    // no matching rows an empty array is returned.
    String sql = com.obbelio.map.db.StatsDataSource.getSQLProperty(
        "com.obbelio.map.session.SessionInfo", "getMappingSessions3");
    try {
      connection = com.obbelio.map.db.StatsDataSource.getDataSource()
          .getConnection();
      pstmt = connection.prepareStatement(sql);
      pstmt.setString(1, workspaceKey);
      rs = pstmt.executeQuery();
      java.util.Vector vector = new java.util.Vector();
      while (rs.next()) {
        String description = rs.getString("description");
        if (description == null) {
          description = "";
        }
        String name = rs.getString("name");

        vector.addElement(new SessionInfo(rs.getInt("sessionInfoId"), rs
            .getString("workspaceKey"), new SessionInfoType(rs
            .getInt("sessionInfoType")), rs.getDate("dateLastAccess"), name,
            rs.getDate("dateCreation"), rs.getBoolean("valid"), description));
      }
      SessionInfo[] mss = new SessionInfo[vector.size()];
      vector.copyInto(mss);
      return mss;
    } catch (SQLException e) {
      // Unlike the other queries, this one logs the SQLException before rethrowing it.
      log.error("", e);
      throw e;
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        if (connection != null) {
          connection.close();
        }
      } catch (Exception ee) {
      }
    }
  }

  /**
   * Mise a jour d'un mapping Session dans la base de donnees.
   */
  void update() throws java.sql.SQLException {
    java.sql.PreparedStatement pstmt = null;
    java.sql.ResultSet rs = null;
    java.sql.Connection connection = null;
    String sql = com.obbelio.map.db.StatsDataSource.getSQLProperty(
        "com.obbelio.map.session.SessionInfo", "update");
    try {
      connection = com.obbelio.map.db.StatsDataSource.getDataSource()
          .getConnection();
      pstmt = connection.prepareStatement(sql);
      // Parameters 1 to 7 are the stored fields and parameter 8 is the id that selects the row;
      // this order must match the "update" SQL property. The affected-row count is ignored.
      pstmt.setString(1, this.workspaceKey);
      pstmt.setInt(2, this.sessionInfoType.getValue());
      pstmt.setDate(3, this.dateLastAccess);
      pstmt.setString(4, this.name);
      pstmt.setDate(5, this.dateCreation);
      pstmt.setBoolean(6, this.valid);
      pstmt.setString(7, this.description);
      pstmt.setInt(8, this.sessionInfoId);
      pstmt.executeUpdate();
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        if (connection != null) {
          connection.close();
        }
      } catch (Exception ee) {
      }
    }
  }

  /**
   * Ajoute une nouvelle entree et, si le type est SHARABLE, une ACL
   */
  void create(java.security.Principal owner) throws java.sql.SQLException,
      java.security.acl.NotOwnerException {
    // The row is inserted first so sessionInfoId holds the generated id before it is used as the
    // ACL object id.
    create();

    if (sessionInfoType.equals(SessionInfoType.SHARABLE)) {
      // The ACL is keyed by the pnsSessionInfoAcl name, the sessionInfoId column and the id as a
      // string, with the given principal as owner.
      java.security.acl.Acl acl = com.obbelio.acl.AclFactory
          .create((com.obbelio.map.db.StatsDataSource.getDataSource()),
              "pnsSessionInfoAcl", // aclName
              "sessionInfoId", // objectIdColumnName
              this.sessionInfoId + "", // objectIdColumnValue
              owner); // owner

      // The single entry grants the owner VIEW on the new record.
      java.security.acl.AclEntry entryNew = new com.obbelio.acl.AclEntryImpl();
      entryNew.setPrincipal(owner);
      entryNew.addPermission(com.obbelio.map.security.Permissions.VIEW);
      acl.addEntry(owner, entryNew);
    }
  }

  /**
   * Insertion d'un nouveau mapping session dans la base de donnees.
   */
  void create() throws SQLException {
    // An id is generated only while it is still -1, so an id set through setSessionInfoId is
    // inserted unchanged.
    if (this.sessionInfoId == -1) {
      this.sessionInfoId = generateUniqueSessionInfoId();
    }
    java.sql.PreparedStatement pstmt = null;
    java.sql.ResultSet rs = null;
    java.sql.Connection connection = null;
    String sql = com.obbelio.map.db.StatsDataSource.getSQLProperty(
        "com.obbelio.map.session.SessionInfo", "create");
    try {
      connection = com.obbelio.map.db.StatsDataSource.getDataSource()
          .getConnection();
      pstmt = connection.prepareStatement(sql);
      // Parameter 1 is the id and parameters 2 to 8 the fields, in the order the "create" SQL
      // property expects.
      pstmt.setInt(1, this.sessionInfoId);
      pstmt.setString(2, this.workspaceKey);
      pstmt.setInt(3, this.sessionInfoType.getValue());
      pstmt.setDate(4, this.dateLastAccess);
      pstmt.setString(5, this.name);
      pstmt.setDate(6, this.dateCreation);
      pstmt.setBoolean(7, this.valid);
      pstmt.setString(8, this.description);
      pstmt.executeUpdate();
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        if (connection != null) {
          connection.close();
        }
      } catch (Exception ee) {
      }
    }
  }

  /**
   * Sauvegarde les informations du SessionInfo.
   */
  public void save() throws Exception {
    save(null);
  }

  /**
   * Sauvegarde les informations du SessionInfo avec le MapWrapper specifie.
   */
  public void save(MapWrapper mapWrapper) throws Exception {
    // Because create() assigns the id, a second save() on the same object runs update() instead of
    // inserting again.
    if (this.sessionInfoId == -1) {
      this.create(owner);
    } else {
      this.update();
    }
    // The row is written before the file, so the failure path in saveMapWrapper has a row to
    // delete.
    if (mapWrapper != null) {
      saveMapWrapper(mapWrapper);
    }
  }

  /**
   * Delete le mapping session specifie.
   */
  public void delete(java.security.Principal caller) throws Exception {
    // LOCAL records never touch an ACL; other types look one up. A caller who is not the ACL owner
    // but holds OWNER permission on the workspace is replaced by the system administrator
    // principal for the ACL removal.
    if (!sessionInfoType.equals(SessionInfoType.LOCAL)) {
      java.security.acl.Acl acl = getAcl();
      if (acl != null && !acl.isOwner(caller)) {
        if (com.obbelio.map.db.Project.checkPermission(caller,
            com.obbelio.map.security.Permissions.OWNER, workspaceKey)) {
          caller = com.obbelio.acl.PrincipalImpl.SYSTEM_ADMINISTRATOR;
        }
      }
      if (acl != null) {
        com.obbelio.acl.AclFactory.delete(
            caller,
            (com.obbelio.map.db.StatsDataSource.getDataSource()),
            "pnsSessionInfoAcl", // aclName
            "sessionInfoId", // objectIdColumnName
            this.sessionInfoId + ""); // objectIdColumnValue

      }
    }

    // The row is removed after the ACL, then the record's directory and the .WOR file inside it
    // are deleted.
    delete();

    com.obbelio.util.FileUtil.deleteDirectory(getRelatedDirectory()
        .getCanonicalPath());
  }

  /**
   * Delete le mapping session dans la base de donnees.
   */
  void delete() throws java.sql.SQLException {
    java.sql.PreparedStatement pstmt = null;
    java.sql.ResultSet rs = null;
    java.sql.Connection connection = null;
    String sql = com.obbelio.map.db.StatsDataSource.getSQLProperty(
        "com.obbelio.map.session.SessionInfo", "delete");
    try {
      connection = com.obbelio.map.db.StatsDataSource.getDataSource()
          .getConnection();
      pstmt = connection.prepareStatement(sql);
      pstmt.setInt(1, this.sessionInfoId);
      pstmt.executeUpdate();
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        if (connection != null) {
          connection.close();
        }
      } catch (Exception ee) {
      }
    }
  }

  /**
   * Retourne l'ACL associee au SessionInfo.
   */
  public Acl getAcl() {
    return com.obbelio.acl.AclFactory.get(
        (com.obbelio.map.db.StatsDataSource.getDataSource()), "pnsSessionInfoAcl",
        "sessionInfoId", this.sessionInfoId + "");
  }

  /**
   * Retourne le directory relie au mapping session.
   */
  public File getRelatedDirectory() throws Exception {
    // Builds workspacesHome/workspaceKey/session/id; for example, with workspace key ws1 and id 42
    // the result is <workspacesHome>/ws1/session/42.
    return new File(com.obbelio.util.Tools.getString("workspacesHome")
        + File.separator + workspaceKey + File.separator + "session"
        + File.separator + sessionInfoId);
  }

  /**
   * A partir du workspace du mapwrapper, sauvegarde le workspace sur le disque
   * dans le directory relie au mapping session.
   */
  void saveMapWrapper(MapWrapper mapWrapper) throws Exception {
    File dir = getRelatedDirectory();
    // The directory is created with any missing parents; if mkdirs reports failure, an IOException
    // stops the save before any file is written.
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        throw new IOException("Unable to create directory : " + dir);
      }
    }

    // The file is named after the id, for example 42.WOR; createMapWrapper opens the same name.
    File worFile = new File(dir, sessionInfoId + ".WOR");
    // All table, layer and save listeners are registered before the map wrapper and target file
    // are set and execute() runs.
    SaveCommand cmd = new SaveCommand();
    cmd.addTableEventListener(new CreatePersistentAnnotationTable());
    cmd.addTableEventListener(new CreatePersistentDataBindingTable());
    cmd.addTableEventListener(new CreatePersistentDynamicTable());
    cmd.addTableEventListener(new CreatePersistentSelectionTable());
    cmd.addLayerEventListener(new SaveSelectionTheme());
    // ajout des events listeners
    cmd.addSaveListener(new VerifyInitialView());
    cmd.addSaveListener(new SaveSelectionTheme());
    cmd.addSaveListener(new SaveMapWrapperAttributes());
    cmd.addSaveListener(new SaveWorkspaceProperties());
    cmd.addSaveListener(new UpdateSessionLayersProperties());

    cmd.setMapWrapper(mapWrapper);
    cmd.setWorFile(worFile);
    try {
      cmd.execute();
    } catch (Exception e) {
      log.error("Erreur dans le saveMapWrapper", e);
      // la session ne peut pas etre sauvee, inutile de la conserver
      if (owner != null) {
        delete(owner);
      } else {
        delete();
      }
      throw e;
    }
  }

  /**
   * Cree et retourne le MapWrapper associe au SessionInfo.
   */
  public MapWrapper createMapWrapper(java.util.Locale locale)
      throws Exception {
    // Reads the file written by saveMapWrapper, with the server context rooted in the record's
    // directory.
    File file = new File(getRelatedDirectory(), getSessionInfoId() + ".WOR");
    ServerContext context = new ServerContext(file.getParentFile());
    WORParser parser = new WORParser(context);
    parser.parse(file);
    Workspace workspace = parser.getWorkspace();
    workspace.setPath(file.getParent());
    // The stored key is plain, so it is encoded again here; SessionInfoFactory.create decodes the
    // workspace key before storing it.
    workspace.setKey(StringUtil.encode(workspaceKey));

    // Three transient listeners are attached to the parsed workspace before the MapWrapper is
    // built from it.
    MapEventListenerUtil.setTransientListener(workspace,
        LoadMapWrapperAttributes.class);
    MapEventListenerUtil.setTransientListener(workspace,
        LoadWorkspaceProperties.class);
    MapEventListenerUtil
        .setTransientListener(workspace, LoadSelectionTheme.class);
    return new MapWrapper(workspace, locale);
  }

  /**
   * Retourne le sessionInfoId.
   * 
   * @return Le sessionInfoId
   */
  public int getSessionInfoId() {
    return sessionInfoId;
  }

  /**
   * Attribue le sessionInfoId.
   * 
   * @param sessionInfoId
   *          Le(a) sessionInfoId a attribuer.
   */
  public void setSessionInfoId(int sessionInfoId) {
    this.sessionInfoId = sessionInfoId;
  }

  /**
   * Retourne le workspaceKey.
   * 
   * @return Le workspaceKey
   */
  public java.lang.String getWorkspaceKey() {
    return workspaceKey;
  }

  /**
   * Attribue le workspaceKey.
   * 
   * @param workspaceKey
   *          Le(a) workspaceKey a attribuer.
   */
  public void setWorkspaceKey(java.lang.String workspaceKey) {
    this.workspaceKey = workspaceKey;
  }

  /**
   * Retourne le Type.
   * 
   * @return Le Type
   */
  public SessionInfoType getSessionInfoType() {
    return sessionInfoType;
  }

  /**
   * Attribue le Type.
   * 
   * @param sessionInfoType
   *          Le(a) Type a attribuer.
   */
  public void setSessionInfoType(SessionInfoType sessionInfoType) {
    this.sessionInfoType = sessionInfoType;
  }

  /**
   * Retourne le dateLastAccess.
   * 
   * @return Le dateLastAccess
   */
  public java.sql.Date getDateLastAccess() {
    return dateLastAccess;
  }

  /**
   * Attribue le dateLastAccess.
   * 
   * @param dateLastAccess
   *          Le(a) dateLastAccess a attribuer.
   */
  public void setDateLastAccess(java.sql.Date dateLastAccess) {
    this.dateLastAccess = dateLastAccess;
  }

  /**
   * Retourne le name.
   * 
   * @return Le name
   */
  public String getName() {
    // A null name is returned as an empty string, while getDescription can return null for a
    // record built with a null description.
    return name != null ? name : "";
  }

  /**
   * Attribue le name.
   * 
   * @param name
   *          Le(a) name a attribuer.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Retourne le dateCreation.
   * 
   * @return Le dateCreation
   */
  public java.sql.Date getDateCreation() {
    return dateCreation;
  }

  /**
   * Attribue le dateCreation.
   * 
   * @param dateCreation
   *          Le(a) dateCreation a attribuer.
   */
  public void setDateCreation(java.sql.Date dateCreation) {
    this.dateCreation = dateCreation;
  }

  /**
   * Retourne le valid.
   * 
   * @return Le valid
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * Attribue le valid.
   * 
   * @param valid
   *          Le(a) valid a attribuer.
   */
  public void setValid(boolean valid) {
    this.valid = valid;
  }

  /**
   * Retourne le proprietaire.
   */
  public java.security.Principal getOwner() {
    return owner;
  }

  /**
   * Attribue le proprietaire.
   * 
   * @param owner
   *          Le proprietaire.
   */
  public void setOwner(java.security.Principal owner) {
    this.owner = owner;
  }

  /**
   * Retourne la description du mapping.
   * 
   * @return Retourne la description du mapping.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Definit la description du mapping.
   * 
   * @param description
   *          description
   */
  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality is by sessionInfoId only, so all records not yet inserted (id -1) compare equal.
    // Null or any object that is not a SessionInfo is not equal.
    if (!(obj instanceof SessionInfo))
      return false;
    SessionInfo sessionInfo = (SessionInfo) obj;
    if (sessionInfo.getSessionInfoId() == sessionInfoId)
      return true;
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the id alone, which matches equals.
    return sessionInfoId;
  }
}
