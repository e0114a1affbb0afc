/*
 * Contract for one named request: its data is sent in a batch, and the reply part stored under its
 * name is passed back to handler.
 */
package couk.basedating.backend.models;

import java.util.Map;

public abstract class ARequest {

    public abstract void handler(Map<String, Object> data);
    public abstract Map<String, Object> getData();
    public abstract String getName();
}
