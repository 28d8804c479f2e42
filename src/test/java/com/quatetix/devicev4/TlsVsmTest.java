/*
 * Starts the factory against HsmStandIn instances, both over TLS and through VSM managers that
 * answer with a list of HSM addresses. The TLS key material comes from keytool runs in the
 * temporary directory. The static TLS state of TLSManagers is cleared between starts so that each
 * ini's stores take effect. The VSM cases also check that, with the managers down, a start falls
 * back on the list kept by an earlier start.
 */
package com.quatetix.devicev4;

import static com.quatetix.devicev4.ClusterTest.PASSWORD;
import static com.quatetix.devicev4.ClusterTest.iniText;
import static com.quatetix.devicev4.ClusterTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.ISDSCrypto;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.net.pool.socket.TLSManagers;
import hsmstub.HsmStandIn;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TLS to the HSM ([SSL] ssl=true) and the cloud VSM list ([Device] vsm=1) against the stand-ins. */
class TlsVsmTest {
    /**
     * One password serves every key store, trust store and private key made here.
     */
    private static final String STORE_PASSWORD = "storepass";

    @TempDir
    Path dir;

    private final List<AutoCloseable> closing = new ArrayList<>();

    @AfterEach
    void release() throws Exception {
        SwxaDeviceFactory.releaseInstance();
        // Without this, the next case would reuse the context built from this case's stores.
        forgetTlsContext();
        for (AutoCloseable item : closing) {
            item.close();
        }
    }

    /** TLSManagers keeps the first SSLContext for the whole JVM: each case here starts from none. */
    private static void forgetTlsContext() throws Exception {
        // Each field is static, since set gets null as its target. All three must be cleared so
        // that the next start builds its TLS state from its own ini.
        for (String name : new String[] {"kms", "tms", "context"}) {
            Field field = TLSManagers.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Makes PKCS12 key stores with a self-signed EC key pair each (JDK keytool), in parallel. */
    private void keyPairs(String... names) throws Exception {
        // Uses the keytool beside the running JVM, so no tool on the PATH is needed.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        List<Process> runs = new ArrayList<>();
        for (String name : names) {
            // Each name gets name.p12, holding an EC pair on secp256r1 with a self-signed
            // certificate valid for two days, with store and key under STORE_PASSWORD. The output
            // of keytool is discarded.
            runs.add(new ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "EC", "-groupname",
                    "secp256r1", "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12", "-keystore",
                    dir.resolve(name + ".p12").toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        }
        // All processes start before the first wait, so the key generations overlap. Each one must
        // exit with 0.
        for (Process run : runs) {
            assertEquals(0, run.waitFor());
        }
    }

    /** A trust store that holds the certificate of the named key store. */
    private String trustStore(String name) throws Exception {
        KeyStore keys = KeyStore.getInstance(dir.resolve(name + ".p12").toFile(), STORE_PASSWORD.toCharArray());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // Only the certificate goes in, under the key store's alias, so the trust store holds no
        // private key.
        trust.setCertificateEntry(name, keys.getCertificate(name));
        String path = dir.resolve("trust-" + name + ".p12").toString();
        try (OutputStream out = new FileOutputStream(path)) {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
        return path;
    }

    private String tlsIni(int port, String trustStore) throws Exception {
        // The client always presents client.p12, and only the trust store changes between the good
        // start and the wrong one.
        return write(dir, "tls.ini", iniText(1, "[SSL]\nssl=true\nprotocol=TLSv1.2\n"
                + "keymanagertype=SunX509\ntrustmanagertype=PKIX\n"
                + "keystore=" + dir.resolve("client.p12") + "\nkeystoretype=PKCS12\nkeystorepassword=" + STORE_PASSWORD + "\n"
                + "trustkeystore=" + trustStore + "\ntrustkeystoretype=PKCS12\ntrustkeystorepassword=" + STORE_PASSWORD + "\n",
                "127.0.0.1:" + port));
    }

    @Test
    void tlsSessionCompletesARandomCallAndAWrongTrustStoreFails() throws Exception {
        keyPairs("hsm", "client", "stranger");
        HsmStandIn hsm = HsmStandIn.start(0, PASSWORD, dir.resolve("hsm.p12").toString(), STORE_PASSWORD);
        closing.add(hsm);

        ISDSCrypto crypto = SwxaDeviceFactory.getInstance(null, tlsIni(hsm.port(), trustStore("hsm")));
        assertEquals(16, crypto.generateRandom(16).length);
        SwxaDeviceFactory.releaseInstance();
        // The second start must build a new context. If the old one were still kept, it would
        // trust the hsm certificate and the start would succeed.
        forgetTlsContext();

        String wrong = tlsIni(hsm.port(), trustStore("stranger"));
        assertThrows(CryptoException.class, () -> SwxaDeviceFactory.getInstance(null, wrong));
    }

    @Test
    void vsmListFromTheStandInBecomesTheHsmList() throws Exception {
        HsmStandIn first = HsmStandIn.start(0, PASSWORD);
        HsmStandIn second = HsmStandIn.start(0, PASSWORD);
        HsmStandIn manager = HsmStandIn.start(0, PASSWORD);
        closing.add(first);
        closing.add(second);
        closing.add(manager);
        int http = manager.serveVsmList(0, "127.0.0.1:" + first.port(), "localhost:" + second.port());
        int down;
        try (ServerSocket free = new ServerSocket(0)) {
            down = free.getLocalPort();
        }
        // [HSM1] and [HSM2] name the VSM managers: the first is down, the second answers
        String ini = write(dir, "vsm.ini", iniText(20, "[Device]\nvsm=1\n[ErrorLog]\nlogfile=vsm/swsds.log\n",
                "127.0.0.1:" + down, "127.0.0.1:" + http));

        ISDSCrypto crypto = SwxaDeviceFactory.getInstance(null, ini);
        // The hosts come back in the order the manager listed them.
        assertEquals(List.of("127.0.0.1", "localhost"), crypto.getHsmList());
        for (HSMInfo info : crypto.getHsmInfoList()) {
            assertEquals(10, (int) info.getPoolSize()); // poolsize 20 spread over the 2 servers listed
        }
        assertEquals(16, crypto.generateRandom(16, "localhost").length);
        SwxaDeviceFactory.releaseInstance();

        // with both managers down, the start takes the list cached beside the log
        manager.close();
        crypto = SwxaDeviceFactory.getInstance(null, ini);
        assertEquals(List.of("127.0.0.1", "localhost"), crypto.getHsmList());
        assertEquals(16, crypto.generateRandom(16, "127.0.0.1").length);
    }

    @Test
    void oneVsmManagerDownStartsOnTheCachedList() throws Exception {
        HsmStandIn hsm = HsmStandIn.start(0, PASSWORD);
        HsmStandIn manager = HsmStandIn.start(0, PASSWORD);
        closing.add(hsm);
        closing.add(manager);
        int http = manager.serveVsmList(0, "127.0.0.1:" + hsm.port());
        // [HSM1] alone names the VSM manager: no slave to ask when it is down
        String ini = write(dir, "one-vsm.ini", iniText(10, "[Device]\nvsm=1\n", "127.0.0.1:" + http));
        // This start only serves to leave a cached list behind.
        SwxaDeviceFactory.getInstance(null, ini);
        SwxaDeviceFactory.releaseInstance();

        manager.close();
        // With the only manager closed, this start uses the list cached by the start before it.
        ISDSCrypto crypto = SwxaDeviceFactory.getInstance(null, ini);
        assertEquals(16, crypto.generateRandom(16).length);
    }
}
