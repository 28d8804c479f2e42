package hsmstub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Part of the HSM stand-in ({@link HsmStandIn}), not of the SDK.
 * One request as the SDK's request classes write it: [totalLength][taskSN][command] and then
 * the command's fields, read in order. Ints are 4 bytes little-endian; a byte array is a
 * 4-byte length and then its bytes (length 0 reads as an empty array).
 */
final class Message {
    final int taskSN;
    final int command;
    private final ByteBuffer body;

    Message(byte[] frame) {
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        buffer.getInt();
        this.taskSN = buffer.getInt();
        this.command = buffer.getInt();
        this.body = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    int readInt() throws HsmError {
        need(4);
        return body.getInt();
    }

    byte[] readBytes() throws HsmError {
        int length = readInt();
        if (length < 0) {
            throw new HsmError(HsmError.SDR_INARGERR, "negative length " + length);
        }
        return readRaw(length);
    }

    byte[] readRaw(int length) throws HsmError {
        need(length);
        byte[] data = new byte[length];
        body.get(data);
        return data;
    }

    /** Back to the first field, for the next handler of a shared command code. */
    void rewind() {
        body.position(0);
    }

    int remaining() {
        return body.remaining();
    }

    private void need(int length) throws HsmError {
        if (body.remaining() < length) {
            throw new HsmError(HsmError.SDR_INARGERR, "request of command " + command + " is too short");
        }
    }
}
