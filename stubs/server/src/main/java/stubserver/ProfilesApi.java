package stubserver;

/**
 * Endpoints of the profiles area: a member's profile, my profile, edit, photos and galleries.
 */
class ProfilesApi {
    // Filled by issue 4.
    static void register(StubServer s) {
    }
}
