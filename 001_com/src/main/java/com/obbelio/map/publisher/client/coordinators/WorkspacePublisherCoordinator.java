/*
 * Drives a browser-based publishing wizard from an applet: each page method builds a URL relative
 * to the applet's document base, puts URL-encoded parameters in its query and hands it to the
 * page's JavaScript function changeLayerURL, escaped for a double-quoted string literal. Table
 * state is shared through the PublisherContext under keys such as "tableElements",
 * "unusedRemoteTableElements", "selectedFile" and "servlet", and most methods expect those
 * attributes to be set before they run. Parsing and file sending run on new threads through action
 * objects that get the same context. Per-table choices are kept as bit flags in each element's
 * status.
 */
package com.obbelio.map.publisher.client.coordinators;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.publisher.PublisherUtils;
import com.obbelio.map.publisher.client.PublisherContext;
import com.obbelio.map.publisher.client.RemoteTableElement;
import com.obbelio.map.publisher.client.TableElement;
import com.obbelio.map.publisher.client.actions.SendWorkspaceFilesAction;
import com.obbelio.map.publisher.client.actions.WorkspacePublisherAction;

import java.applet.Applet;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WorkspacePublisherCoordinator.
 * 
 * Manage the actions to do after workspace selection.
 */
public class WorkspacePublisherCoordinator extends AbstractPublisherCoordinator implements PublisherUtils {

  /** The log. */
  private static final Log log = LogFactory.getLog(WorkspacePublisherCoordinator.class);


  /**
   * When the applet has a "workspaceUpdated" parameter, its value is stored and the context
   * switches to update mode. showSharedTablesPage and continueTableListToDelete later read both.
   */
  public WorkspacePublisherCoordinator(PublisherContext context) {
    super(context);
    String workspaceUpdated = applet.getParameter("workspaceUpdated");
    if (workspaceUpdated != null) {
      context.setAttribute("workspaceUpdated", workspaceUpdated);
      context.setUpdate(true);
    }
  }

  /* -------------------- PAGE NAVIGATION ---------------------------- */

