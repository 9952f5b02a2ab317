package ProxySoundCloud;

import Modelo.Cancion;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Utils;

/**
 * Searches SoundCloud's public API. Songs come back with server 0 and the track id as id.
 */
public class ProxySoundCloud_2 {

    private static final String CLIENT_ID = "YOUR_SOUNDCLOUD_CLIENT_ID";
    private static final String URLBUSQUEDA = "https://api.soundcloud.com/tracks?client_id=%s&q=%s&limit=%d&offset=%d";
    private static final String URLSTREAM = "https://api.soundcloud.com/tracks/%s/stream?client_id=%s";
    private static final int NUM_RESULTADOS = 20;

    /**
     * Page 1 starts at offset 0, page n at (n-1) * 20. A failed request throws, so the caller can
     * tell it from an empty result.
     */
    public ArrayList<Cancion> Buscar(String cadena, int numPagina) throws IOException, JSONException {
        String url = String.format(URLBUSQUEDA, CLIENT_ID, URLEncoder.encode(cadena, "utf-8"),
                NUM_RESULTADOS, (numPagina - 1) * NUM_RESULTADOS);
        JSONArray tracks = new JSONArray(Utils.getString(url));
        ArrayList<Cancion> canciones = new ArrayList<Cancion>();
        for (int i = 0; i < tracks.length(); i++) {
            canciones.add(ParsearCancion(tracks.getJSONObject(i)));
        }
        return canciones;
    }

    /**
     * Only formats the stream URL; the API answers it with a redirect to the mp3.
     */
    public String ObtenerMp3(String id) {
        return String.format(URLSTREAM, id, CLIENT_ID);
    }

    private Cancion ParsearCancion(JSONObject track) throws JSONException {
        Cancion c = new Cancion();
        c.setServer(0);
        c.setId(String.valueOf(track.getLong("id")));
        c.setTitulo(track.getString("title"));
        c.setGrupo(track.getJSONObject("user").getString("username"));
        long ms = track.optLong("duration", 0);
        c.setDuracion(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(ms), TimeUnit.MILLISECONDS.toSeconds(ms) % 60));
        c.setBitRate("128 Kbps");
        String genero = track.optString("genre", "");
        c.setTrackType(genero.equals("") || genero.equals("null") ? "" : "#" + genero);
        c.setVideoUrl(track.optString("permalink_url", "none"));
        // Artwork is "large" (100x100); the same URL names the bigger sizes. No artwork is the
        // text "null", which the adapters read as "show the placeholder".
        String img = track.isNull("artwork_url") ? "null" : track.getString("artwork_url");
        c.setImg(img);
        c.setImg300(img.replace("large", "t300x300"));
        c.setImg500(img.replace("large", "t500x500"));
        return c;
    }
}
