/*
 * Checks that the trial sign-up servlet serves its form and that a posted sign-up answers with a
 * success page. A small in-process SMTP server records the two mails the sign-up sends. The test
 * then reads the password out of the recorded mail and checks that the new login has the Author
 * role. It also checks that a second sign-up with the same mail is refused and that the mailed
 * password logs in.
 */
package com.obbelio.test.views;

import com.obbelio.test.nav.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The trial sign-up (TryItServlet): its form, then a new author whose password goes by mail to the user and the administrator. */
public class TryItTest {
  /**
   * The servlet's path; the form posts to it with "/process" appended.
   */
  private static final String SERVLET = "servlet/com.obbelio.map.publisher.server.tryit.TryItServlet";

  /** Takes the given number of mails on a port of localhost, as an SMTP server, and keeps what it was told. */
  private static String smtp(ServerSocket server, int mails) throws Exception {
    // Holds every client line of every mail in order, one per line, including the DATA body.
    StringBuilder told = new StringBuilder();
    for (int i = 0; i < mails; i++) {
      try (Socket socket = server.accept();
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
          PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
        // An SMTP client waits for this 220 greeting before sending its first command.
        out.print("220 localhost\r\n");
        out.flush();
        boolean data = false;
        // The loop stops on QUIT, which is not recorded, or when the client closes the stream.
        for (String line; (line = in.readLine()) != null && !line.toUpperCase().startsWith("QUIT");) {
          told.append(line).append('\n');
          // Outside a message body, DATA gets "354" and any other command gets "250". Inside a
          // body, only the lone "." gets "250 queued", and the other body lines get no reply, as
          // SMTP expects.
          String reply = data ? (line.equals(".") ? "250 queued" : null) : line.toUpperCase().startsWith("DATA") ? "354 go on" : "250 ok";
          // Body mode starts after DATA and ends on the "." line. For example, DATA, "Login: x",
          // "." gives modes on, on, off.
          data = data ? !line.equals(".") : line.toUpperCase().startsWith("DATA");
          if (reply != null) {
            out.print(reply + "\r\n");
            out.flush();
          }
        }
        // After the 221, the try-with-resources closes the socket, and the for loop accepts the
        // next mail's connection.
        out.print("221 bye\r\n");
      }
    }
    return told.toString();
  }

  @Test
  public void signUpMakesAnAuthorAndMailsThePassword() throws Exception {
    WebApp.Answer form = WebApp.get(SERVLET);
    assertTrue(form.body, form.body.contains("TryItServlet/process"));
    // Port 0 lets the system pick a free port, and the server listens on the loopback address
    // only, with a backlog of 2.
    try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
      // Sets the JavaMail "mail.smtp.port" property to the listening port before the sign-up is
      // posted.
      System.setProperty("mail.smtp.port", server.getLocalPort() + "");
      // Runs the SMTP server on its own thread so that the blocking post below can proceed; it
      // expects two mails, one to the user and one to the administrator.
      java.util.concurrent.Future<String> mails = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> smtp(server, 2));
      WebApp.Answer page = WebApp.follow(WebApp.post(SERVLET + "/process", "firstname", "Ann", "lastname", "Lee",
          "company", "Mapsinc", "mail", "ann@localhost"));
      assertEquals(page.toString(), 200, page.status);
      assertTrue(page.body, page.body.contains("id=\"success\""));
      // Waits at most 20 seconds for both mails.
      String told = mails.get(20, java.util.concurrent.TimeUnit.SECONDS);
      assertTrue(told, told.contains("RCPT TO:<ann@localhost>") && told.contains("RCPT TO:<administrator@localhost>"));
      assertTrue(told, told.contains("Login: ann@localhost"));
      // With (?s), .* also crosses line ends. If no password matches, the whole transcript is
      // returned, and the check below fails with it as its message.
      String password = told.replaceAll("(?s).*Password: (mapsi00[a-z]{3}[0-9]{2}).*", "$1");
      try (Connection db = WebApp.database();
          PreparedStatement st = db.prepareStatement("SELECT roleName FROM pnsProfilesRoles WHERE userLogin = ? ORDER BY roleName")) {
        st.setString(1, "ann@localhost");
        ResultSet roles = st.executeQuery();
        assertTrue(roles.next());
        // Roles are sorted by name, so the first one must be Author.
        assertEquals("Author", roles.getString(1));
      }
      // The same form posted again must be refused, because the login already exists.
      WebApp.Answer again = WebApp.follow(WebApp.post(SERVLET + "/process", "firstname", "Ann", "lastname", "Lee",
          "company", "Mapsinc", "mail", "ann@localhost"));
      assertTrue(again.body, again.body.contains("already exists"));
      assertTrue(password, password.matches("mapsi00[a-z]{3}[0-9]{2}"));
      WebApp.Answer login = WebApp.login("ann@localhost", password);
      assertTrue(login.toString(), login.status == 200 && !login.body.contains("Login failed"));
    }
  }
}
