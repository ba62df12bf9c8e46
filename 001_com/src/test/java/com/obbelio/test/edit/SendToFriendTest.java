/*
 * Checks the send-to-friend tool. One test configures the project's mail host and sends the
 * navigator's map by mail. It sends the mail to an SmtpListener and checks the recorded SMTP
 * dialogue for the recipient, the subject and the escaped message text. The other test sends an
 * empty mailto, which must redirect to the tool's error page.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class SendToFriendTest {
  /**
   * Callers append a map instance key. The second test then adds an empty mailto.
   */
  private static final String MAIL = "servlet/tools.sendtofriend.server./Mail?subject=Cities&mailtext=Look+here&namefrom=Ann"
      + "&mailfrom=ann@localhost&mapInstanceKey=";

  @Test
  public void mailsTheNavigatorsMapFromItsState() throws Exception {
    Project.map();
    // the navigator's mail goes to the SMTP port of the mail host, here a free one that JavaMail's socket factory settings name
    try (SmtpListener smtp = new SmtpListener(0)) {
      // These are JVM-wide system properties, so the finally block clears them to keep other tests
      // from sending mail to a closed port.
      System.setProperty("mail.smtp.socketFactory.class", "javax.net.SocketFactory");
      System.setProperty("mail.smtp.socketFactory.port", smtp.port() + "");
      WebApp.Answer saved = WebApp.post("servlet/Edit/UpdateSendToFriend/" + StringUtil.encode(Project.KEY), "mailhost",
          "localhost", "www", "http://localhost/kms/", "webname", "Our maps", "mailreply", "maps@localhost", "customizer",
          "com.obbelio.map.tools.sendtofriend.SendToFriendMapToolCustomizer");
      assertEquals(saved.toString(), 302, saved.status);
      Project.state("mail1", Project.open());
      WebApp.Answer sent = WebApp.post("map.navigator.wsnav.emailMap.sendEmailMap.do", "token", "mail1", "receiverEmailMap",
          "friend@localhost", "nameEmailMap", "Ann", "senderEmailMap", "ann@localhost", "messageEmailMap", "Look <here>\nand there",
          "transparency", "0");
      assertEquals(sent.toString(), 200, sent.status);
      // told() waits for the listener's thread to finish the conversation, so the whole message is
      // there before the checks run.
      String told = smtp.told();
      assertTrue(told, told.contains("RCPT TO:<friend@localhost>"));
      assertTrue(told, told.contains("Subject: Ann (ann@localhost) sends you a map"));
      // the text escaped, its lines kept
      assertTrue(told, told.contains("Look &lt;here&gt;<br>and there"));
    } finally {
      System.clearProperty("mail.smtp.socketFactory.class");
      System.clearProperty("mail.smtp.socketFactory.port");
    }
  }

  @Test
  public void saysSoWhenTheMailCannotGo() throws Exception {
    // Project.map() returns the shared map's instance key. location() refuses to follow the
    // redirect, so the Location header itself can be checked.
    String to = Project.location(MAIL + Project.map() + "&mailto=");
    assertTrue(to, to.contains("/ui/base/sendtofriend/Error.jsp"));
  }
}
