package stubserver;

/**
 * Answers one request of the stub server. The returned object is sent as JSON (Gson) with status
 * 200; return a {@link Reply} to choose the status, or to send bytes.
 */
public interface Handler {
    Object handle(Request r) throws Exception;
}
