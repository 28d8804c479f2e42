package hsmstub;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the HSM stand-in ({@link HsmStandIn}), not of the SDK.
 * The state of one client connection: whether it has logged in, and what commands keep
 * between calls on it (such as a running hash).
 */
final class Session {
    boolean loggedIn;
    final Map<String, Object> values = new HashMap<>();
}
