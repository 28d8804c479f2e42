/*
 * Tests the SDK's multi-HSM handling by starting HsmStandIn servers on free ports and writing an
 * ini for them into a temporary folder. The SDK comes from SwxaDeviceFactory, and the tests then
 * close and restart servers to watch failover, the state listener and the heartbeat. Each test
 * owns the factory's single instance and its own servers, which release() drops after the test.
 * iniText builds the ini text, write saves it, and await polls for effects that appear on other
 * threads, such as connection counts, listener events and status changes.
 */
package com.quatetix.devicev4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.api.HSMStatus;
import com.quatetix.devicev4.api.ISDSCrypto;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.bean.HSMInfo;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMSocket;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.random.RandomRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.Response;
import com.quatetix.net.NetPool;
import com.quatetix.net.bean.DeviceInfo;
import com.quatetix.net.pool.lpool.LongDevicePoolStandby;
import com.quatetix.net.pool.spool.ShortDevicePoolStandby;
import hsmstub.HsmStandIn;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cluster management against several HSM stand-ins: the balance, standby, long and short pools,
 * failover, the state listener and the heartbeat, adding/editing/deleting HSMs, the ini watchdog,
 * the log settings and the getInstance forms. Two stand-ins are named "127.0.0.1" and "localhost":
 * the SDK tells HSMs apart by their IP.
 */
class ClusterTest {
    /**
     * The login password of every server, ini and HSMInfo built here. The last test swaps it in
     * the ini text for a wrong one.
     */
    static final String PASSWORD = "12345678";

    /**
     * JUnit gives each test a fresh empty folder, so ini and log files from one test are not seen
     * by the next.
     */
    @TempDir
    Path dir;

    /**
     * Every server started in a test, closed by release(). A server restarted by hand on an old
     * port is added here too, so it gets closed as well.
     */
    private final List<HsmStandIn> hsms = new ArrayList<>();

    /**
     * The instance is released first because getInstance returns the existing instance until then.
     * Without this, the next test would get this test's SDK instead of one built from its own ini.
     */
    @AfterEach
    void release() throws Exception {
        SwxaDeviceFactory.releaseInstance();
        for (HsmStandIn hsm : hsms) {
            hsm.close();
        }
    }

    /**
     * Callers pass 0 and read the port the server took from port().
     */
    private HsmStandIn hsm(int port) throws Exception {
        HsmStandIn hsm = HsmStandIn.start(port, PASSWORD);
        hsms.add(hsm);
        return hsm;
    }

    /** An ini of device CMD naming the HSMs ("ip:port" each): 1 s timeouts, a 2 s heartbeat. */
    static String iniText(int poolSize, String extra, String... hsms) {
        // Sections are numbered HSM1, HSM2 and so on in argument order, so the first address gets
        // index 1. For example, "localhost:5000" is split on ':' into ip=localhost and port=5000.
        StringBuilder text = new StringBuilder("[Device]\ndevice=CMD\n");
        for (int i = 0; i < hsms.length; i++) {
            String[] hsm = hsms[i].split(":");
            text.append("[HSM").append(i + 1).append("]\nip=").append(hsm[0]).append("\nport=").append(hsm[1])
                    .append("\npasswd=").append(PASSWORD).append('\n');
        }
        // extra is appended after the fixed sections, so an [ErrorLog] in it comes second. The
        // edit and stream tests rely on those later values taking effect. A poolsize of 0 gives
        // the short pool used by the per-call test.
        return text.append("[Timeout]\nconnect=1\nservice=1\nheartbeat=2\n[ConnectionPool]\npoolsize=")
                .append(poolSize).append("\n[ErrorLog]\nlevel=1\nlogfile=swsds.log\n").append(extra).toString();
    }

