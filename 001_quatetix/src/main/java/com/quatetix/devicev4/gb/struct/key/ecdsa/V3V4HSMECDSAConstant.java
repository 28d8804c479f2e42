/*
 * Converts ECDSA curve identifiers and key sizes between the V5 form and the V3 and V4 forms.
 * v5ToV3Bits packs a V5 curve type and bit size into one V3 value. v3ToV5CurveType and v3ToV5Bits
 * turn that value back into the same pair for every input v5ToV3Bits accepts. The V4 methods map
 * three curve types one to one in each direction, and any value not listed throws
 * IllegalArgumentException.
 */
package com.quatetix.devicev4.gb.struct.key.ecdsa;

/**
 * V3/V4 密码机与V5 ECDSA曲线类型及位数之间的转换。
 */
public class V3V4HSMECDSAConstant {

    /**
     * Some pairs become small codes 1 to 5 and others keep their bit size as the value. For
     * example, curve 524292 with 384 bits gives 4, which v3ToV5CurveType maps to 524292 and
     * v3ToV5Bits maps to 384.
     */
    public static int v5ToV3Bits(int bits, int curveType) {
        switch (curveType) {
            case 524289:
                if (bits == 256) {
                    return 1;
                }
                if (bits == 384) {
                    return 384;
                }
                if (bits == 521) {
                    return 521;
                }
                // A known curve with an unlisted size breaks out here and throws the same
                // exception as an unknown curve.
                break;
            case 524292:
                if (bits == 256) {
                    return 3;
                }
                if (bits == 384) {
                    return 4;
                }
                if (bits == 512) {
                    return 5;
                }
                break;
            case 524295:
                if (bits == 192) {
                    return 192;
                }
                break;
            case 524296:
                if (bits == 256) {
                    return 2;
                }
                break;
            default:
                break;
        }
        throw new IllegalArgumentException("Unsupported curve, bits=" + bits + ",curve:" + curveType);
    }

    public static int v3ToV5CurveType(int bits) {
        switch (bits) {
            case 1:
                return 524289;
            case 2:
                return 524296;
            case 3:
            case 4:
            case 5:
                return 524292;
            // Values 384 and 521 both map to one curve type, because v5ToV3Bits only produces them
            // for curve 524289.
            case 384:
                return 524289;
            case 521:
                return 524289;
            case 192:
                return 524295;
        }
        throw new IllegalArgumentException("Unsupported curve, bits=" + bits);
    }

    public static int v3ToV5Bits(int bits) {
        switch (bits) {
            case 1:
            case 2:
            case 3:
                return 256;
            case 4:
                return 384;
            case 5:
                return 512;
            case 384:
            case 521:
            case 192:
                return bits;
        }
        throw new IllegalArgumentException("Unsupported curve, bits=" + bits);
    }

    /**
     * Curve type 524293 is reachable from V4, but v5ToV3Bits rejects it, so it has no V3 value.
     */
    public static int v4ToV5CurveType(int curveType) {
        switch (curveType) {
            case 0:
                return 524289;
            case 1:
                return 524292;
            case 2:
                return 524293;
            default:
                throw new IllegalArgumentException("Unsupported curve, curveType=" + curveType);
        }
    }

    public static int v5ToV4CurveType(int curveType) {
        switch (curveType) {
            case 524289:
                return 0;
            case 524292:
                return 1;
            case 524293:
                return 2;
            default:
                throw new IllegalArgumentException("v4 Unsupported curve, curveType=" + curveType);
        }
    }
}
