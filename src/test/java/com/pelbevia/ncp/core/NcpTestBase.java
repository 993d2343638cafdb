/*
 * Starts every fixture in the static initializer, before Spring builds the context. This lets
 * resourceUrl point ncp.resource.url at the HTTP server's real port, and lets the device scripts
 * carry the real SSH and telnet ports. Besides the two answering devices, there is a server that
 * opens with telnet negotiation, one that reads a byte and never replies, and a port whose socket
 * was closed again. Device scripts are JSON text built by route and device. Subclasses use post
 * for the REST API, counter for per-device ZooKeeper data, and pooledInUse to check that Netty
 * buffers are released.
 */
package com.pelbevia.ncp.core;

import com.pelbevia.ncp.core.config.ZkInstanceBasePath;
import com.pelbevia.ncp.core.utils.ZkUtil;
import com.pelbevia.ncp.service.entity.ncpapi.base.ConnRspBody;
import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.PooledByteBufAllocator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The whole program with embedded Kafka and ZooKeeper; devices are an SSH server and a telnet
 * server in this JVM, both answering lines through {@link #answer}; the resource service is an
 * HTTP server answering from {@link #DEVICES} and {@link #USERS}.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
        "zookeeper.address=${spring.embedded.zookeeper.connect}"})
@EmbeddedKafka(partitions = 2, topics = {"topic-ncp-server", "topic-ncp-client", "topic-ncp-web"})
public abstract class NcpTestBase {
    // Map.of alone is immutable, so copying it into a ConcurrentHashMap lets entries change at
    // runtime while HTTP server threads read them.
    static final Map<String, String> USERS = new ConcurrentHashMap<>(Map.of("demo_user", "{\"password\":\"<PASSWORD>\"}"));
    // Device name to device script JSON, filled by device and read by the resource handler for
    // queries containing dev=.
    static final Map<String, String> DEVICES = new ConcurrentHashMap<>();
    static final int SSH_PORT;
    static final int TELNET_PORT;
    static final int NEGOTIATING_PORT;
    /**
     * The telnet commands that clients sent to the device on NEGOTIATING_PORT.
     */
    static final ByteArrayOutputStream NEGOTIATED = new ByteArrayOutputStream();
    static final int SILENT_PORT;
    static final int CLOSED_PORT;
    static final HttpServer RESOURCE;

