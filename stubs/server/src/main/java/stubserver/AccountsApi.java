package stubserver;

/**
 * Endpoints of the accounts area: sign up, confirm, log in, log out, email and password.
 */
class AccountsApi {
    // Filled by issue 3.
    static void register(StubServer s) {
    }
}
