package stubserver;

/**
 * Endpoints of the settings area: language, feedback, push notifications, social sign-in.
 */
class SettingsApi {
    // Filled by issue 8.
    static void register(StubServer s) {
    }
}
