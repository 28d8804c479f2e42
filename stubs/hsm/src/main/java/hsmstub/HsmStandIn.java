package hsmstub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * STAND-IN for the network HSM (cipher machine) that the SDK's device = CMD talks to. No real HSM
 * exists here: this TCP server on 127.0.0.1 speaks the wire protocol of the SDK's request and
 * response classes, checks the login password against its own setting, keeps its internal keys
 * in memory, and computes each answer from the request with BouncyCastle. Commands it does not
 * know answer SDR_NOTSUPPORT, never a made-up success.
 *
 * <p>Started with a key store it serves TLS (server authentication with the key store's key and
 * certificate). Asked to, it also answers the cloud VSM query of the SDK's CloudVsmManagement
 * ({@code POST /gslb/v1/server/getList}) over HTTP on a port of its own ({@link VsmDirectory}).
 *
 * <pre>
 * java hsmstub.HsmStandIn [port (8008)] [login password (12345678)]
 *                         [--tls keystore keystorePassword] [--vsm httpPort [ip:port ...]]
 * </pre>
 * --vsm without ip:port lists this stand-in itself (127.0.0.1 and its port).
 */
public final class HsmStandIn implements AutoCloseable {
    static final int LOGIN = 0x7B;
    static final int DEVICE_NAME_LENGTH = 16;
    /** Internal key indexes 1..PRELOADED_KEYS hold keys from the start (the demos' indexes). */
    static final int PRELOADED_KEYS = 4;

    private final String password;
    private final ServerSocket server;
    private final Map<Integer, List<Command>> commands = new HashMap<>();
    private final KeyStore keys = new KeyStore();
    private final SecureRandom random = new SecureRandom();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean closed;
    private VsmDirectory vsm;

