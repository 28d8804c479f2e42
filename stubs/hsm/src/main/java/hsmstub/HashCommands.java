package hsmstub;

/**
 * The stand-in's hash (one-shot and init/update/final), MAC, CMAC, HMAC and PBKDF2.
 */
final class HashCommands implements Family {
    @Override
    public void register(HsmStandIn hsm) {
    }
}
