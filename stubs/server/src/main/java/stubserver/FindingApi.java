package stubserver;

/**
 * Endpoints of the finding area: search and results, nearest members, guests, likes.
 */
class FindingApi {
    // Filled by issue 5.
    static void register(StubServer s) {
    }
}
