package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatetix.devicev4.api.CryptoException;
import hsmstub.HsmStandIn;
import java.net.ServerSocket;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start path: SwxaDeviceFactory -> SDSCryptoFactory -> CMDCrypto -> network pool -> login. */
class StartTest {
    @TempDir
    Path dir;

    @AfterEach
    void release() {
        SwxaDeviceFactory.releaseInstance();
    }

    @Test
    void hsmThatIsNotListeningFailsTheStart() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and the socket closes before the start,
        // so nothing listens there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String ini = HsmTestBase.ini(dir, port, "12345678");
        assertThrows(CryptoException.class, () -> SwxaDeviceFactory.getInstance(null, ini));
    }

    @Test
    void wrongHsmPasswordFailsTheStart() throws Exception {
        try (HsmStandIn hsm = HsmStandIn.start(0, "12345678")) {
            String ini = HsmTestBase.ini(dir, hsm.port(), "87654321");
            assertThrows(CryptoException.class, () -> SwxaDeviceFactory.getInstance(null, ini));
        }
    }
}
