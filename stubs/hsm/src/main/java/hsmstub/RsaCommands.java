package hsmstub;

/**
 * The stand-in's RSA: export public keys, internal/external key pairs, key operations, import, sync import.
 */
final class RsaCommands implements Family {
    @Override
    public void register(HsmStandIn hsm) {
    }
}
