package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * Today as yyyyMMdd, so a later day always gives a larger number.
     */
    public static int getIntDay() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    /**
     * Lines are joined with no separator, like the other readers of the app.
     */
    public static String convertToString(InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * The body of a GET answered with 200; any other answer is an IOException.
     */
    public static String getString(String url) throws IOException {
        HttpURLConnection huc = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (huc.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + huc.getResponseCode() + " " + url);
            return convertToString(huc.getInputStream());
        } finally {
            huc.disconnect();
        }
    }

    /**
     * Drops the characters a file name can't hold, e.g. "AC/DC: Live?" gives "ACDC Live".
     */
    public static String QuitarCaracteresEspeciales(String texto) {
        if (texto == null) return "";
        return texto.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }
}
