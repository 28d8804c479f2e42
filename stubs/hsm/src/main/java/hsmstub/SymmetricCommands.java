package hsmstub;

/**
 * The stand-in's symmetric ciphers by index, external key and handle; GCM/CCM; key generation, import, session keys, key check value, delete.
 */
final class SymmetricCommands implements Family {
    @Override
    public void register(HsmStandIn hsm) {
    }
}
