package hsmstub;

/**
 * The stand-in's SM9 master and user keys, sign/verify, encrypt/decrypt.
 */
final class Sm9Commands implements Family {
    @Override
    public void register(HsmStandIn hsm) {
    }
}
