package com.quatetix.devicev4;

import com.quatetix.devicev4.api.ISDSCrypto;
import hsmstub.HsmStandIn;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the HSM stand-in on a free port and gets the SDK through SwxaDeviceFactory with an ini
 * that points at it, as demo.Main does.
 */
public abstract class HsmTestBase {
    protected static final String PASSWORD = "12345678";

    @TempDir
    static Path dir;

    protected static HsmStandIn hsm;
    protected static ISDSCrypto crypto;

    /** An ini of device CMD with one HSM on this machine. */
    public static String ini(Path folder, int port, String password) throws Exception {
        // The port in the file name keeps the inis of different servers apart in one folder.
        Path file = folder.resolve("swsds-" + port + ".ini");
        // passwd must be the password HsmStandIn was started with.
        String text = "[Device]\ndevice=CMD\n[HSM1]\nip=127.0.0.1\nport=" + port + "\npasswd=" + password
                + "\n[Timeout]\nconnect=3\nservice=10\nheartbeat=20\n[ConnectionPool]\npoolsize=2\n"
                + "[ErrorLog]\nlevel=1\nlogfile=swsds.log\n";
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the server take a free port, and hsm.port() then gives the one it took.
        hsm = HsmStandIn.start(0, PASSWORD);
        crypto = SwxaDeviceFactory.getInstance(null, ini(dir, hsm.port(), PASSWORD));
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        // The SDK is released before the server it connects to is closed.
        SwxaDeviceFactory.releaseInstance();
        hsm.close();
    }
}
