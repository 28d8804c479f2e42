package hsmstub;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's HSM files and the cluster's name and IP list.
 *
 * <p>Files live in memory, shared by all connections: a file has the fixed size it was created
 * with (zero-filled); a read answers the bytes from the start position up to the length asked or
 * the end of the file; a write must fit in the file (else SDR_FILESIZEERR), a start position past
 * the end is SDR_FILEOFSERR. File names come with a terminating zero byte.
 *
 * <p>The cluster list answers, as SlaveNameIp decodes it: [4 bytes 0][count][100 x 46-byte IP]
 * [100 x 16-byte name]; the stand-in is a cluster of one: its own name and 127.0.0.1.
 */
final class FileCommands implements Family {
    static final int CREATE_FILE = 4194305;
    static final int READ_FILE = 4194306;
    static final int WRITE_FILE = 4194307;
    static final int DELETE_FILE = 4194308;
    static final int GET_CLUSTER_IP = 589825;

    private static final int SLAVES = 100;
    private static final int IP_LENGTH = 46;

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Override
    public void register(HsmStandIn hsm) {
        hsm.command(CREATE_FILE, (request, session) -> {
            int maxLength = request.readInt();
            request.readInt(); // access control: 0
            String name = name(request.readBytes());
            if (maxLength < 1) {
                throw new HsmError(HsmError.SDR_INARGERR, "file of " + maxLength + " bytes");
            }
            if (files.putIfAbsent(name, new byte[maxLength]) != null) {
                throw new HsmError(HsmError.SDR_FILEEXSITS, "file " + name + " exists");
            }
            return Reply.ok();
        });
        hsm.command(READ_FILE, (request, session) -> {
            int start = request.readInt();
            int length = request.readInt();
            byte[] file = file(request.readBytes());
            if (start < 0 || start > file.length || length < 0) {
                throw new HsmError(HsmError.SDR_FILEOFSERR, "read of " + length + " bytes at " + start);
            }
            synchronized (file) {
                return Reply.ok(Arrays.copyOfRange(file, start, start + Math.min(length, file.length - start)));
            }
        });
        hsm.command(WRITE_FILE, (request, session) -> {
            int start = request.readInt();
            byte[] file = file(request.readBytes());
            byte[] data = request.readBytes();
            if (start < 0 || start > file.length) {
                throw new HsmError(HsmError.SDR_FILEOFSERR, "write at " + start + " of a file of " + file.length + " bytes");
            }
            if (data.length > file.length - start) {
                throw new HsmError(HsmError.SDR_FILESIZEERR, data.length + " bytes at " + start + " exceed " + file.length);
            }
            synchronized (file) {
                System.arraycopy(data, 0, file, start, data.length);
            }
            return Reply.ok();
        });
        hsm.command(DELETE_FILE, (request, session) -> {
            String name = name(request.readBytes());
            if (files.remove(name) == null) {
                throw new HsmError(HsmError.SDR_FILENOEXIST, "file " + name + " does not exist");
            }
            return Reply.ok();
        });
        hsm.command(GET_CLUSTER_IP, (request, session) -> {
            ByteBuffer list = ByteBuffer.allocate(8 + SLAVES * (IP_LENGTH + HsmStandIn.DEVICE_NAME_LENGTH))
                    .order(ByteOrder.LITTLE_ENDIAN);
            list.putInt(0).putInt(1);
            byte[] ip = InetAddress.getLoopbackAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII);
            list.put(Arrays.copyOf(ip, IP_LENGTH));
            list.position(8 + SLAVES * IP_LENGTH);
            list.put(Arrays.copyOf("HSM-STAND-IN".getBytes(StandardCharsets.US_ASCII), HsmStandIn.DEVICE_NAME_LENGTH));
            return Reply.ok(list.array());
        });
    }

    /** The name without its terminating zero byte. */
    private static String name(byte[] name) throws HsmError {
        if (name.length < 2 || name[name.length - 1] != 0) {
            throw new HsmError(HsmError.SDR_INARGERR, "file name without its terminating zero");
        }
        return new String(name, 0, name.length - 1, StandardCharsets.UTF_8);
    }

    private byte[] file(byte[] name) throws HsmError {
        String fileName = name(name);
        byte[] file = files.get(fileName);
        if (file == null) {
            throw new HsmError(HsmError.SDR_FILENOEXIST, "file " + fileName + " does not exist");
        }
        return file;
    }
}
