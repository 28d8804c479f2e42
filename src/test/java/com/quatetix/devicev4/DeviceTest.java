/*
 * Checks device information, random generation and the SDK's refusal of a zero-length random
 * request against the shared connection from HsmTestBase.
 */
package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.DeviceInfo;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class DeviceTest extends HsmTestBase {

    @Test
    void deviceInfoNamesTheStandIn() throws Exception {
        DeviceInfo info = crypto.getDeviceInfo();
        // The string is passed as the assertion message so the actual text shows on failure.
        assertTrue(info.toString().contains("HSM-STAND-IN"), info.toString());
    }

    @Test
    void randomHasTheAskedLengthAndDiffers() throws Exception {
        byte[] first = crypto.generateRandom(16);
        byte[] second = crypto.generateRandom(16);
        assertEquals(16, first.length);
        // Two 16-byte draws should differ; an equal pair would come only by a chance of one in
        // 2^128.
        assertFalse(Arrays.equals(first, second));
        // 20000 bytes are asked for in one call, and the full length must come back.
        assertEquals(20000, crypto.generateRandom(20000).length);
    }

    @Test
    void randomOfLengthZeroIsRefusedBySdk() {
        assertThrows(CryptoException.class, () -> crypto.generateRandom(0));
    }
}
