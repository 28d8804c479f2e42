package hsmstub;

/**
 * An SDR error code that the stand-in answers instead of a result.
 */
final class HsmError extends Exception {
    private static final long serialVersionUID = 1L;

    static final int SDR_UNKNOWERR = 0x01000001;
    static final int SDR_NOTSUPPORT = 0x01000002;
    static final int SDR_PARDENY = 0x01000007;
    static final int SDR_KEYNOTEXIST = 0x01000008;
    static final int SDR_ALGNOTSUPPORT = 0x01000009;
    static final int SDR_PKOPERR = 0x0100000B;
    static final int SDR_SKOPERR = 0x0100000C;
    static final int SDR_VERIFYERR = 0x0100000E;
    static final int SDR_SYMOPERR = 0x0100000F;
    static final int SDR_FILESIZEERR = 0x01000011;
    static final int SDR_FILENOEXIST = 0x01000012;
    static final int SDR_FILEOFSERR = 0x01000013;
    static final int SDR_KEYERR = 0x01000015;
    static final int SDR_PRKRERR = 0x01000018;
    static final int SDR_MACERR = 0x01000019;
    static final int SDR_FILEEXSITS = 0x0100001A;
    static final int SDR_INARGERR = 0x0100001D;
    static final int SDR_SM2_VERIFYERR = 0x0100050E; // HSMCmd.sm2Verify reads it as "does not verify"
    static final int SDR_SM9_VERIFYERR = 0x01000559; // HSMCmd.verify_SM9 reads it as "does not verify"

    final int code;

    HsmError(int code, String message) {
        super(message);
        this.code = code;
    }
}
