package hsmstub;

/**
 * Part of the HSM stand-in ({@link HsmStandIn}), not of the SDK.
 * One family of device commands (RSA, SM2, symmetric, ...): registers its handlers, and may
 * put the internal keys it starts with into the key store.
 */
interface Family {
    void register(HsmStandIn hsm) throws Exception;
}
