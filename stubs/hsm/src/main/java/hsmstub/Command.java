package hsmstub;

/**
 * Part of the HSM stand-in ({@link HsmStandIn}), not of the SDK.
 * The handler of one command code: reads the request's fields and computes the answer.
 */
interface Command {
    Reply handle(Message request, Session session) throws Exception;
}
