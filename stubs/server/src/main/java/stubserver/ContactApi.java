package stubserver;

/**
 * Endpoints of the contact area: messages, friends, kisses, gifts, blacklist, files, spam.
 */
class ContactApi {
    // Filled by issue 6.
    static void register(StubServer s) {
    }
}
