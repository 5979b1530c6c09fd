/*
 * Keeps a TCP or TLS connection to the server, reads messages from it on its own thread and passes
 * them to TopConnection.handleMessage, and writes outgoing messages to it. start sets running and
 * launches run. That loop reconnects while the socket is missing or closed, reloading settings and
 * backing off between attempts. It then reads one blank-line-terminated message per pass. Any read
 * failure closes the socket, so the next pass reconnects. socketLock guards the socket, and a
 * failed send also closes it to trigger that reconnect. Connect, disconnect and error conditions
 * reach the connection as synthetic Event messages.
 */
package se.valtatix.topclient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class SocketTopAdaptor implements TopAdaptor {

  /**
   * A failure is logged with a stack trace when the prior error count is 0, and without one when
   * the count is a multiple of 100. Counts 0, 100 and 200 are logged; counts 1 to 99 are silent.
   */
  private static final int ERROR_LOG_FREQUENCY = 100;

  private Socket socket = null;
  /**
   * Guards every replacement of socket, and is the monitor the back-off wait sleeps on.
   * Object.wait releases it meanwhile, so stop and close can get in.
   */
  private final Object socketLock = new Object();
  private boolean running = false;
  private Thread thread;
  private DataOutputStream os = null;
  private BufferedReader br = null;
  private Logger log;
  /**
   * Set after a successful reconnect in run and cleared when reading fails. basesend tears the
   * socket down on a send error only while it is true.
   */
  private boolean thinkwereok = false;
  private boolean use_ssl = true;
  private TopConnection tc;
  private final AtomicInteger mConnectErrorCount = new AtomicInteger(0);
  private final AtomicInteger mTransmitErrorCount = new AtomicInteger(0);

  public SocketTopAdaptor(final TopConnection tc, final Logger logger, boolean use_ssl) {
    // The thread is created here but only started by start.
    thread = new Thread(this);
    thread.setName("SocketTopAdaptor");
    log = logger;
    this.tc = tc;
    this.use_ssl = use_ssl;
  }

  /**
   * Closing the socket makes a blocked readLine in run throw. If running is still true, the loop
   * then reconnects.
   */
  public void close() {
    synchronized (socketLock) {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException ioe) {
          log.error("When closing socket on auth-error: " + ioe, ioe);
        }
        socket = null;
      }
    }
  }

  public void run() {

    Message msg = null;
    String line = null;
    String message = null;

    while (running) {

      // Indexes the back-off calculator: the first failed attempt waits calc(0), the next calc(1),
      // and so on. It resets to 0 on success and on each outer pass.
      int reconnectAttempt = 0;
      synchronized (socketLock) {
        while (running
                && (socket == null || !socket.isConnected() || socket.isClosed())) {

          log.debug("Reconnect attempt: " + reconnectAttempt);

          // Settings are reloaded before every attempt so that host or port changes take effect.
          // If reloading fails, it is only logged and the current settings are used.
          if (!tc.reloadServerSettings()) {
            log.debug("Failed to reload connection settings");
          }

          final TopConnection.TopConnectionSettings settings = tc.getServerSettings();
          if (this.connect(settings.getHost(), settings.getPort())) {
            thinkwereok = true;
            reconnectAttempt = 0;
          } else {

            try {

              final long wait = tc.getBackOffCalculator().calc(reconnectAttempt);
              reconnectAttempt++;

              log.debug("Reconnecting in " + wait + " ms...");
              // An interrupt only cuts this wait short; the loop goes on trying while running is
              // true.
              TimeUnit.MILLISECONDS.timedWait(socketLock, wait);
            } catch (InterruptedException ie) {
              log.error("We got interrupted while waiting to reconnect: " + ie, ie);
            }
          }
        }

        // Cleared under the lock so each read pass starts a new message.
        message = "";
      }

      try {

        // Collects lines until a blank line, end of stream or stop. Each line is prefixed with
        // CRLF, so the lines "Event: X", "A: 1" and "" give "\r\nEvent: X\r\nA: 1". A read timeout
        // after SOCKET_READ_TIMEOUT throws and is handled below.
        while ((line = br.readLine()) != null) {
          if (!running || line.trim().equals(""))
            break;
          message += "\r\n" + line;
        }

        msg = new Message(message);

        // An empty result, from an immediate blank line or end of stream, is turned into an
        // exception. The catch then closes the socket and forces a reconnect.
        if (!message.equals(""))
          tc.handleMessage(msg);
        else
          throw new Exception("Empty message from TOP");

      } catch (Exception e) {

        log.error("Exception in reading-loop: " + e);
        thinkwereok = false;

        if (running)
          log.error("Got this when still running: " + e, e);

        // While still running, the connection is marked down and a synthetic TopDisconnect event
        // is delivered before the socket is nulled for the reconnect loop. After stop, it only
        // logs.
        synchronized (socketLock) {
          try {
            if (socket != null)
              socket.close();
            if (running) {
              log.error("Closing socket we can't read on");
              tc.setConnectionStatus(false);
              // Send disconnect event
              tc.handleMessage(new Message("Event: TopDisconnect"));
            } else {
              log.info("Finishing...");
            }
          } catch (Exception ex) {
            log.debug("When tearing down socket: " + ex, ex);
          }

          log.debug("Setting socket to null!");
          socket = null;
        }
      }
    }
    running = false;
  }

  public boolean isRunning() {
    return running;
  }

  public void send(final Message message) {
    transmit(message.toString());
  }

  /**
   * Appends the blank line that ends a message. A successful write resets the transmit error
   * counter, and failures are logged with the same throttling as ERROR_LOG_FREQUENCY.
   */
  private void transmit(String content) {

    try {
      basesend(content + "\r\n\r\n");
      mTransmitErrorCount.set(0);
    } catch (IOException ioe) {

      final int error = mTransmitErrorCount.getAndIncrement();
      if (error == 0) {
        log.error("Couldn't transmit to Top (transmit error count: "
                + mTransmitErrorCount.get() + "): " + content, ioe);
      } else if (error % ERROR_LOG_FREQUENCY == 0) {
        log.error("Couldn't transmit to Top (transmit error count: "
                + mTransmitErrorCount.get() + "): " + content);
      }

    }

  }

  /**
   * Synchronized so writes from several threads do not interleave on the stream. Whitespace-only
   * content is skipped because trim removes the appended CRLFs. A NullPointerException, such as
   * when no stream exists yet, is only logged and does not reach transmit.
   */
  private synchronized void basesend(String content) throws IOException {
    try {
      if (content.trim().length() > 0)
        os.write(content.getBytes("iso-8859-1"));
    } catch (NullPointerException npe) {
      log.error("When trying to send: " + npe, npe);
    } catch (SocketException ioe) {
      // Closing here also makes the read loop's readLine fail, so only that loop reconnects. The
      // exception is rethrown so transmit can count it.
      synchronized (socketLock) {

        if (socket != null && thinkwereok) {
          log.error("Closing socket we can't send to: " + ioe);

          try {
            socket.close(); // This gives catch IOException in run()-loop, and
            // will reconnect from the loop
          } catch (IOException e) {
            log.error("Failed to close socket", e);
          }

          socket = null;

          if (br != null) {
            try {
              br.close();
            } catch (IOException e) {
              log.error("Failed to close buffered reader", e);
            }
          }
          if (os != null) {
            try {
              os.close();
            } catch (IOException e) {
              log.error("Failed to close output stream", e);
            }
          }

        }
      }

      throw ioe;
    }

  }

  /**
   * running must be true before the thread starts, or run would exit at once.
   */
  public void start() {
    running = true;
    thread.start();
  }

  /**
   * Clearing running first means the read failure caused by closing the socket is logged as
   * finishing, not reported as a disconnect.
   */
  public void stop() {
    running = false;
    try {
      synchronized (socketLock) {
        if (socket != null)
          socket.close();
        socket = null;
      }
    } catch (IOException ioe) {
      log.error("When stopping: " + ioe, ioe);
    }
    thread = null;
  }

  /**
   * This is for connecting to TOP
   */
  public boolean connect(String host, int port) {

    log.debug("Connecting to " + host + ":" + port);
    boolean result = false;

    try {

      if (use_ssl) {

        // Restricted to TLSv1.2, and the HTTPS endpoint identification check matches the server's
        // host name against its certificate. The handshake must finish within
        // SSL_HANDSHAKE_TIMEOUT.
        SSLContext sc = SSLContext.getInstance("SSL");
        synchronized (socketLock) {
          // Default trust managers: the server certificate is verified
          sc.init(null, null, new SecureRandom());
          socket = sc.getSocketFactory().createSocket(host, port);
          ((SSLSocket)socket).setEnabledProtocols(new String[] { "TLSv1.2" });
          SSLParameters sslParams = ((SSLSocket)socket).getSSLParameters();
          sslParams.setEndpointIdentificationAlgorithm("HTTPS");
          ((SSLSocket)socket).setSSLParameters(sslParams);
          // very important! SSL must timeout
          socket.setSoTimeout(SSL_HANDSHAKE_TIMEOUT);
          log.debug("Starting SSL/TLS handshake");
          ((SSLSocket)socket).startHandshake();
          log.debug("Handshake complete");
          // After the handshake, reads time out after two minutes without data, which run treats
          // as a failure and answers by reconnecting.
          socket.setSoTimeout(SOCKET_READ_TIMEOUT);
          result = true;
        }

      } else {
        synchronized (socketLock) {
          socket = new Socket(host, port);
          result = true;
        }
      }

      // The streams use ISO-8859-1, the same charset basesend encodes with. On success the
      // connection is marked up, a synthetic TopConnectionReconnect event is delivered and the
      // connect error counter is reset, with the number of prior failures logged.
      if (result) {
        synchronized (socketLock) {
          socket.setKeepAlive(true);
          socket.setTcpNoDelay(true);
          os = new DataOutputStream(socket.getOutputStream());
          br = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                  Charset.forName("iso-8859-1")));
        }
        tc.setConnectionStatus(true);
        tc.handleMessage(new Message("Event: TopConnectionReconnect"));

        final int errors = mConnectErrorCount.getAndSet(0);
        if (errors != 0) {
          log.info("Succesfully connected after " + errors + " errors");
        }
      }

    } catch (UnknownHostException unknownhost) {
      final int error = mConnectErrorCount.getAndIncrement();
      if (error == 0) {
        log.error("Unknown host when trying to connect to Top: " + unknownhost,
                unknownhost);
      } else if (error % ERROR_LOG_FREQUENCY == 0) {
        log.error("Unknown host when trying to connect to Top (" + error + "): "
                + unknownhost);
      }

      // Each kind of failure becomes a TopConnectionError event. Its Reason is hosterror, denied,
      // refused or unknown.
      tc.handleMessage(new Message("Event: TopConnectionError\r\nReason: hosterror\r\nMessage: " + unknownhost.getMessage()));

    } catch (SecurityException se) {
      final int error = mConnectErrorCount.getAndIncrement();
      if (error == 0) {
        log.error("Connection refused: " + se.getMessage(), se);
      } else if (error % ERROR_LOG_FREQUENCY == 0) {
        log.error("Connection refused  (" + error + "): " + se.getMessage());
      }

      tc.handleMessage(new Message("Event: TopConnectionError\r\nReason: denied\r\nMessage: " + se.getMessage()));

    } catch (ConnectException ce) {
      final int error = mConnectErrorCount.getAndIncrement();
      if (error == 0) {
        log.error("Connection refused: " + ce.getMessage(), ce);
      } else if (error % ERROR_LOG_FREQUENCY == 0) {
        log.error("Connection refused (" + error + "): " + ce.getMessage());
      }

      tc.handleMessage(new Message("Event: TopConnectionError\r\nReason: refused\r\nMessage: " + ce.getMessage()));

    } catch (Exception e) {

      final int error = mConnectErrorCount.getAndIncrement();
      if (error == 0) {
        log.error("When trying to reconnect (" + error + "): " + e, e);
      } else if (error % ERROR_LOG_FREQUENCY == 0) {
        log.error("When trying to reconnect (" + error + "): " + e);
      }

      tc.handleMessage(new Message("Event: TopConnectionError\r\nReason: unknown\r\nMessage: " + e.getMessage()));

    } finally {
      // On any failure the connection is marked down and the streams and socket are closed, so
      // run's loop sees no usable socket and retries.
      if (!result) {
        tc.setConnectionStatus(false);
        if (os != null) {
          try {
            os.close();
          } catch (IOException ex) {
            log.error("When closing output stream", ex);
          }
        }
        if (br != null) {
          try {
            br.close();
          } catch (IOException ex) {
            log.error("When closing reader", ex);
          }
        }
        synchronized (socketLock) {
          if (socket != null) {
            try {
              socket.close();
              socket = null;
            } catch (IOException ex) {
              log.error("When closing socket", ex);
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Public and not final, so it can be changed before connect is called.
   */
  public static int SSL_HANDSHAKE_TIMEOUT = (int)TimeUnit.SECONDS.toMillis(10);
  public static final int SOCKET_READ_TIMEOUT = (int)TimeUnit.MINUTES.toMillis(2);

}
