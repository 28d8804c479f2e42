package hsmstub;

/**
 * The stand-in's SM2: export, key pairs, encrypt/decrypt, sign/verify, import, enveloped import, agreement, point arithmetic.
 */
final class Sm2Commands implements Family {
    @Override
    public void register(HsmStandIn hsm) {
    }
}
