package couk.basedating.api.models;

/**
 * One message of an API reply: the name the server gives it (a field or an error code) and its
 * text.
 */
public class ApiMessage {
    private String name;
    private String text;

    public ApiMessage(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