    static String write(Path folder, String name, String text) throws Exception {
        Path file = folder.resolve(name);
        // Overwrites any file of that name, which lets the edit test change the ini in place.
        // Returns the path as a string for getInstance.
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    /** Waits (10 s at most) until the condition holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms. fail throws, so the loop ends either when the condition holds or with
        // a test failure after about 10 s. Exceptions from the condition pass through unchanged.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("not within 10 s: " + what);
            }
            Thread.sleep(50);
        }
    }

    private static HSMInfo info(int index, String ip, int port) {
        // Builds an HSMInfo for the given index, IP and port with the shared password.
        return new HSMInfo(index, ip, port, PASSWORD, 1, 1, 2);
    }

    @Test
    void balancedHsmsFailOverAndTheListenerHearsTheStopAndTheRestart() throws Exception {
        // The second server's port is kept so a new server can be started on it after the close.
        HsmStandIn first = hsm(0);
        HsmStandIn second = hsm(0);
        int secondPort = second.port();
        ISDSCrypto crypto = SwxaDeviceFactory.getInstance(null, write(dir, "swsds.ini",
                iniText(2, "", "127.0.0.1:" + first.port(), "localhost:" + secondPort)));
        List<String> heard = new CopyOnWriteArrayList<>();
        // Each change is recorded as ip and state; the awaits below expect "localhost 1" after the
        // stop and "localhost 0" after the restart. The list is copy-on-write because the SDK adds
        // to it from its own threads while the test reads it.
        crypto.setHsmStateListener((ip, state, message) -> heard.add(ip + " " + state), 0);
        // the long pool holds poolsize logged-in connections to each HSM
        await("2 connections to each", () -> first.connections() == 2 && second.connections() == 2);

        // the balance picks HSM2 first (as many idle connections as HSM1): the calls move to HSM1
        second.close();
        // All four calls must return 16 bytes after the stop, so an attempt that fails on HSM2 has
        // to be served by HSM1 within the same call.
        for (int i = 0; i < 4; i++) {
            assertEquals(16, crypto.generateRandom(16).length);
        }
        // Status keys have the form Index=n,Ip=address. The failed calls have already marked HSM2
        // unavailable at this point.
        assertEquals(HSMStatus.STATUS_UNAVAIABLE, crypto.getDeviceStatus().get("Index=2,Ip=localhost"));
        await("the heartbeat tells the stop", () -> heard.contains("localhost 1"));

        // The new server on the old port is recorded in hsms so release() closes it too.
        hsms.add(HsmStandIn.start(secondPort, PASSWORD));
        await("the heartbeat tells the restart", () -> heard.contains("localhost 0"));
        // The status map is awaited on its own, apart from the listener event, until every HSM
        // reports OK.
        await("both HSMs OK", () -> crypto.getDeviceStatus().values().stream().allMatch(HSMStatus.STATUS_OK::equals));
        // Passing the IP routes the call to that HSM, showing the restarted server is serving
        // again.
        assertEquals(16, crypto.generateRandom(16, "localhost").length);
    }

    @Test
    void shortPoolConnectsPerCallFailsOverAndReconnects() throws Exception {
        HsmStandIn first = hsm(0);
        HsmStandIn second = hsm(0);
        int secondPort = second.port();
        // poolsize 0 in the ini selects the short pool, which opens a connection for each call.
        ISDSCrypto crypto = SwxaDeviceFactory.getInstance(null, write(dir, "swsds.ini",
                iniText(0, "", "127.0.0.1:" + first.port(), "localhost:" + secondPort)));
        List<String> heard = new CopyOnWriteArrayList<>();
        crypto.setHsmStateListener((ip, state, message) -> heard.add(ip + " " + state), 0);
        assertEquals(16, crypto.generateRandom(16).length);
        // Awaited rather than asserted, because the server can see the per-call connection close a
        // little after the call returns.
        await("no connection held between calls", () -> first.connections() == 0 && second.connections() == 0);

        second.close();
        // In the short pool the failed connect fires the listener within the call. Exactly one
        // event, the stop of localhost, must be recorded by the time it returns.
        assertEquals(16, crypto.generateRandom(16).length);
        assertEquals(List.of("localhost 1"), heard);

        hsms.add(HsmStandIn.start(secondPort, PASSWORD));
        await("the heartbeat tells the restart", () -> heard.contains("localhost 0"));
        // Routing by IP reaches the restarted server on the same port.
        assertEquals(16, crypto.generateRandom(16, "localhost").length);
    }

    @Test
    void standbyPoolsServeFromTheFirstHsmUntilItStops() throws Exception {
        // Runs the same steps twice, each with two new servers. Pool size 1 must yield a
        // LongDevicePoolStandby and 0 a ShortDevicePoolStandby.
        for (int poolSize : new int[] {1, 0}) {
            HsmStandIn first = hsm(0);
            HsmStandIn second = hsm(0);
            HSMInfo primary = info(1, "127.0.0.1", first.port());
            HSMInfo standby = info(2, "localhost", second.port());
            primary.setPoolSize(poolSize);
            standby.setPoolSize(poolSize);
            // The NetPool is built directly from the two infos, without the factory or an ini,
            // with HSMSocket::new to open its connections.
            NetPool pool = new NetPool(false, List.<DeviceInfo>of(primary, standby), HSMSocket::new);
            try {
                Class<?> chosen = poolSize > 0 ? LongDevicePoolStandby.class : ShortDevicePoolStandby.class;
                assertEquals(chosen, pool.getDevicePool().getClass());
                // Before any failure the session belongs to index 1, the first info in the list.
                assertEquals(1, pool.getDevicePool().getSession().getDeviceInfo().getIndex());
                first.close();
                Response response = new Response(131074);
                // RandomRequest(8) asks for 8 bytes. With the first server closed, the pool must
                // send it to the second, after which the session stays on index 2.
                pool.doCommunication(new RandomRequest(8), response, null);
                assertEquals(8, response.getResponseData().length);
                assertEquals(2, pool.getDevicePool().getSession().getDeviceInfo().getIndex());
            } finally {
                // closePool runs in finally so a failed assertion still frees the pool's
                // connections before the next round or test.
                pool.getDevicePool().closePool();
            }
        }
    }

    @Test
    void hsmsAreAddedSetPutInMaintenanceAndDeletedByTheApi() throws Exception {
        HsmStandIn first = hsm(0);
        HsmStandIn other = hsm(0);
        ISDSCrypto crypto = SwxaDeviceFactory.getInstance(null, write(dir, "swsds.ini",
                iniText(1, "", "127.0.0.1:" + first.port())));

        // This HSMInfo is built without an index. addHsm gives it index 2, which can be read back
        // from the same object.
        HSMInfo added = new HSMInfo("localhost", other.port(), PASSWORD, 1, 1, 2);
        crypto.addHsm(added);
        assertEquals(2, (int) added.getIndex());
        assertEquals(List.of("127.0.0.1", "localhost"), crypto.getHsmList());
        assertEquals(16, crypto.generateRandom(16, "localhost").length);
        // an IP that the list holds already is not added again
        crypto.addHsm(new HSMInfo("localhost", first.port(), PASSWORD, 1, 1, 2));
        assertEquals(2, crypto.getHsmInfoList().size());

        // Maintenance takes HSM2 out of service: its status reads unavailable, HSM1 stays OK, and
        // a call without an IP still succeeds.
        crypto.setHsmMaintenance(2, true);
        assertEquals(HSMStatus.STATUS_UNAVAIABLE, crypto.getDeviceStatus().get("Index=2,Ip=localhost"));
        assertEquals(HSMStatus.STATUS_OK, crypto.getDeviceStatus().get("Index=1,Ip=127.0.0.1"));
        assertEquals(16, crypto.generateRandom(16).length);

        // After deletion, routing by that IP fails, and deleting index 2 a second time is refused.
        crypto.delHsm(2);
        assertEquals(List.of("127.0.0.1"), crypto.getHsmList());
        assertThrows(CryptoException.class, () -> crypto.generateRandom(16, "localhost"));
        assertThrows(CryptoException.class, () -> crypto.delHsm(2));

        // setHsm with HSM1's own IP moves it to the other stand-in's port
        crypto.setHsm(info(1, "127.0.0.1", other.port()));
        // With the first server closed, the call can only succeed on the other server's port.
        first.close();
        assertEquals(16, crypto.generateRandom(16).length);

        // setHsm puts HSM1 on the other stand-in
        crypto.setHsm(info(1, "localhost", other.port()));
        // first was closed above; closing it again must not throw for the test to pass.
        first.close();
        // Changing the IP replaces HSM1's list entry, so the list now holds localhost alone.
        assertEquals(List.of("localhost"), crypto.getHsmList());
        assertEquals(16, crypto.generateRandom(16).length);
        // With HSM1 now on localhost, getDeviceRunStatus ends in a CryptoException.
        assertThrows(CryptoException.class, crypto::getDeviceRunStatus);
    }

    @Test
    void theRunningSdkAppliesAnEditedIni() throws Exception {
        HsmStandIn first = hsm(0);
        HsmStandIn second = hsm(0);
        // The SDK starts with one HSM. The rewrite below adds HSM2 and an [ErrorLog] with level 3
        // and the log file edited.log.
        String path = write(dir, "swsds.ini", iniText(1, "", "127.0.0.1:" + first.port()));
        ISDSCrypto crypto = SwxaDeviceFactory.getInstance(null, path);

        write(dir, "swsds.ini", iniText(1, "[ErrorLog]\nlevel=3\nlogfile=edited.log\ncount=1\n",
                "127.0.0.1:" + first.port(), "localhost:" + second.port()));
        // The modified time is pushed 2 s ahead so the watchdog sees a change even if both writes
        // fall on the same file timestamp.
        Files.setLastModifiedTime(Path.of(path), FileTime.fromMillis(System.currentTimeMillis() + 2000));
        // the SDK's watchdog looks 5 s after the start
        await("[HSM2] applied", () -> HSMStatus.STATUS_OK.equals(crypto.getDeviceStatus().get("Index=2,Ip=localhost")));
        assertEquals(List.of("127.0.0.1", "localhost"), crypto.getHsmList());
        assertEquals(16, crypto.generateRandom(16, "localhost").length);
        // Level 3 comes from the later [ErrorLog] section, and the log file named there must hold
        // the generateRandom line.
        assertEquals(3, crypto.getConfig().getLevel());
        assertTrue(Files.readString(dir.resolve("edited.log")).contains("HSMCmd.generateRandom"));
    }

    @Test
    void setLogSendsTheLinesToTheFileBesideTheIni() throws Exception {
        HsmStandIn first = hsm(0);
        ISDSCrypto crypto = SwxaDeviceFactory.getInstance(null, write(dir, "swsds.ini",
                iniText(1, "", "127.0.0.1:" + first.port())));
        // Level 3 with a path relative to the ini folder. The last argument gives the two rolling
        // files named below.
        crypto.setLog(3, "logs/sdk.log", 1, 2);
        crypto.generateRandom(16);
        // a relative name is taken from the ini's folder; with 2 rolling files JUL names them .0 and .1
        assertTrue(Files.readString(dir.resolve("logs/sdk.log.0")).contains("HSMCmd.generateRandom"));
        // 101 as the third argument is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> crypto.setLog(3, "logs/sdk.log", 101, 2));
        // Sets the level back to 1, the ini's value.
        crypto.setLog(1, "logs/sdk.log", 1, 2);
    }

    @Test
    void instancesFromAStreamFromAnHsmInfoListWithAPoolSizeAndWithPasswords() throws Exception {
        HsmStandIn first = hsm(0);
        HsmStandIn second = hsm(0);
        // from a stream there is no ini folder: the log file is a full path
        String text = iniText(1, "[ErrorLog]\nlogfile=" + dir.resolve("stream.log") + "\n", "127.0.0.1:" + first.port());
        ISDSCrypto crypto = SwxaDeviceFactory.getInstance(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals(16, crypto.generateRandom(16).length);
        // one instance until it is released
        assertSame(crypto, SwxaDeviceFactory.getInstance(new ByteArrayInputStream(new byte[0])));
        // Once released, getExistInstance returns null. The first server's connections are awaited
        // because it can see them close a little later.
        SwxaDeviceFactory.releaseInstance();
        assertNull(SwxaDeviceFactory.getExistInstance());
        await("the released pool closed", () -> first.connections() == 0);

        // each HSM of the list gets the pool size
        crypto = SwxaDeviceFactory.getInstance(List.of(info(1, "127.0.0.1", first.port()),
                info(2, "localhost", second.port())), 3);
        assertEquals(16, crypto.generateRandom(16, "localhost").length);
        // With pool size 3 the long pool holds three connections to each server.
        await("3 connections to each", () -> first.connections() == 3 && second.connections() == 3);
        SwxaDeviceFactory.releaseInstance();

        // the login password given to getInstance wins over the ini's
        String wrong = iniText(1, "", "127.0.0.1:" + first.port()).replace("passwd=" + PASSWORD, "passwd=87654321");
        String path = write(dir, "wrong.ini", wrong);
        // With the ini's wrong password the login fails and getInstance throws.
        assertThrows(CryptoException.class, () -> SwxaDeviceFactory.getInstance(null, path));
        // The password given as the third argument is used instead of the ini's; the last two
        // arguments are null.
        crypto = SwxaDeviceFactory.getInstance(null, path, PASSWORD, null, null);
        assertEquals(16, crypto.generateRandom(16).length);
    }
}
