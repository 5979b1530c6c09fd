/*
 * Stand-in for the TOP server, the PBX's telephony server, which can't be had here. It is not the real
 * server: it speaks the protocol as the client library reads and writes it (messages of "Header: value"
 * lines with CRLF, ended by an empty line, in ISO-8859-1), logs clients in, sends them a fixed directory
 * as the sync, answers pings, and records every other message it receives (actions, and the client's
 * responses to the server's own actions). What it sends besides is handed to it: on stdin from the command
 * line, or through send(...) in-process.
 */
package topserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TopServer {

    private static final Charset CHARSET = StandardCharsets.ISO_8859_1;

    private final int port;
    private final String username;
    private final String password;
    private final List<String> directory;
    private final String keystore;
    private final String storepass;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Map<String, String>> actions = new LinkedBlockingQueue<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String answer = "OK";
    private volatile ServerSocket serverSocket;

    public TopServer(int port, String username, String password, String directory) {
        this(port, username, password, directory, null, null);
    }

    /** With a PKCS12 keystore the server speaks TLS, else plain TCP. */
    public TopServer(int port, String username, String password, String directory, String keystore, String storepass) {
        this.port = port;
        this.username = username;
        this.password = password;
        this.directory = blocks(directory);
        this.keystore = keystore;
        this.storepass = storepass;
    }

    public void start() throws Exception {
        if (keystore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, storepass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storepass.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } else {
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Session session = new Session(serverSocket.accept());
                    sessions.add(session);
                    new Thread(session, "top-session").start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "top-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Sends a message (header lines) to every logged-in client. */
    public void send(String message) {
        for (Session session : sessions) {
            if (session.loggedIn) {
                session.write(message);
            }
        }
    }

    /** The headers of the next message recorded, or null when none comes within the timeout. */
    public Map<String, String> nextAction(long timeoutMillis) throws InterruptedException {
        return actions.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** The Response to actions that carry an ActionID: "OK" (the default), "Error", or null for none. */
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Session session : sessions) {
            session.close();
        }
    }

    /** Splits text into messages at empty lines; lines starting with '#' are comments. */
    static List<String> blocks(String text) {
        List<String> result = new ArrayList<>();
        StringBuilder block = new StringBuilder();
        for (String line : (text + "\n").split("\r?\n")) {
            if (line.trim().isEmpty()) {
                if (block.length() > 0) {
                    result.add(block.toString());
                    block.setLength(0);
                }
            } else if (!line.startsWith("#")) {
                block.append(block.length() > 0 ? "\r\n" : "").append(line.trim());
            }
        }
        if (block.length() > 0) {
            result.add(block.toString());
        }
        return result;
    }

    private class Session implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        private final String nonce = newNonce();
        private volatile boolean loggedIn;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET))) {
                write("Event: Welcome\r\nNonce: " + nonce);
                Map<String, String> msg = new LinkedHashMap<>();
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        int colon = line.indexOf(':');
                        if (colon > 0) {
                            msg.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                        }
                    } else if (!msg.isEmpty()) {
                        handle(msg);
                        msg = new LinkedHashMap<>();
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
            }
        }

        private void handle(Map<String, String> msg) {
            String action = String.valueOf(msg.get("Action"));
            if (action.equals("Login")) {
                if (username.equals(msg.get("Username")) && md5(password + nonce).equals(msg.get("Password"))) {
                    write("Response: OK\r\nMessage: Logged in");
                    loggedIn = true;
                    sync();
                } else {
                    write("Response: Error\r\nMessage: Authentication failed");
                }
            } else if (action.equals("Resync")) {
                sync();
            } else if (action.equals("Ping")) {
                write("Response: Pong\r\nActionID: " + msg.get("ActionID"));
            } else {
                List<String> pairs = new ArrayList<>();
                msg.forEach((k, v) -> pairs.add(k + ": " + v));
                System.out.println(String.join(" | ", pairs));
                actions.add(msg);
                String response = answer;
                if (msg.containsKey("Action") && msg.containsKey("ActionID") && response != null) {
                    write("Response: " + response + "\r\nActionID: " + msg.get("ActionID"));
                }
            }
        }

        private void sync() {
            write("Event: SyncStart");
            for (String message : directory) {
                write(message);
            }
            write("Event: SyncStop");
        }

        synchronized void write(String message) {
            try {
                out.write((String.join("\r\n", blocks(message)) + "\r\n\r\n").getBytes(CHARSET));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private String newNonce() {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(CHARSET)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** TopServer port username password directory-file [keystore.p12 storepass] */
    public static void main(String[] args) throws Exception {
        if (args.length != 4 && args.length != 6) {
            System.err.println("usage: TopServer <port> <username> <password> <directory-file> [<keystore.p12> <storepass>]");
            System.exit(2);
        }
        String directory = new String(Files.readAllBytes(Paths.get(args[3])), CHARSET);
        TopServer server = new TopServer(Integer.parseInt(args[0]), args[1], args[2], directory,
                args.length == 6 ? args[4] : null, args.length == 6 ? args[5] : null);
        server.start();
        System.out.println("TOP server stand-in listening on port " + server.getPort()
                + (args.length == 6 ? " (TLS)" : " (plain TCP)"));
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, CHARSET));
        StringBuilder block = new StringBuilder();
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.trim().isEmpty()) {
                if (block.length() > 0) {
                    server.send(block.toString());
                    block.setLength(0);
                }
            } else {
                block.append(line).append("\n");
            }
        }
        if (block.length() > 0) {
            server.send(block.toString());
        }
        Thread.currentThread().join();
    }
}
