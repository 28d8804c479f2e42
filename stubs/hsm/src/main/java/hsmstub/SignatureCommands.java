package hsmstub;

/**
 * The stand-in's DSA, ECDSA (with ECIES and ECDH) and EdDSA.
 */
final class SignatureCommands implements Family {
    @Override
    public void register(HsmStandIn hsm) {
    }
}
