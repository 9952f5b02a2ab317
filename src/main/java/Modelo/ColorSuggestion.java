package Modelo;

/**
 * One recent search query, offered again in the search field.
 */
public class ColorSuggestion {

    private final String mSuggestion;

    public ColorSuggestion(String suggestion) {
        this.mSuggestion = suggestion;
    }

    public String getBody() {
        return mSuggestion;
    }

    @Override
    public String toString() {
        return mSuggestion;
    }
}