    private HsmStandIn(int port, String password) throws Exception {
        this(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), password);
    }

    private HsmStandIn(ServerSocket server, String password) throws Exception {
        this.password = password;
        this.server = server;
        command(131073, (request, session) -> Reply.ok(deviceInfo()));
        command(131074, (request, session) -> Reply.ok(randomBytes(request.readInt())));
        command(131077, (request, session) -> Reply.raw(keyStatus(request.readInt())));
        for (Family family : families()) {
            family.register(this);
        }
    }

    /** The command families the stand-in knows. */
    private static Family[] families() {
        return new Family[] {
            new RsaCommands(),
            new Sm2Commands(),
            new SymmetricCommands(),
            new HashCommands(),
            new SignatureCommands(),
            new BlockchainCommands(),
            new Sm9Commands(),
            new LabelCommands(),
            new CaCommands(),
            new V2xCommands(),
            new FileCommands(),
        };
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: a free port) and returns at once. */
    public static HsmStandIn start(int port, String password) throws Exception {
        return accept(new HsmStandIn(port, password));
    }

    /**
     * Starts the stand-in serving TLS on 127.0.0.1 with the key and certificate of the key store
     * (JKS or PKCS12) and returns at once.
     */
    public static HsmStandIn start(int port, String password, String keyStore, String keyStorePassword)
            throws Exception {
        char[] secret = keyStorePassword.toCharArray();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(java.security.KeyStore.getInstance(new File(keyStore), secret), secret);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket server = context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        return accept(new HsmStandIn(server, password));
    }

    private static HsmStandIn accept(HsmStandIn hsm) {
        Thread acceptor = new Thread(hsm::acceptLoop, "hsm-stand-in-" + hsm.port());
        acceptor.setDaemon(true);
        acceptor.start();
        return hsm;
    }

    public static void main(String[] args) throws Exception {
        List<String> positional = new ArrayList<>();
        String keyStore = null;
        String keyStorePassword = null;
        Integer vsmPort = null;
        List<String> vsmServers = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--tls")) {
                keyStore = args[++i];
                keyStorePassword = args[++i];
            } else if (args[i].equals("--vsm")) {
                vsmPort = Integer.parseInt(args[++i]);
                while (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                    vsmServers.add(args[++i]);
                }
            } else {
                positional.add(args[i]);
            }
        }
        int port = positional.size() > 0 ? Integer.parseInt(positional.get(0)) : 8008;
        String password = positional.size() > 1 ? positional.get(1) : "12345678";
        HsmStandIn hsm = keyStore == null ? start(port, password) : start(port, password, keyStore, keyStorePassword);
        System.out.println("HSM stand-in listening on 127.0.0.1:" + hsm.port() + (keyStore == null ? "" : " (TLS)"));
        if (vsmPort != null) {
            int httpPort = hsm.serveVsmList(vsmPort, vsmServers.toArray(new String[0]));
            System.out.println("VSM list on http://127.0.0.1:" + httpPort + VsmDirectory.PATH);
        }
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Answers the cloud VSM query over HTTP on 127.0.0.1:httpPort (0: a free port) with the given
     * servers ("ip:port"; none: this stand-in itself) until close(); returns the HTTP port.
     */
    public int serveVsmList(int httpPort, String... servers) throws IOException {
        List<String> list = new ArrayList<>(Arrays.asList(servers));
        if (list.isEmpty()) {
            list.add(InetAddress.getLoopbackAddress().getHostAddress() + ":" + port());
        }
        vsm = VsmDirectory.start(httpPort, list);
        return vsm.port();
    }

    /** The client connections open now. */
    public int connections() {
        return clients.size();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (vsm != null) {
            vsm.close();
            vsm = null;
        }
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /**
     * Registers a handler of a command code. Several families may share a code (key pairs of each
     * algorithm): the handler registered last is asked first, and a handler answers null to pass
     * a request of another family's algorithm on.
     */
    void command(int code, Command handler) {
        commands.computeIfAbsent(code, c -> new ArrayList<>()).add(0, handler);
    }

    KeyStore keys() {
        return keys;
    }

    byte[] randomBytes(int length) throws HsmError {
        if (length < 0) {
            throw new HsmError(HsmError.SDR_INARGERR, "random length " + length);
        }
        byte[] data = new byte[length];
        random.nextBytes(data);
        return data;
    }

    SecureRandom random() {
        return random;
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket client = server.accept();
                clients.add(client);
                if (closed) {
                    // accepted while close() ran: close() may have passed the client list already
                    client.close();
                    return;
                }
                Thread worker = new Thread(() -> serve(client), "hsm-client-" + client.getPort());
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("accept failed: " + e.getMessage());
                }
            }
        }
    }

    private void serve(Socket client) {
        Session session = new Session();
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] frame = readFrame(in);
                if (frame == null) {
                    return;
                }
                Message request = new Message(frame);
                out.write(answer(request, frame, session).frame(request.taskSN));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(client);
        }
    }

    private static byte[] readFrame(InputStream in) throws IOException {
        byte[] head = new byte[4];
        try {
            new DataInputStream(in).readFully(head);
        } catch (EOFException e) {
            return null;
        }
        int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (length < 12 || length > (64 << 20)) {
            throw new IOException("bad frame length " + length);
        }
        byte[] frame = Arrays.copyOf(head, length);
        new DataInputStream(in).readFully(frame, 4, length - 4);
        return frame;
    }

    private Reply answer(Message request, byte[] frame, Session session) {
        try {
            if (request.command == LOGIN) {
                session.loggedIn = checkLogin(frame);
                return session.loggedIn ? Reply.ok() : Reply.error(HsmError.SDR_PARDENY);
            }
            if (!session.loggedIn) {
                return Reply.error(HsmError.SDR_PARDENY);
            }
            List<Command> handlers = commands.get(request.command);
            if (handlers == null) {
                return Reply.error(HsmError.SDR_NOTSUPPORT);
            }
            for (Command handler : handlers) {
                request.rewind();
                Reply reply = handler.handle(request, session);
                if (reply != null) {
                    return reply;
                }
            }
            return Reply.error(HsmError.SDR_ALGNOTSUPPORT);
        } catch (HsmError e) {
            return Reply.error(e.code);
        } catch (Exception e) {
            System.err.println("command " + request.command + " failed: " + e);
            return Reply.error(HsmError.SDR_UNKNOWERR);
        }
    }

    /**
     * The login frame: [0x3C or 0x6C][protocol][0x7B][password area][16][16]; the area holds the
     * 8-byte password as it is, or 32 bytes: a 64-digit password hex-decoded, or else the SM3
     * digest of the first 8 bytes of the hex password SM4-ECB-decrypted under a zero key.
     */
    private boolean checkLogin(byte[] frame) {
        byte[] given = Arrays.copyOfRange(frame, 12, frame.length - 32);
        byte[] expected = Arrays.copyOf(loginValue(), given.length);
        return given.length >= loginValue().length && java.security.MessageDigest.isEqual(given, expected);
    }

    private byte[] loginValue() {
        byte[] plain = password.getBytes(StandardCharsets.UTF_8);
        if (plain.length == 8) {
            return plain;
        }
        if (password.length() == 64) {
            return Hex.decode(password);
        }
        byte[] cipher = Hex.decode(password);
        byte[] clear = new byte[(cipher.length + 15) / 16 * 16];
        System.arraycopy(cipher, 0, clear, 0, cipher.length);
        SM4Engine sm4 = new SM4Engine();
        sm4.init(false, new KeyParameter(new byte[16]));
        for (int off = 0; off < clear.length; off += 16) {
            sm4.processBlock(clear, off, clear, off);
        }
        SM3Digest sm3 = new SM3Digest();
        sm3.update(clear, 0, 8);
        byte[] digest = new byte[32];
        sm3.doFinal(digest, 0);
        return digest;
    }

    /** DEVICEINFO of GM/T 0018: names, versions and abilities, ints little-endian (100 bytes). */
    private static byte[] deviceInfo() {
        ByteBuffer info = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        info.put(Arrays.copyOf("Security HSM stand-in".getBytes(StandardCharsets.US_ASCII), 40));
        info.put(Arrays.copyOf("HSM-STAND-IN".getBytes(StandardCharsets.US_ASCII), DEVICE_NAME_LENGTH));
        info.put(Arrays.copyOf("0000000000000001".getBytes(StandardCharsets.US_ASCII), 16));
        info.putInt(0x05030300); // device version: v5 formats
        info.putInt(1); // standard version
        info.putInt(0x00070700).putInt(0x00000700); // asymmetric: RSA, SM2, ECDSA...
        info.putInt(0x0000FF00); // symmetric
        info.putInt(0x000000FF); // hash
        info.putInt(8000); // buffer size
        return info.array();
    }

    /** [count][one status per index 1..count]: 1 where the key store holds a key of that type. */
    private byte[] keyStatus(int keyType) throws HsmError {
        String kind;
        switch (keyType) {
            case 1: kind = "KEK"; break;
            case 3: kind = "SM2"; break;
            case 4: kind = "RSA"; break;
            case 6: kind = "DSA"; break;
            case 7: kind = "ECDSA"; break;
            case 8: kind = "SYMM"; break;
            case 9: kind = "SM9/sign"; break;
            case 10: kind = "SM9/enc"; break;
            default: throw new HsmError(HsmError.SDR_INARGERR, "key type " + keyType);
        }
        SortedSet<Integer> held = keys.indexes(kind);
        int count = Math.max(64, held.isEmpty() ? 0 : held.last());
        ByteBuffer status = ByteBuffer.allocate(4 + 4 * count).order(ByteOrder.LITTLE_ENDIAN);
        status.putInt(count);
        for (int index = 1; index <= count; index++) {
            status.putInt(held.contains(index) ? 1 : 0);
        }
        return status.array();
    }
}
