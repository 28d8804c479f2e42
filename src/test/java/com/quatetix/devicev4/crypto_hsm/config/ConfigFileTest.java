package com.quatetix.devicev4.crypto_hsm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The older generation's settings reader (004) on the shipped ini. */
class ConfigFileTest {
    @AfterEach
    void release() {
        // ConfigFile is obtained with getInstance, so it is released after each case.
        ConfigFile.releaseInstance();
    }

    @Test
    void shippedIniIsDeviceCmdWithItsHsm() throws Exception {
        ConfigFile config = ConfigFile.getInstance();
        config.loadConfig(new File("swsds.ini").getAbsolutePath());
        assertEquals(1, config.getDeviceType());
        assertEquals(1, config.getServer().size());
        assertEquals("127.0.0.1", config.getServer().get(0).getIp());
        assertEquals(8008, config.getServer().get(0).getPort());
    }
}
