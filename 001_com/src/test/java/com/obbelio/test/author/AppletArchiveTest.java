package com.obbelio.test.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.obbelio.test.WebApp;

/**
 * The publishers' applets as a browser's Java plug-in gets them: from the page's applet tag, the archives it names
 * under its codebase, fetched from the server; from them alone (over the JDK, which holds the plug-in's
 * netscape.javascript), the applet's class, each class and bundle that the project's classes among them name, and
 * the classes named in the bundles of a class that loads classes by name.
 */
public class AppletArchiveTest {

  @Test
  public void theSimplePublishersAppletLoadsFromTheArchivesOfItsTag() throws Exception {
    // the publisher's page; its frame holds the applet
    WebApp.Answer page = WebApp.get("publish.simple.server.InitPublish.do");
    Matcher frame = Pattern.compile("<iframe name=\"publisher\"[^>]* src=\"[^\"]*?/kms/([^\"]+)\"").matcher(page.body);
    assertTrue(page.toString(), frame.find());
    loadsFromItsArchives(WebApp.get(frame.group(1).replace("&amp;", "&")), "com.obbelio.publish.simple.client.SimplePublisherApplet");
  }

  @Test
  public void thePublishersAppletLoadsFromTheArchivesOfItsTag() throws Exception {
    WebApp.login("admin", "admin");
    // the desktop's call, then the publisher it opens on the workspace file
    WebApp.Answer page = WebApp.follow(WebApp.get("servlet/com.obbelio.map.publisher.server.PublisherServlet?username=admin&password=admin&workspace=towns.wor"));
    loadsFromItsArchives(page, "com.obbelio.map.publisher.client.PublisherApplet");
  }

  private static void loadsFromItsArchives(WebApp.Answer page, String code) throws Exception {
    Matcher tag = Pattern.compile("<applet [^>]*code=\"" + Pattern.quote(code) + "\"[^>]*>").matcher(page.body);
    assertTrue(page.toString(), tag.find());
    URL codebase = new URL(new URL(WebApp.url("")), attribute(tag.group(), "codebase"));
    List<URL> archives = new ArrayList<>();
    for (String archive : attribute(tag.group(), "archive").split(",")) {
      URL url = new URL(codebase, archive.trim());
      assertEquals(url.toString(), 200, WebApp.get(WebApp.path(url.toString())).status);
      archives.add(url);
    }
    ClassLoader webApp = AppletArchiveTest.class.getClassLoader();
    List<String> missing = new ArrayList<>();
    try (URLClassLoader plugin = new URLClassLoader(archives.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
      Deque<String[]> queue = new ArrayDeque<>();
      queue.add(new String[] {code, "the tag"});
      Set<String> seen = new HashSet<>();
      while (!queue.isEmpty()) {
        String[] next = queue.remove();
        String name = next[0];
        if (!seen.add(name)) {
          continue;
        }
        try {
          Class.forName(name, false, plugin);
        } catch (ClassNotFoundException | LinkageError e) {
          missing.add(name + " (" + next[1] + "): " + e);
          continue;
        }
        if (!name.startsWith("com.obbelio.")) {
          continue;
        }
        Set<String> strings = new HashSet<>();
        try (InputStream in = plugin.getResourceAsStream(name.replace('.', '/') + ".class")) {
          for (String named : constants(in, strings)) {
            queue.add(new String[] {named, name});
          }
        }
        boolean loadsByName = strings.contains("loadClass") || strings.contains("forName");
        for (String string : strings) {
          String path = string.replace('.', '/');
          if (string.matches("com\\.obbelio\\.[\\w.]+") && webApp.getResource(path + ".properties") != null) {
            // a bundle the class reads: it must come with the code, and the classes it names too
            URL bundle = plugin.getResource(path + ".properties");
            if (bundle == null) {
              missing.add(path + ".properties (" + name + ")");
              continue;
            }
            Properties values = new Properties();
            try (InputStream in = bundle.openStream()) {
              values.load(in);
            }
            for (Object value : loadsByName ? values.values() : List.of()) {
              for (String word : value.toString().split("[,\\s]+")) {
                if (webApp.getResource(word.replace('.', '/') + ".class") != null) {
                  queue.add(new String[] {word, path + ".properties"});
                }
              }
            }
          }
        }
      }
    }
    assertTrue(missing.toString(), missing.isEmpty());
  }

  private static String attribute(String tag, String name) {
    Matcher value = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(tag);
    assertTrue(name + " in " + tag, value.find());
    return value.group(1).replace("&amp;", "&");
  }

  /** The classes that a class file's constant pool names; its texts (names, strings) go to strings. */
  private static Set<String> constants(InputStream in, Set<String> strings) throws IOException {
    DataInputStream data = new DataInputStream(in);
    data.skipBytes(8);
    int count = data.readUnsignedShort();
    String[] utf8 = new String[count];
    List<Integer> classes = new ArrayList<>();
    for (int i = 1; i < count; i++) {
      int kind = data.readUnsignedByte();
      if (kind == 1) {
        utf8[i] = data.readUTF();
        strings.add(utf8[i]);
      } else if (kind == 7) {
        classes.add(data.readUnsignedShort());
      } else if (kind == 5 || kind == 6) {
        data.skipBytes(8);
        i++;
      } else {
        data.skipBytes(kind == 15 ? 3 : kind == 8 || kind == 16 || kind == 19 || kind == 20 ? 2 : 4);
      }
    }
    Set<String> names = new HashSet<>();
    for (int named : classes) {
      String name = utf8[named].replaceFirst("^\\[+L?", "").replaceFirst(";$", "");
      if (name.length() > 1) {
        names.add(name.replace('/', '.'));
      }
    }
    return names;
  }
}
