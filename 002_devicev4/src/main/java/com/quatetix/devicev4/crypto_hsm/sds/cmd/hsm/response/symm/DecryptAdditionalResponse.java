/*
 * Decodes a decrypt reply: three header integers, a fixed four-byte field, then a second byte
 * block read with readBytes.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.symm;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.Response;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecryptAdditionalResponse extends Response{
    public DecryptAdditionalResponse(int nCmd) {
        super(nCmd);
    }

    @Override
    public void decode(InputStream in) throws IOException {
        nTotalLength = readInt(in);
        nTaskSN = readInt(in);
        nResponseCode = readInt(in);

        // This field is always four bytes whatever the total length says, and readFully throws
        // EOFException if the stream ends first.
        responseData = new byte[4];
        new DataInputStream(in).readFully(responseData);

        responseData2 = readBytes(in);
    }
}
