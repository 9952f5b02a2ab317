package ProxyYoutube;

import Modelo.Cancion;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Utils;

/**
 * Searches videos with the YouTube Data API v3. Songs come back with server 2 and the video id as
 * id.
 */
public class ProxyYoutube_2 {

    private static final String API_KEY = "YOUR_YOUTUBE_API_KEY";
    private static final String URLBUSQUEDA = "https://www.googleapis.com/youtube/v3/search?part=snippet&type=video&maxResults=%d&q=%s&key=%s";
    private static final int NUM_RESULTADOS = 20;

    /**
     * The API pages by token: the token of page n comes with page n-1, so it is kept per query
     * and page, and a page asked for before its token is known fetches the pages before it.
     */
    private static final HashMap<String, String> pageTokens = new HashMap<String, String>();

    /**
     * A failed request throws; a page past the last one gives an empty list.
     */
    public ArrayList<Cancion> Buscar(String cadena, int numPagina) throws IOException, JSONException {
        String url = String.format(URLBUSQUEDA, NUM_RESULTADOS, URLEncoder.encode(cadena, "utf-8"), API_KEY);
        if (numPagina > 1) {
            String key = cadena + "|" + numPagina;
            if (!pageTokens.containsKey(key) && Buscar(cadena, numPagina - 1).size() == 0)
                return new ArrayList<Cancion>();
            if (pageTokens.get(key) == null)
                return new ArrayList<Cancion>();
            url += "&pageToken=" + URLEncoder.encode(pageTokens.get(key), "utf-8");
        }
        JSONObject respuesta = new JSONObject(Utils.getString(url));
        pageTokens.put(cadena + "|" + (numPagina + 1), respuesta.optString("nextPageToken", null));

        ArrayList<Cancion> canciones = new ArrayList<Cancion>();
        JSONArray items = respuesta.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            canciones.add(ParsearCancion(items.getJSONObject(i)));
        }
        return canciones;
    }

    private Cancion ParsearCancion(JSONObject item) throws JSONException {
        JSONObject snippet = item.getJSONObject("snippet");
        JSONObject thumbnails = snippet.optJSONObject("thumbnails");
        Cancion c = new Cancion();
        c.setServer(2);
        c.setId(item.getJSONObject("id").getString("videoId"));
        c.setTitulo(snippet.getString("title"));
        c.setGrupo(snippet.optString("channelTitle", ""));
        // The search answer carries no length or bit rate.
        c.setDuracion("--:--");
        c.setBitRate("---kbps");
        c.setTrackType("");
        c.setVideoUrl("https://www.youtube.com/watch?v=" + c.getId());
        c.setImg(Thumbnail(thumbnails, "default"));
        c.setImg300(Thumbnail(thumbnails, "medium"));
        c.setImg500(Thumbnail(thumbnails, "high"));
        return c;
    }

    /**
     * The text "null" when the size is missing, the adapters' mark for "no artwork".
     */
    private String Thumbnail(JSONObject thumbnails, String size) throws JSONException {
        if (thumbnails == null || !thumbnails.has(size)) return "null";
        return thumbnails.getJSONObject(size).getString("url");
    }
}
