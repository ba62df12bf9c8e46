/*
 * Accepts a single SMTP connection on the loopback address and records, in dialogue, every line
 * the client sends. It answers 354 to DATA, stays silent until a lone "." ends the message,
 * answers 221 to QUIT and then stops, and answers 250 to everything else. told() waits up to 20
 * seconds for the serving thread before it reads the record.
 */
package com.obbelio.test.edit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A tiny SMTP server on a port of localhost that takes one message and keeps what it was told. */
public final class SmtpListener implements AutoCloseable {
  private final ServerSocket server;
  private final Thread thread;
  /**
   * Written by the serving thread and read by told(), so both lock it.
   */
  final StringBuilder dialogue = new StringBuilder();

  public SmtpListener(int port) throws Exception {
    // A backlog of 1 on the loopback address only, since one client is expected.
    server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
    thread = new Thread(this::serve);
    // A daemon thread means that a listener whose client never connects cannot keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }

  public int port() {
    return server.getLocalPort();
  }

  private void serve() {
    try (Socket socket = server.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
      // A silent client makes readLine throw after 20 seconds. The exception ends up in dialogue
      // instead of the thread hanging.
      socket.setSoTimeout(20000);
      out.print("220 localhost\r\n");
      out.flush();
      boolean data = false;
      for (String line; (line = in.readLine()) != null;) {
        synchronized (dialogue) {
          dialogue.append(line).append('\n');
        }
        String reply = null;
        if (data) {
          if (line.equals(".")) {
            data = false;
            reply = "250 queued";
          }
        } else if (line.toUpperCase().startsWith("DATA")) {
          data = true;
          reply = "354 go on";
        } else if (line.toUpperCase().startsWith("QUIT")) {
          out.print("221 bye\r\n");
          out.flush();
          return;
        } else {
          reply = "250 ok";
        }
        if (reply != null) {
          out.print(reply + "\r\n");
          out.flush();
        }
      }
    } catch (Exception e) {
      // Any failure, such as a timeout or a closed socket, is added to the record so a failed
      // assertion shows it.
      synchronized (dialogue) {
        dialogue.append(e);
      }
    }
  }

  public String told() throws Exception {
    thread.join(20000);
    synchronized (dialogue) {
      return dialogue.toString();
    }
  }

  public void close() throws Exception {
    // Closing the server socket makes a pending accept() throw, which ends the thread if no client
    // ever came.
    server.close();
  }
}
