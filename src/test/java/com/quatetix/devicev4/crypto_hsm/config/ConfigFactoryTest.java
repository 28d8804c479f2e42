/*
 * Checks that ConfigFactory.getConfig turns an INI file into a Config, using the swsds.ini shipped
 * in the working directory or temporary files written by ini. The ini helper must write the file
 * before getConfig is called. Each call passes null for the last three arguments. The tests expect
 * ConfigException for an unknown device name and for a heartbeat that is not above the service
 * timeout.
 */
package com.quatetix.devicev4.crypto_hsm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFactoryTest {
    @TempDir
    Path dir;

    /**
     * Writes the text as UTF-8 to swsds.ini in this test's temporary directory, replacing any
     * earlier content, and returns its path for getConfig.
     */
    private String ini(String text) throws Exception {
        Path file = dir.resolve("swsds.ini");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    @Test
    void shippedIniNamesDeviceCmdAndOneHsmOnThisMachine() throws Exception {
        // A relative File resolves against the working directory, so this test depends on where it
        // runs.
        Config config = ConfigFactory.getConfig(new File("swsds.ini").getAbsolutePath(), null, null, null);
        assertEquals(1, config.getDevice());
        HSMInfo hsm = config.getHsmInfoList().get(1);
        assertEquals("127.0.0.1", hsm.getIp());
        assertEquals(8008, (int) hsm.getPort());
        assertEquals(4, config.getPoolSize());
        assertEquals(1, config.getUsefulHsmList().size());
    }

    @Test
    void heartbeatNotAboveServiceTimeoutIsRefused() throws Exception {
        // heartbeat=30 equals service=30, so a heartbeat equal to the service timeout counts as
        // not above it and is refused.
        String path = ini("[ErrorLog]\nlogfile=swsds.log\n[Device]\ndevice=CMD\n[HSM1]\nip=127.0.0.1\n[Timeout]\nconnect=5\nservice=30\nheartbeat=30\n");
        assertThrows(ConfigException.class, () -> ConfigFactory.getConfig(path, null, null, null));
    }

    @Test
    void iniWithoutTimeoutSectionLoadsWithAHeartbeatAboveTheDefaultTimeouts() throws Exception {
        String path = ini("[ErrorLog]\nlogfile=swsds.log\n[Device]\ndevice=CMD\n[HSM1]\nip=127.0.0.1\npasswd=12345678\n");
        HSMInfo hsm = ConfigFactory.getConfig(path, null, null, null).getHsmInfoList().get(1);
        // With no [Timeout] section, defaults apply, and the test only requires the heartbeat to
        // be strictly greater than both timeouts, not particular values.
        assertTrue(hsm.getHeartbeat() > hsm.getServiceTimeout() && hsm.getHeartbeat() > hsm.getConnectTimeout());
    }

    @Test
    void unknownDeviceIsRefused() throws Exception {
        // Unlike the other tests, device is USB here rather than CMD, so the refusal comes from
        // the device name.
        String path = ini("[ErrorLog]\nlogfile=swsds.log\n[Device]\ndevice=USB\n[HSM1]\nip=127.0.0.1\n");
        assertThrows(ConfigException.class, () -> ConfigFactory.getConfig(path, null, null, null));
    }
}
