package Modelo;

/**
 * One recent search query, offered again in the search field.
 */
public class ColorSuggestion {

    private final String mColorName;

    public ColorSuggestion(String suggestion) {
        this.mColorName = suggestion;
    }

    public String getBody() {
        return mColorName;
    }

    @Override
    public String toString() {
        return mColorName;
    }
}
