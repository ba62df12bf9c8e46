package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class SendToFriendTest {
  private static final String MAIL = "servlet/tools.sendtofriend.server./Mail?subject=Cities&mailtext=Look+here&namefrom=Ann"
      + "&mailfrom=ann@localhost&mapInstanceKey=";

  @Test
  public void mailsTheMapToAFriendThroughTheProjectsMailHost() throws Exception {
    Project.map();
    try (SmtpListener smtp = new SmtpListener(0)) {
      System.setProperty("mail.smtp.port", smtp.port() + "");
      WebApp.Answer saved = WebApp.post("servlet/Edit/UpdateSendToFriend/" + StringUtil.encode(Project.KEY), "mailhost",
          "localhost", "www", "http://localhost/kms/", "webname", "Our maps", "mailreply", "maps@localhost", "customizer",
          "com.obbelio.map.tools.sendtofriend.SendToFriendMapToolCustomizer",
          "usecom.obbelio.map.tools.sendtofriend.client.SendToFriendMapToolInfo", "true");
      assertEquals(saved.toString(), 302, saved.status);
      String map = Project.open();
      WebApp.Answer form = WebApp.get("servlet/tools.sendtofriend.server./SendTofriend?mapInstanceKey=" + map);
      assertTrue(form.body, form.body.contains("name=\"mailto\""));

      // the form's fields as the user fills them
      WebApp.Answer sent = WebApp.submit(form, "servlet/tools.sendtofriend.server./Mail", "mailto", "friend@localhost;bob@localhost",
          "subject", "Cities", "namefrom", "Ann", "mailfrom", "ann@localhost", "mailtext", "Look here");
      assertEquals(sent.toString(), 302, sent.status);
      String to = sent.location;
      assertTrue(to, to.contains("/ui/base/sendtofriend/Success.jsp"));
      String told = smtp.told();
      // from the project's reply address, to each friend the ';' separates
      assertTrue(told, told.contains("MAIL FROM:<maps@localhost>\nRCPT TO:<friend@localhost>\nRCPT TO:<bob@localhost>\n"));
      assertTrue(told, told.contains("Subject: Cities\n"));
      assertTrue(told, told.contains("<p>Ann (ann@localhost) sends you this map:</p>"));
      assertTrue(told, told.contains("<p>Look here</p>"));
      assertTrue(told, told.contains("<a href=\"http://localhost/kms/\">Our maps</a>"));
      // the map itself, the picture the mail's text shows
      String image = told.substring(told.indexOf("Content-ID: 23abc@pc27\n\n") + 24);
      image = image.substring(0, image.indexOf("\n--")).replace("\n", "");
      BufferedImage picture = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)));
      assertEquals(600, picture.getWidth());
    }
  }

  @Test
  public void mailsTheNavigatorsMapFromItsState() throws Exception {
    Project.map();
    // the navigator's mail goes to the standard SMTP port of the mail host
    try (SmtpListener smtp = new SmtpListener(25)) {
      WebApp.Answer saved = WebApp.post("servlet/Edit/UpdateSendToFriend/" + StringUtil.encode(Project.KEY), "mailhost",
          "localhost", "www", "http://localhost/kms/", "webname", "Our maps", "mailreply", "maps@localhost", "customizer",
          "com.obbelio.map.tools.sendtofriend.SendToFriendMapToolCustomizer");
      assertEquals(saved.toString(), 302, saved.status);
      Project.state("mail1", Project.open());
      WebApp.Answer sent = WebApp.post("map.navigator.wsnav.emailMap.sendEmailMap.do", "token", "mail1", "receiverEmailMap",
          "friend@localhost", "nameEmailMap", "Ann", "senderEmailMap", "ann@localhost", "messageEmailMap", "Look <here>\nand there",
          "transparency", "0");
      assertEquals(sent.toString(), 200, sent.status);
      String told = smtp.told();
      assertTrue(told, told.contains("RCPT TO:<friend@localhost>"));
      assertTrue(told, told.contains("Subject: Ann (ann@localhost) sends you a map"));
      // the text escaped, its lines kept
      assertTrue(told, told.contains("Look &lt;here&gt;<br>and there"));
    }
  }

  @Test
  public void saysSoWhenTheMailCannotGo() throws Exception {
    String to = Project.location(MAIL + Project.map() + "&mailto=");
    assertTrue(to, to.contains("/ui/base/sendtofriend/Error.jsp"));
  }
}
