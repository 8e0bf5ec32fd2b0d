package mic.app.gastosdiarios_clasico.models;

/**
 * A menu row: an icon with either a string resource (first constructor) or a plain text (second).
 */
public class ModelImageText {

    private final int resource;
    private final int textRes;
    private final String text;

    public ModelImageText(int resource, int textRes) {
        this.resource = resource;
        this.textRes = textRes;
        this.text = "";
    }

    public ModelImageText(String text, int resource) {
        this.resource = resource;
        this.textRes = 0;
        this.text = text;
    }

    public int getResource() {
        return resource;
    }

    public int getTextRes() {
        return textRes;
    }

    public String getText() {
        return text;
    }
}
