package hsmstub;

/**
 * The stand-in's blockchain (BC) keys with PIN, ECDSA sign/verify and BIP paths.
 */
final class BlockchainCommands implements Family {
    @Override
    public void register(HsmStandIn hsm) {
    }
}