  public void showParsingWaitPage() throws MalformedURLException {
    // The relative path resolves against the applet page's document base. A MalformedURLException
    // reaches the caller, but a failing eval is only logged.
    URL url = new URL(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=WaitParsing");
    try {
      getJSObject().eval("changeLayerURL(\"" + jsEscape(url) + "\")");
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Builds "warnings=w1,w2,…" with each warning encoded, so a comma inside a warning becomes %2C
   * and does not split the list. For example, "a b" and "c,d" give warnings=a+b,c%2Cd. An unknown
   * identifier yields a null element and a NullPointerException outside the try.
   */
  public void showWarningsPage(String identifier) throws MalformedURLException {
    StringBuffer sb = new StringBuffer();
    TableElement element = getTableElement(identifier);
    sb.append("warnings=");
    for (int i = 0; i < element.getWarningsCount(); i++) {
      sb.append(encode(element.getWarning(i)));
      if (i != element.getWarningsCount() - 1) {
        sb.append(",");
      }
    }
    URL url =
        new URL(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=Warnings&"
            + sb.toString());
    try {
      getJSObject().eval("changeLayerURL(\"" + jsEscape(url) + "\")");
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Each file adds fileN=name,absolutePath,length,lastModified followed by "&", so the query ends
   * with a trailing "&". With no files the URL ends in "FilesList&".
   */
  public void showTableFilesPage(String identifier) throws MalformedURLException {
    StringBuffer sb = new StringBuffer();
    TableElement element = getTableElement(identifier);
    for (int i = 0; i < element.getFilesCount(); i++) {
      File file = element.getFile(i);
      sb.append("file" + i + "=" + encode(file.getName()) + "," + encode(file.getAbsolutePath())
          + "," + element.getLength(i) + "," + element.getLastModified(i) + "&");
    }
    URL url =
        new URL(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=FilesList&"
            + sb.toString());
    try {
      getJSObject().eval("changeLayerURL(\"" + jsEscape(url) + "\")");
    } catch (Exception e) {
      log.error(e);
    }
  }

  public void showTableListPage() throws MalformedURLException {
    URL url = new URL(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=TablesList");
    try {
      getJSObject().eval("changeLayerURL(\"" + jsEscape(url) + "\")");
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * The URL is built inside the try, so unlike the methods above a MalformedURLException is logged
   * here rather than thrown.
   */
  public void showTablesListToDeletePage() {
    try {
      URL url =
          new URL(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=TablesListToDelete");
      getJSObject().eval("changeLayerURL(\"" + jsEscape(url) + "\")");
    } catch (Exception e) {
      log.error(e);
    }
  }

  public void showProgressPage() {
    try {
      URL url = new URL(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=Progress");
      getJSObject().eval("changeLayerURL(\"" + jsEscape(url) + "\")");
    } catch (Exception e) {
      log.error(e);
    }
  }

  public void showMissingFilesWarningPage() {
    try {
      URL url =
          new URL(applet.getDocumentBase(),
              "ui/base/publisher/Publisher.jsp?publisherPage=MissingFilesWarning");
      getJSObject().eval("changeLayerURL(\"" + jsEscape(url) + "\")");
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * The target is the servlet path held in the "servlet" attribute rather than the JSP, and
   * workspaceKey is sent only in update mode.
   */
  public void showSharedTablesPage(String identifier) {
    try {
      TableElement element = getTableElement(identifier);
      StringBuffer sb = new StringBuffer();
      if (context.isUpdate()) {
        sb.append("workspaceKey=" + encode((String)context.getAttribute("workspaceUpdated")) + "&");
      }
      sb.append("name=" + encode(element.getName()) + "&");
      if (element.getSharedTable() != null) {
        sb.append("selected=" + URLEncoder.encode(element.getSharedTable(), "utf-8") + "&");
      }
      if (element.getLabelColumns() != null && element.getLabelColumns().length > 0) {
        ColumnDefinition[] cds = element.getLabelColumns();
        for (int i = 0; i < cds.length; i++) {
          // Null label columns are skipped but keep their index, so the numbering can have gaps
          // such as labelColumn0 and labelColumn2. The thematic loop below reads every entry
          // without a null check.
          if (cds[i] != null) {
            sb.append("labelColumn" + i + "_name=" + encode(cds[i].getName()) + "&");
            sb.append("labelColumn" + i + "_type=" + encode(cds[i].getType()) + "&");
          }
        }
      }
      if (element.getThematicColumns() != null && element.getThematicColumns().length > 0) {
        ColumnDefinition[] cds = element.getThematicColumns();
        for (int i = 0; i < cds.length; i++) {
          sb.append("thematicColumn" + i + "_name=" + encode(cds[i].getName()) + "&");
          sb.append("thematicColumn" + i + "_type=" + encode(cds[i].getType()) + "&");
        }
      }
      URL url =
          new URL(applet.getDocumentBase(), (String)context.getAttribute("servlet") + "/publisher.server."
              + "/InfoSharedTables?publisherPage=SharedTables&" + sb.toString());
      getJSObject().eval("changeLayerURL(\"" + jsEscape(url) + "\")");
    } catch (Exception e) {
      log.error(e);
    }
  }

  public void showWorkspaceInfoPage() {
    try {
      TableElement[] tableElements = (TableElement[])context.getAttribute("tableElements");
      long totalWorkspaceLength = 0;
      long totalWorkspaceFiles = 0;

      if (tableElements != null) {
        // Counts and lengths are summed over every file of every table. Tables holding 2 and 1
        // files give workspaceNbFiles=3.
        for (int i = 0; i < tableElements.length; i++) {
          for (int j = 0; j < tableElements[i].getFilesCount(); j++) {
            totalWorkspaceFiles++;
            totalWorkspaceLength += tableElements[i].getLength(j);
          }
        }
      }

      StringBuffer sb = new StringBuffer();
      File workspaceFile = (File)context.getAttribute("selectedFile");
      // The applet and the JSObject window are taken from the "applet" context attribute here, not
      // through getJSObject.
      Applet applet = (Applet)context.getAttribute("applet");
      String workspaceName = workspaceFile.getName();
      // Drops the last four characters of the file name, so "roads.abc" becomes "roads". A name
      // shorter than four characters throws, and the exception is logged below.
      sb.append("workspaceName=" + encode(workspaceName.substring(0, workspaceName.length() - 4)));
      sb.append("&workspaceLength=" + totalWorkspaceLength);
      sb.append("&workspaceNbFiles=" + totalWorkspaceFiles);
      // workspaceNbTables is left out when no table array is stored.
      if (tableElements != null) {
        sb.append("&workspaceNbTables=" + tableElements.length);
      }
      // Until the context reports STEP_WORKSPACE_INFO as processed, the table list page is shown instead, and the
      // parameters built above are not used.
      if (!context.isProcessed(STEP_WORKSPACE_INFO)) {
        showTableListPage();
      } else {
        JSObject obj = null;
        obj = JSObject.getWindow(applet);
        URL url =
            new URL(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=WorkspaceInfo&"
                + sb.toString());
        obj.eval("changeLayerURL(\"" + jsEscape(url) + "\")");
      }

    } catch (Exception e) {
      log.error("Error showing workspace info page", e);
    }
  }

  /**
   * Returns as soon as the thread starts, so parse results reach the context only later, from the
   * action's thread.
   */
  public void parse() {
    WorkspacePublisherAction action = new WorkspacePublisherAction();
    action.setPublisherContext(context);
    new Thread(action).start();
  }

  public void sendFiles() {
    try {
      SendWorkspaceFilesAction action = new SendWorkspaceFilesAction();
      action.setPublisherContext(context);
      new Thread(action).start();
    } catch (Exception e) {
      log.error(e);
    }
  }

  public void continueTableList() {
    TableElement[] tableElements = (TableElement[])context.getAttribute("tableElements");
    // Stops at the first table that is neither different nor existing and lacks the ACTION_SEND
    // bit, then shows the missing-files warning. Only when no table matches does it go on to the
    // deletion step. A missing "tableElements" attribute throws a NullPointerException.
    for (int i = 0; i < tableElements.length; i++) {
      TableElement element = tableElements[i];
      if (!element.isDifferent() && !element.isExist()
          && (!((element.getStatus() & ACTION_SEND) == ACTION_SEND))) {
        showMissingFilesWarningPage();
        return;
      }
    }
    continueTableListToDelete();
  }

  public void continueTableListToDelete() {
    // The deletion list is offered only in update mode with a non-empty list of unused remote
    // tables. Otherwise the flow goes straight to the progress page.
    if (context.isUpdate()) {
      RemoteTableElement[] unusedRemoteTableElements =
          (RemoteTableElement[])context.getAttribute("unusedRemoteTableElements");
      if (unusedRemoteTableElements != null && unusedRemoteTableElements.length != 0) {
        showTablesListToDeletePage();
      } else {
        showProgressPage();
      }
    } else {
      showProgressPage();
    }
  }

  /* -------------------- ACTIONS ---------------------------- */

  public void actionChanged(String identifier, String value) {
    TableElement element = getTableElement(identifier);
    // The value must be a decimal integer and replaces the whole status bitmask. Text that is not
    // a number throws NumberFormatException.
    int newStatus = Integer.parseInt(value);
    element.setStatus(newStatus);
  }

  public void actionDeleteChanged(String identifier, String value) {
    RemoteTableElement element = getUnusedRemoteTableElement(identifier);
    // new Boolean(String) is true only for "true", ignoring case, so any other value, including
    // null, means false.
    element.delete(new Boolean(value));
  }

  public void setSharedTable(String identifier, String value) throws MalformedURLException {
    // A null or empty value is handled as clearing the shared table.
    if (value == null || value.equals("")) {
      unSetSharedTable(identifier);
    } else {
      TableElement element = getTableElement(identifier);
      element.setSharedTable(value);
      int status = element.getStatus();
      // mark the table as shared
      status = status | USE_SHAREDTABLE;
      element.setStatus(status);
      showTableListPage();
    }
  }

  public void unSetSharedTable(String identifier) throws MalformedURLException {
    TableElement element = getTableElement(identifier);
    element.setSharedTable(null);
    // Clears only the USE_SHAREDTABLE bit and keeps the other status flags.
    element.setStatus(element.getStatus() & ~(USE_SHAREDTABLE));
    showTableListPage();
  }

  /* ----------------------------------------- COMPLEMENTS ---------------- */

  private static String encode(Object value) {
    try {
      // String.valueOf turns null into the text "null". UTF-8 is a charset every Java platform
      // must support, so the checked exception is rewrapped as unchecked.
      return URLEncoder.encode(String.valueOf(value), "utf-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String jsEscape(Object value) {
    String s = String.valueOf(value);
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\'': sb.append("\\'"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '<': sb.append("\\u003C"); break;
        case '>': sb.append("\\u003E"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private TableElement getTableElement(String name) {
    // Linear search by name that returns the first match, or null when none matches. A missing
    // "tableElements" attribute throws a NullPointerException.
    TableElement[] tableElements = (TableElement[])context.getAttribute("tableElements");
    for (int i = 0; i < tableElements.length; i++) {
      if (tableElements[i].getName().equals(name)) {
        return tableElements[i];
      }
    }
    return null;
  }

  public TableElement[] getTableElements() {
    return (TableElement[])context.getAttribute("tableElements");
  }

  public int getCount(Object[] objects) {
    return objects.length;
  }

  public TableElement getTableElement(TableElement[] tableElements, int index) {
    return tableElements[index];
  }

  public TableElement getTableElement(int index) {
    // Indexes the current "tableElements" array directly, so an index out of range throws
    // ArrayIndexOutOfBoundsException.
    return getTableElements()[index];
  }

  public RemoteTableElement[] getUnusedRemoteTableElements() {
    return (RemoteTableElement[])context.getAttribute("unusedRemoteTableElements");
  }

  private RemoteTableElement getUnusedRemoteTableElement(String name) {
    RemoteTableElement[] unusedRemoteTableElements =
        (RemoteTableElement[])context.getAttribute("unusedRemoteTableElements");
    // Same first-match lookup as getTableElement, over the unused remote tables. It returns null
    // for an unknown name, which makes actionDeleteChanged throw a NullPointerException.
    for (int i = 0; i < unusedRemoteTableElements.length; i++) {
      if (unusedRemoteTableElements[i].getName().equals(name)) {
        return unusedRemoteTableElements[i];
      }
    }
    return null;
  }

  /**
   * Return the URL where the browser will go to when workspace is parsed.
   */
  public String getEndURL() throws Exception {
    Applet applet = (Applet)context.getAttribute("applet");
    // With an "addFrameSet" applet parameter, the end URL is the frame-set servlet with
    // finalWorkspaceKey appended as is, without encoding. Otherwise it returns the "endURL"
    // attribute unchanged.
    if (applet.getParameter("addFrameSet") != null) {
      return new URL(applet.getDocumentBase(), (String)context.getAttribute("servlet")
          + "/publisher.server./ShowFrameSet?workspaceKey="
          + (String)context.getAttribute("finalWorkspaceKey")).toString();
    } else {
      return (String)context.getAttribute("endURL");
    }
  }

  public String getFinalWorkspaceKey() {
    return (String)context.getAttribute("finalWorkspaceKey");
  }
}
