/*
 * Runs SM4 in ECB mode through BouncyCastle's SM4Engine, driven by an SM4_Context that holds the
 * direction, the padding flag and the key. sm4_setkey_dec checks for a 16-byte key, copies it into
 * the context and switches the context to decrypt. sm4_crypt_ecb then builds a fresh engine from
 * the context on every call.
 */
package com.quatetix.devicev4.sfot.sm4;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

/**
 * SM4分组密码，基于BouncyCastle的实现
 */
public class SM4 {

    /**
     * 设置解密密钥
     *
     * @param ctx 上下文
     * @param key 16字节密钥
     */
    public void sm4_setkey_dec(SM4_Context ctx, byte[] key) throws Exception {
        if (ctx == null) {
            throw new Exception("ctx is null!");
        }
        if (key == null || key.length != 16) {
            throw new Exception("key error!");
        }
        ctx.mode = 0;
        ctx.key = key.clone();
    }

    /**
     * ECB模式运算，方向由ctx.mode决定；不填充时不足16字节的末组补0
     *
     * @param ctx   上下文
     * @param input 输入数据
     * @return 输出数据
     */
    public byte[] sm4_crypt_ecb(SM4_Context ctx, byte[] input) throws Exception {
        if (input == null) {
            throw new Exception("input is null!");
        }
        boolean encrypt = ctx.mode == 1;
        // On encrypt, PKCS#7 padding always adds 1 to 16 bytes. A 20-byte input gets p = 12 bytes
        // of value 12, and a 32-byte input gets a whole extra block of 16s.
        if (ctx.isPadding && encrypt) {
            int p = 16 - input.length % 16;
            input = Arrays.copyOf(input, input.length + p);
            Arrays.fill(input, input.length - p, input.length, (byte) p);
        }

        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(ctx.key));
        // The output is rounded up to a multiple of 16, and copyOfRange fills zeros past the input
        // end. An unpadded 20-byte input therefore becomes two blocks, the second zero-filled
        // after 4 bytes.
        byte[] output = new byte[(input.length + 15) / 16 * 16];
        for (int offset = 0; offset < input.length; offset += 16) {
            engine.processBlock(Arrays.copyOfRange(input, offset, offset + 16), 0, output, offset);
        }

        // On decrypt, the last plaintext byte is taken as the pad count and that many bytes are
        // cut off the end.
        if (ctx.isPadding && !encrypt) {
            int p = output[output.length - 1] & 0xFF;
            output = Arrays.copyOf(output, output.length - p);
        }
        return output;
    }
}