    static {
        try {
            SshServer sshd = SshServer.setUpDefaultServer();
            sshd.setHost("127.0.0.1");
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
            // Accepts any user whose password is the user name plus "pw", matching the passwords
            // that route writes into device scripts.
            sshd.setPasswordAuthenticator((user, password, s) -> password.equals(user + "pw"));
            // Each shell request gets a fresh Shell, so its fields belong to one session.
            sshd.setShellFactory(channel -> new Shell());
            sshd.start();
            SSH_PORT = sshd.getPort();
            // The plain telnet device sends no negotiation at all, only text prompts.
            TELNET_PORT = serve(socket -> telnetDevice(socket.getInputStream(), socket.getOutputStream()));
            NEGOTIATING_PORT = serve(socket -> {
                // WILL ECHO, DO TERMTYPE, DO NAWS, SB TERMTYPE SEND SE
                socket.getOutputStream().write(new byte[] {-1, -5, 1, -1, -3, 24, -1, -3, 31, -1, -6, 24, 1, -1, -16});
                // Its input passes through NegotiationReader, which strips the client's telnet
                // replies before the line reader sees them and keeps them in NEGOTIATED.
                telnetDevice(new NegotiationReader(socket.getInputStream()), socket.getOutputStream());
            });
            // Reads one byte and returns, so serve closes the socket when a byte arrives or the
            // peer closes; until then it never writes.
            SILENT_PORT = serve(socket -> socket.getInputStream().read());
            // Binds an ephemeral port and closes it at once, so the number is known and nothing
            // listens there afterwards unless the system reuses it.
            try (ServerSocket closed = new ServerSocket(0)) {
                CLOSED_PORT = closed.getLocalPort();
            }
            // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
            RESOURCE = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            RESOURCE.createContext("/resource/", ex -> {
                String q = ex.getRequestURI().getQuery();
                // The lookup key is whatever follows the last '='. For
                // username=demo_user&dev=test01 it is test01, and for username=demo_user it is
                // demo_user, so the device lookup relies on dev being the last parameter.
                String name = q.substring(q.lastIndexOf('=') + 1);
                // An unknown name answers with the text null and status 200, so the caller sees a
                // JSON null rather than an HTTP error.
                byte[] body = (q.contains("dev=") ? DEVICES : USERS).getOrDefault(name, "null").getBytes(StandardCharsets.UTF_8);
                // The length is the byte count of the UTF-8 body, which is what
                // sendResponseHeaders expects.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            RESOURCE.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // SSH route for user dev, allowing 5 connections. The first step sends nothing and expects
        // an empty pattern. After JSON and Java unescaping, the second step's pattern is \$ $,
        // which waits for the prompt "$ " at a line end.
        String ssh = route("ssh", SSH_PORT, "dev", 5, "[{\"send\":\"\",\"expect\":\"\"},{\"send\":\"\",\"expect\":\"\\\\$ $\"}]");
        // The telnet route answers the server's prompts in turn: it waits for "login: ", sends
        // dev, waits for "Password: ", sends devpw, then waits for the "$ " prompt.
        String telnet = route("telnet", TELNET_PORT, "dev", 5, "[{\"send\":\"\",\"expect\":\"login: $\"},"
                + "{\"send\":\"dev\",\"expect\":\"Password: $\"},{\"send\":\"devpw\",\"expect\":\"\\\\$ $\"}]");
        // Each route JSON serves two device names, so each pair reaches the same fake server with
        // the same account.
        device("test01", ssh);
        device("sshcount", ssh);
        device("telnet01", telnet);
        device("telnetdrop", telnet);
    }

    @DynamicPropertySource
    static void resourceUrl(DynamicPropertyRegistry registry) {
        // Called when the context is built, after the static initializer has started RESOURCE, so
        // the real port is known.
        registry.add("ncp.resource.url", () -> "http://127.0.0.1:" + RESOURCE.getAddress().getPort());
    }

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected ZkUtil zkUtil;
    @Autowired
    protected ZkInstanceBasePath basePath;

    /**
     * One route of a device script; the device account's password is its user name plus "pw".
     */
    static String route(String protocol, int port, String user, int maxConnectNum, String loginScripts) {
        // Example: route("ssh", 2222, "dev", 5, s) names the route ssh2222dev and logs in as dev
        // with password devpw. It sets login and logout timeouts of 2 and a connection timeout of
        // 60, which DevHandler uses as seconds. Every route logs out by sending exit.
        return "{\"maxConnectNum\":" + maxConnectNum + ",\"routingPojo\":{\"routingName\":\"" + protocol + port + user
                + "\",\"loginTimeout\":2,\"connTimeout\":60,\"logoutTimeout\":2,\"encode\":\"UTF-8\"},"
                + "\"connPojo\":{\"protocol\":\"" + protocol + "\",\"ip\":\"127.0.0.1\",\"port\":" + port
                + ",\"username\":\"" + user + "\",\"password\":\"" + user + "pw\"},\"loginScripts\":" + loginScripts
                + ",\"logoutScripts\":[{\"send\":\"exit\",\"expect\":\"\"}]}";
    }

    static void device(String name, String... routes) {
        // Replaces any earlier script of the same name; the routes are joined in the order given,
        // so index 0 is the first route argument.
        DEVICES.put(name, "{\"devInfo\":{\"devName\":\"" + name + "\"},\"connInfoPojoList\":[" + String.join(",", routes) + "]}");
    }

    /**
     * The device's answer to one command line, prompt included; null ends the connection.
     */
    static String answer(String user, String line) {
        // Returning null makes both fake devices stop reading, so the connection closes.
        if (line.equals("exit") || line.equals("drop")) {
            return null;
        }
        // sleep answers with nothing, not even a prompt, so a command waiting for "$ " can only
        // end by its timeout.
        if (line.equals("sleep")) {
            return "";
        }
        // For example, "echo hi" gives "hi", "whoami" gives the login user, and "ls" gives
        // "unknown: ls"; each is followed by CRLF and the prompt "$ ".
        String out = line.startsWith("echo ") ? line.substring(5) : line.equals("whoami") ? user : "unknown: " + line;
        return out + "\r\n$ ";
    }

    /**
     * Pooled buffer memory still held, waiting a little for the last reads of closing sessions.
     */
    static long pooledInUse(long before) throws InterruptedException {
        // Polls up to 30 times at 100 ms, about three seconds, until the total falls to before or
        // lower. The final value is returned either way, so the caller makes the comparison.
        for (int i = 0; i < 30 && pooled() > before; i++) {
            Thread.sleep(100);
        }
        return pooled();
    }

    static long pooled() {
        // Bytes currently pinned by buffers of the default pooled allocator, direct plus heap.
        return PooledByteBufAllocator.DEFAULT.pinnedDirectMemory() + PooledByteBufAllocator.DEFAULT.pinnedHeapMemory();
    }

    String counter(String dev) {
        // Reads the device's node directly under the instance base path as text; a missing node is
        // rethrown by ZkUtil as IllegalStateException.
        return zkUtil.getData("/" + basePath.getBasePath() + "/" + dev, null);
    }

    ConnRspBody post(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Posts the JSON to /core/api/ plus the path on the random-port server and maps the reply
        // onto ConnRspBody.
        return rest.postForObject("/core/api/" + path, new HttpEntity<>(json, headers), ConnRspBody.class);
    }

    static String conn(String dev, String password, String cmds) {
        // Always connects as demo_user with a timeout of 20. dev, password and the commands array
        // are spliced in without escaping, so they must not contain quotes.
        return "{\"dev\":\"" + dev + "\",\"username\":\"demo_user\",\"password\":\"" + password
                + "\",\"timeout\":20,\"cmdPojos\":" + cmds + "}";
    }

    static String cmd(String cmd, int timeout, String end) {
        // The end pattern goes into a JSON string as given, so any backslash or quote in it must
        // already be JSON-escaped.
        return "{\"cmd\":\"" + cmd + "\",\"timeout\":" + timeout + ",\"endFlagPojo\":{\"end\":\"" + end + "\"}}";
    }

    // One connection's conversation; serve closes the socket when talk returns or throws.
    interface Device {
        void talk(Socket socket) throws IOException;
    }

    private static int serve(Device device) throws IOException {
        // Loopback only, with port 0 and a backlog of 50; the system picks a free port, which is
        // returned below.
        ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        // The accept loop runs on a daemon thread, so it never keeps the JVM alive. Each
        // connection gets its own thread, and an accept failure ends the loop.
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        // try-with-resources closes the socket after talk, which the client sees
                        // as the device hanging up.
                        try (socket) {
                            device.talk(socket);
                        } catch (IOException ignored) {
                            // the client went away
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private static void telnetDevice(InputStream socketIn, OutputStream out) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socketIn, StandardCharsets.UTF_8));
        String user;
        // Like a real login, it prompts again after a wrong password. A null password from a
        // departed client breaks out as well, and the command loop then reads null and ends.
        while (true) {
            write(out, "login: ");
            user = in.readLine();
            write(out, "Password: ");
            String password = in.readLine();
            // Both sides are trimmed, so whitespace or control characters around the lines do not
            // matter; the rule is the user name plus "pw".
            if (password == null || password.trim().equals(user.trim() + "pw")) {
                break;
            }
            write(out, "Login incorrect\r\n");
        }
        write(out, "$ ");
        String line;
        while ((line = in.readLine()) != null) {
            // The line is echoed first, as a terminal with remote echo would do, and the answer
            // follows.
            write(out, line.trim() + "\r\n");
            // The user is trimmed as well, so whoami answers with the bare name.
            String answer = answer(user.trim(), line.trim());
            if (answer == null) {
                return;
            }
            write(out, answer);
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Takes the telnet commands (IAC ...) out of what the device reads and keeps them in NEGOTIATED.
     */
    static class NegotiationReader extends FilterInputStream {
        NegotiationReader(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            // 0xFF is the telnet IAC byte; each IAC starts a command that is taken out of the
            // stream here.
            int b = in.read();
            while (b == 0xFF) {
                int command = in.read();
                int last = in.read();
                synchronized (NEGOTIATED) {
                    // Each sequence is copied into NEGOTIATED under its lock, so a test can read
                    // the buffer while the device thread writes to it.
                    NEGOTIATED.write(new byte[] {-1, (byte) command, (byte) last}, 0, 3);
                    // a sub-negotiation runs on to IAC SE
                    for (int prev = last; command == 0xFA && last != -1 && !(prev == 0xFF && last == 0xF0); ) {
                        // prev holds the byte before last, so the pair 0xFF then 0xF0 can be seen;
                        // end of stream also stops the loop.
                        prev = last;
                        last = in.read();
                        NEGOTIATED.write(last);
                    }
                }
                // Several commands in a row are all consumed before a data byte is returned.
                b = in.read();
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            // At most one byte is returned per call, so every byte passes through read() and its
            // IAC filter; the BufferedReader above still works, one byte at a time.
            int b = read();
            if (b == -1) {
                return -1;
            }
            buffer[off] = (byte) b;
            return 1;
        }
    }

    /**
     * The SSH device's shell: echoes each line as a terminal does, then answers it.
     */
    static class Shell implements Command, Runnable {
        private InputStream in;
        private OutputStream out;
        private org.apache.sshd.server.ExitCallback exit;
        /**
         * Taken from the SSH session's login name in start.
         */
        private String user;

        public void setInputStream(InputStream in) {
            this.in = in;
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(org.apache.sshd.server.ExitCallback exit) {
            this.exit = exit;
        }

        public void start(ChannelSession channel, org.apache.sshd.server.Environment env) {
            user = channel.getSession().getUsername();
            // The shell runs on its own thread so that start returns; run reports the exit when
            // the conversation ends.
            new Thread(this).start();
        }

        public void destroy(ChannelSession channel) {
        }

        public void run() {
            try {
                // The greeting line and the prompt are what the SSH route's second login step
                // waits for.
                write(out, "Welcome\r\n$ ");
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = in.read()) != -1) {
                    // Each byte becomes one char, so only ASCII arrives as sent. CR ends a line
                    // and LF is skipped, so both CR LF and a bare CR end exactly one line, while a
                    // bare LF never does.
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    if (c == '\n') {
                        continue;
                    }
                    // Echo first, then the answer, as the telnet device does.
                    write(out, line + "\r\n");
                    String answer = answer(user, line.toString());
                    if (answer == null) {
                        break;
                    }
                    write(out, answer);
                    line.setLength(0);
                }
            } catch (IOException ignored) {
                // the client went away
            }
            // Reports exit status 0 to the SSH server once the client hangs up or answer returns
            // null.
            exit.onExit(0);
        }
    }
}
