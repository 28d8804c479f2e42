package hsmstub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Part of the HSM stand-in ({@link HsmStandIn}), not of the SDK.
 * One answer as the SDK's response classes decode it: [totalLength][taskSN][code] and then the
 * body: length-prefixed arrays ({@link #ok(byte[]...)}), one int ({@link #okInt(int)}, for the
 * commands that response.Response reads as an int) or raw bytes ({@link #raw(byte[]...)}).
 */
final class Reply {
    final int code;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    private Reply(int code) {
        this.code = code;
    }

    static Reply error(int code) {
        return new Reply(code);
    }

    /** Success with no body. */
    static Reply ok() {
        return new Reply(0);
    }

    /** Success with length-prefixed arrays. */
    static Reply ok(byte[]... arrays) {
        Reply reply = new Reply(0);
        for (byte[] array : arrays) {
            reply.body.writeBytes(le(array.length));
            reply.body.writeBytes(array);
        }
        return reply;
    }

    /** Success with one int. */
    static Reply okInt(int value) {
        Reply reply = new Reply(0);
        reply.body.writeBytes(le(value));
        return reply;
    }

    /** Success with bytes that carry no length prefix. */
    static Reply raw(byte[]... parts) {
        Reply reply = new Reply(0);
        for (byte[] part : parts) {
            reply.body.writeBytes(part);
        }
        return reply;
    }

    byte[] frame(int taskSN) {
        byte[] data = body.toByteArray();
        ByteBuffer frame = ByteBuffer.allocate(12 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(12 + data.length).putInt(taskSN).putInt(code).put(data);
        return frame.array();
    }

    static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
