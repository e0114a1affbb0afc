package stubserver;

/**
 * Endpoints of the payments area: account, services, packages, memberships, top-ups.
 */
class PaymentsApi {
    // Filled by issue 7.
    static void register(StubServer s) {
    }
}
