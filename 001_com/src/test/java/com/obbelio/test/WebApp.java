package com.obbelio.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

import com.obbelio.util.StringUtil;

/**
 * The real web app (src/main/webapp with the compiled classes), started once per test JVM in an
 * embedded Jetty 9.4 on a free port of localhost, with its JNDI DataSource from WEB-INF/jetty-env.xml
 * on a fresh HSQLDB database; and the HTTP requests the tests send it, in one cookie session.
 */
public final class WebApp {
  private static Server server;
  private static String base;

  private WebApp() {
  }

  public static synchronized String url(String path) throws Exception {
    if (server == null) {
      start();
    }
    return base + path;
  }

  private static void start() throws Exception {
    File db = new File("target/test-db");
    deleteTree(db);
    // the projects and the search index of the settings' folders (config.properties) start empty too
    deleteTree(new File("target/kms-data/workspaces"));
    deleteTree(new File("target/kms-data/lucene"));
    System.setProperty("kms.db", new File(db, "kms").getAbsolutePath());
    CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(0);
    server.addConnector(connector);

    WebAppContext context = new WebAppContext();
    context.setContextPath("/kms");
    // the web files, and the publisher applets' archives that the build puts beside them (applets/)
    context.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", "target/applets"}));
    context.setParentLoaderPriority(true);
    context.setThrowUnavailableOnStartupException(true);
    context.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
        new MetaInfConfiguration(), new FragmentConfiguration(), new EnvConfiguration(), new PlusConfiguration(),
        new AnnotationConfiguration(), new JettyWebXmlConfiguration()});
    context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*(jstl|taglib)[^/]*\\.jar$");
    server.setHandler(context);
    server.start();
    base = "http://127.0.0.1:" + connector.getLocalPort() + "/kms/";
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        server.stop();
      } catch (Exception e) {
        // the JVM ends anyway
      }
    }));
  }

  private static void deleteTree(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    file.delete();
  }

  /** The answer to a request: its status and its body as text. */
  public static final class Answer {
    public final int status;
    public final String body;
    public final String contentType;
    public final byte[] bytes;
    /** The Location header of a redirect, else null. */
    public final String location;
    /** The path, relative to the context, that the answer was sent for (where its relative links start), else null. */
    String address;

    public Answer(int status, String contentType, byte[] bytes, String location) {
      this.status = status;
      this.contentType = contentType;
      this.location = location;
      this.bytes = bytes;
      this.body = new String(bytes, StandardCharsets.UTF_8);
    }

    public String toString() {
      return status + " " + contentType + "\n" + body;
    }
  }

  public static Answer get(String path) throws Exception {
    return send(path, null, null, null);
  }

  /** POSTs name/value pairs as a form. */
  public static Answer post(String path, String... namesAndValues) throws Exception {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
      if (form.length() > 0) {
        form.append('&');
      }
      form.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
          .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
    }
    return send(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8), null);
  }

  /**
   * POSTs a form with a file as a browser does, as multipart/form-data: the name/value pairs, then the file (its field, name,
   * content type and bytes); referer, unless null, the address of the page that sent it. Answers the answer, a redirect not followed.
   */
  public static Answer upload(String path, String referer, String field, String fileName, String type, byte[] content,
      String... namesAndValues) throws Exception {
    String boundary = "----kms" + System.nanoTime();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + namesAndValues[i] + "\"\r\n\r\n" + namesAndValues[i + 1]
          + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\nContent-Type: "
        + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(content);
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return send(path, "multipart/form-data; boundary=" + boundary, body.toByteArray(), referer);
  }

  private static Answer send(String path, String type, byte[] body, String referer) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
    connection.setInstanceFollowRedirects(false);
    if (referer != null) {
      connection.setRequestProperty("Referer", referer);
    }
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", type);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
    }
    int status = connection.getResponseCode();
    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null) {
      try (InputStream stream = in) {
        stream.transferTo(bytes);
      } catch (IOException e) {
        // an empty or cut body
      }
    }
    Answer answer = new Answer(status, connection.getContentType(), bytes.toByteArray(), connection.getHeaderField("Location"));
    answer.address = path;
    return answer;
  }

  /** The database of the web app, as the test's own JDBC connection. */
  public static Connection database() throws Exception {
    url("");
    return DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("kms.db"), "SA", "");
  }

  /** Puts a user in the database as the server stores one: profile, password digest and roles. */
  public static void addUser(String login, String password, String... roles) throws Exception {
    try (Connection db = database()) {
      update(db, "INSERT INTO pnsPrincipals (principal) VALUES (?)", login);
      update(db, "INSERT INTO pnsProfiles (userLogin, firstName, lastName) VALUES (?, ?, ?)", login, login, login);
      update(db, "INSERT INTO pnsUsers (userLogin, password) VALUES (?, ?)", login, StringUtil.digest(password));
      for (String role : roles) {
        update(db, "INSERT INTO pnsProfilesRoles (userLogin, roleName) VALUES (?, ?)", login, role);
        update(db, "INSERT INTO pnsProfilesRolesAgg (userLogin, roleName) VALUES (?, ?)", login, role);
      }
    }
  }

  public static int update(Connection db, String sql, Object... values) throws Exception {
    try (PreparedStatement statement = db.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        statement.setObject(i + 1, values[i]);
      }
      return statement.executeUpdate();
    }
  }

  /**
   * Logs the cookie session out, then in again through the container's form login, as the server's
   * pages do; returns the answer of the page the login ends on (after ui/base/limited/auth/login.do).
   */
  public static Answer login(String login, String password) throws Exception {
    logout();
    Answer answer = get("ui/base/limited/auth/login.do");
    get(path(answer.location));
    answer = post("j_security_check", "j_username", login, "j_password", password);
    return answer.location == null ? answer : get(path(answer.location));
  }

  public static Answer logout() throws Exception {
    return get("map.auth.Logout.do");
  }

  /** The path, relative to the context, of a Location that the web app sent. */
  public static String path(String location) {
    return location.substring(location.indexOf("/kms/") + "/kms/".length());
  }

  /** The page that the answer leads to, its redirects followed as a browser does (a space sent as %20). */
  public static Answer follow(Answer answer) throws Exception {
    while (answer.location != null) {
      answer = get(path(answer.location).replace(" ", "%20"));
    }
    return answer;
  }

  /**
   * The path, relative to the context, of the page's first link named text (the page's own link, followed as a user would;
   * a relative link from the page's address, as a browser resolves it).
   */
  public static String link(Answer page, String text) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("<a [^>]*href=\"(?:[^\"]*?/kms/([^\"]+)|(?![a-zA-Z][a-zA-Z0-9+.-]*:)([^\"/#][^\"]*))\"[^>]*>"
        + java.util.regex.Pattern.quote(text) + "</a>").matcher(page.body);
    if (!m.find() || m.group(1) == null && page.address == null) {
      throw new AssertionError(text + " in " + page);
    }
    if (m.group(1) != null) {
      return m.group(1).replace("&amp;", "&");
    }
    return resolve(page, m.group(2).replace("&amp;", "&"));
  }

  /** The same, for the first such link that follows the text after on the page (in the row or the item that after names). */
  public static String link(Answer page, String after, String text) {
    return link(from(page, after), text);
  }

  /** The page from the text on (the row, the item or the form that text names), for the links and the forms that follow it. */
  public static Answer from(Answer page, String text) {
    int from = page.body.indexOf(text);
    if (from < 0) {
      throw new AssertionError(text + " in " + page);
    }
    Answer rest = new Answer(page.status, page.contentType, page.body.substring(from).getBytes(StandardCharsets.UTF_8), null);
    rest.address = page.address;
    return rest;
  }

  /**
   * Sends the page's form that goes to action (the path, relative to the context, that its action leads to as a browser
   * resolves it, with or without its query) as a browser does, after asserting that the page holds it (of several, the
   * first with a field of each name given, else the first): its hidden fields, then the name/value pairs given; posted to
   * its whole action unless the form says get. Answers the answer, a redirect not followed.
   */
  public static Answer submit(Answer page, String action, String... values) throws Exception {
    return submit(page, action, false, values);
  }

  /**
   * The same with every field as the page shows it (hidden and text inputs, the checked boxes and radios, each select's
   * selected options or its first, text areas), the name/value pairs given in place of the fields of their names (a null
   * value leaves the field out): the form as the user sends it after changing those fields alone.
   */
  public static Answer submitAsShown(Answer page, String action, String... changes) throws Exception {
    return submit(page, action, true, changes);
  }

  private static Answer submit(Answer page, String action, boolean shown, String... values) throws Exception {
    java.util.Set<String> given = new java.util.HashSet<>();
    for (int i = 0; i + 1 < values.length; i += 2) {
      given.add(values[i]);
    }
    // of the page's forms to action, the first with a field of each name given (an image button's name.x and name.y)
    java.util.regex.MatchResult form = null;
    String target = null;
    java.util.regex.Matcher forms = java.util.regex.Pattern.compile("(?s)<form ([^>]*)>(.*?)</form>").matcher(page.body);
    while (forms.find()) {
      String to = target(page, attribute(forms.group(1), "action"));
      if (to != null && (to.equals(action) || to.replaceFirst("\\?.*", "").equals(action)) && (form == null || holds(forms.group(2), given))) {
        form = forms.toMatchResult();
        target = to;
        if (holds(form.group(2), given)) {
          break;
        }
      }
    }
    if (form == null) {
      throw new AssertionError(action + " in " + page);
    }
    java.util.List<String> fields = new java.util.ArrayList<>();
    java.util.regex.Matcher field = java.util.regex.Pattern.compile("(?s)<input ([^>]*)>|<select ([^>]*)>(.*?)</select>|<textarea ([^>]*)>(.*?)</textarea>")
        .matcher(form.group(2));
    while (field.find()) {
      String attributes = field.group(1) != null ? field.group(1) : field.group(2) != null ? field.group(2) : field.group(4);
      String name = attribute(attributes, "name");
      String type = field.group(1) == null || attribute(attributes, "type") == null ? "text" : attribute(attributes, "type");
      if (name == null || shown && given.contains(name) || !shown && !type.equals("hidden")) {
        continue;
      }
      if (field.group(1) != null) {
        boolean checked = attributes.matches("(?s)(.*\\s)?checked\\b.*");
        if (!type.matches("submit|button|image|reset|file") && (checked || !type.matches("checkbox|radio"))) {
          fields.add(name);
          fields.add(attribute(attributes, "value") == null ? (type.matches("checkbox|radio") ? "on" : "") : attribute(attributes, "value"));
        }
      } else if (field.group(2) != null) {
        String first = null;
        boolean selected = false;
        java.util.regex.Matcher option = java.util.regex.Pattern.compile("<option([^>]*)>([^<]*)").matcher(field.group(3));
        while (option.find()) {
          String value = attribute(option.group(1), "value") == null ? unescape(option.group(2).trim()) : attribute(option.group(1), "value");
          first = first == null ? value : first;
          if (option.group(1).matches("(?s).*\\sselected\\b.*")) {
            fields.add(name);
            fields.add(value);
            selected = true;
          }
        }
        if (!selected && first != null && !attributes.contains("multiple")) {
          fields.add(name);
          fields.add(first);
        }
      } else {
        fields.add(name);
        fields.add(unescape(field.group(5)));
      }
    }
    for (int i = 0; i + 1 < values.length; i += 2) {
      if (values[i + 1] != null) {
        fields.add(values[i]);
        fields.add(values[i + 1]);
      }
    }
    if (!form.group(1).contains("method=\"get\"")) {
      return post(target, fields.toArray(new String[0]));
    }
    StringBuilder query = new StringBuilder();
    for (int i = 0; i + 1 < fields.size(); i += 2) {
      query.append(i == 0 ? "?" : "&").append(URLEncoder.encode(fields.get(i), "UTF-8")).append('=')
          .append(URLEncoder.encode(fields.get(i + 1), "UTF-8"));
    }
    return get(action + query);
  }

  /**
   * The path, relative to the context, that a form's action (unescaped) goes to: its path under the context, else resolved
   * from the page's address as a browser does (from the context for a page without one); null without an action.
   */
  private static String target(Answer page, String action) {
    if (action == null || action.contains("/kms/")) {
      return action == null ? null : path(action);
    }
    return page.address == null ? action.replaceFirst("^(\\.\\./)+", "") : resolve(page, action);
  }

  private static boolean holds(String form, java.util.Set<String> names) {
    for (String name : names) {
      String field = name.replaceAll("\\.[xy]$", "");
      if (!form.contains("name=\"" + field + "\"") && !form.contains("name='" + field + "'")) {
        return false;
      }
    }
    return true;
  }

  /** The value of the element's attribute named name, unescaped, else null. */
  private static String attribute(String attributes, String name) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|\\s)" + name + "=(?:\"([^\"]*)\"|'([^']*)')").matcher(attributes);
    return m.find() ? unescape(m.group(1) != null ? m.group(1) : m.group(2)) : null;
  }

  private static String unescape(String text) {
    return text.replace("&#034;", "\"").replace("&#039;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&amp;", "&");
  }

  /** The page that the link of the console's menu named label opens. */
  public static Answer menuPage(String label) throws Exception {
    return get(link(get("menu.struts.Menu.do"), label));
  }

  /**
   * The page of a project that the user logged in reaches from the menu's Projects and All projects: the links named in turn
   * from the project's row (row: its title as ">title | ", or its id="key"), then from each page they open (its Project link,
   * then Design, then Tools...).
   */
  public static Answer project(String row, String... links) throws Exception {
    Answer page = from(get(link(menuPage("Projects"), "All projects")), row);
    for (String name : links) {
      page = get(link(page, name));
    }
    return page;
  }

  /**
   * The navigator of the project titled title, as the user logged in reaches it: the menu's Projects, All projects,
   * the project's Map, then the Navigator link of that map's page.
   */
  public static Answer navigator(String title) throws Exception {
    return project(">" + title + " | ", "Map", "Navigator");
  }

  /** The path, relative to the context, of an address that a script of the page sets (location.href), as a browser resolves it: from the page's own address. */
  public static String resolve(Answer page, String href) {
    return path(java.net.URI.create(base + page.address).resolve(href).toString());
  }
}
