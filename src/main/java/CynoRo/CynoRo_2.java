/*
 * Searches a remote music site by scraping its mobile HTML pages and turns each song entry into a
 * Cancion. Buscar builds the search URL from the query and page number. ObtenerListaCanciones
 * fetches that URL twice, so that the second request carries the session cookie returned by the
 * first, then splits the page on a list marker and hands each song chunk to ParsearCancion. The
 * cookie is shared through Preferencias, and a failed fetch clears it. ObtenerMp3 and
 * GetStringMp3ForUrl turn a song id into an audio URL, the latter by reading the redirect target
 * the server answers with.
 */
package CynoRo;

import Modelo.Cancion;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import utils.Preferencias;

public class CynoRo_2 {

    /**
     * In these templates %s is filled with a song id through String.format, while the search base
     * below is joined to the encoded query by plain concatenation.
     */
    private String URLLISTENCANCION = "http://m.goear.com/listen/%s";
    private String UrlBusqueda = "http://m.goear.com/search/";
    private String URLBASEMP3 = "http://m.goear.com/action/sound/get/%s";
    /**
     * Result pages are split on this marker; every chunk after the first is a candidate entry, and
     * only chunks containing keyEsCancion are parsed as songs.
     */
    private String keyResultList = "list-group";
    private String keySoundItem = "-item";
    private String keyEsCancion = keySoundItem;
    private String keyNoEsCancion = "xxx";
    /**
     * Every Buscar call overwrites this field, so it holds the page number of the latest search.
     */
    private int NumPagina;
    private Context mContext;
    /**
     * Page 1 requests the bare search URL, and any other page appends the page number minus one.
     * For example, Buscar("foo bar", 3) fetches the search base followed by foo-bar/2. An empty
     * query leaves UrlBusquedaOk as an empty string, which is passed on unchanged as the URL.
     */
    public ArrayList<Cancion> Buscar(String cadena, int numPagina) {
        String CadenaBusquedaOk = ConvertirCadenaBusqueda(cadena);
        String UrlBusquedaOk = "";
        NumPagina = numPagina;
        if (!CadenaBusquedaOk.equals(""))
            UrlBusquedaOk = UrlBusqueda + CadenaBusquedaOk;
        if (NumPagina != 1)
            return ObtenerListaCanciones(UrlBusquedaOk + "/" + (NumPagina - 1));
        else
            return ObtenerListaCanciones(UrlBusquedaOk);
    }

    /**
     * Spaces become hyphens and the rest is URL-encoded. A null argument throws
     * NullPointerException.
     */
    private String ConvertirCadenaBusqueda(String cadena) {
        // Returning the empty string lets Buscar see that no search path should be appended.
        if (cadena.equals(""))
            return "";
        // For example, "Rock & Roll" becomes "Rock-&-Roll" and then "Rock-%26-Roll", because
        // Uri.encode leaves letters, digits and '-' as they are.
        return Uri.encode(cadena.replace(' ', '-'));
    }

    private Cancion getCancion(String id) {
        InputStream inputStream = null;
        String result = "";
        String[] lineas;
        Cancion cancionAux = null;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet mHttpGet = new HttpGet(String.format(URLLISTENCANCION, id));
            HttpResponse mHttpResponse = httpClient.execute(mHttpGet);

            // receive response as inputStream
            inputStream = mHttpResponse.getEntity().getContent();

            result = convertToString(inputStream);
            lineas = result.split(keyResultList);
            cancionAux = ParsearCancionListen(id, lineas[1]);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("Error IllegalArgumentException");
        }
        httpClient.getConnectionManager().shutdown();
        return cancionAux;
    }

    /**
     * Makes two GETs on one client. The first only harvests the set-cookie header and stores it,
     * and the second sends that cookie back and yields the HTML that is parsed. It returns an
     * empty list when the request or the read fails.
     */
    private ArrayList<Cancion> ObtenerListaCanciones(String urlBusqueda) {
        InputStream inputStream = null;
        String result = "";
        String[] lineas;
        ArrayList<Cancion> CancionesAux = new ArrayList<Cancion>();
        HttpClient httpClient = new DefaultHttpClient();
        try {

            //Obtenemos la cookie
            HttpGet mHttpGet = new HttpGet(urlBusqueda);
            HttpResponse mHttpResponse;
            mHttpResponse = httpClient.execute(mHttpGet);
            // A response with no set-cookie header makes index 0 throw
            // ArrayIndexOutOfBoundsException; none of the catches below handle it, so it reaches
            // the caller.
            Header externalHeaders[] = mHttpResponse.getHeaders("set-cookie");
            Header ExternalHeader = externalHeaders[0];
            Preferencias.setCookieGoear(ExternalHeader.getValue());
            // The first body is discarded only to release the client's connection, which the
            // second request on the same client needs.
            mHttpResponse.getEntity().consumeContent();


            //add request header
            HttpGet mHttpGet2 = new HttpGet(urlBusqueda);
            // The value is read back from Preferencias, so the header carries the cookie just
            // stored from the first response.
            mHttpGet2.setHeader("Cookie",Preferencias.getCookieGoear());

           mHttpResponse = httpClient.execute(mHttpGet2);

            // receive response as inputStream
            inputStream = mHttpResponse.getEntity().getContent();

            // convert inputstream to string
            result = convertToString(inputStream);

            // The whole page is one string here, so a page with three list markers splits into
            // four chunks.
            lineas = result.split(keyResultList);

            // Starting at 1 skips the text that precedes the first list marker.
            for (int i = 1; i < lineas.length; i++) {
                if (lineas[i].contains(keyEsCancion))
                    CancionesAux.add(ParsearCancion(lineas[i]));
            }
        } catch (ClientProtocolException e) {
            // Every IOException or protocol error comes from fetching or reading, before any song
            // is added. The stored cookie is cleared and the list goes back empty.
            Preferencias.setCookieGoear("");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Preferencias.setCookieGoear("");
        }
        catch (IllegalArgumentException e)
        {
            // HttpGet throws IllegalArgumentException for a string it cannot parse as a URI. The
            // cookie is cleared and a generic exception is rethrown, so the caller sees a failure
            // instead of an empty list.
            Preferencias.setCookieGoear("");
            e.printStackTrace();
            throw new IllegalArgumentException("Error IllegalArgumentException");
        }
        // Shutting down the connection manager closes this client's connections; the line runs on
        // success and after either of the two handled catches.
        httpClient.getConnectionManager().shutdown();
        return CancionesAux;
    }

    /**
     * Only the id and the title come from the chunk; every other field gets a fixed placeholder
     * and the server is 1. If ParsearTitulo throws, the exception is logged and the Cancion is
     * returned with only the server and the id set.
     */
    private Cancion ParsearCancion(String html) {
        Cancion c = new Cancion();
        String imgOk;
        try {
            c.setServer(1);
            c.setId(ParseId(html));
            c.setTitulo(ParsearTitulo(html));
            c.setGrupo("#1");
            c.setDuracion("--:--");
            imgOk = "http://m.goear.com/band/picture/nodata.png";
            c.setImg(imgOk);
            c.setImg500(imgOk);
            c.setImg300(imgOk);
            c.setBitRate("---kbps");
            c.setTrackType("");
            c.setVideoUrl("none");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return c;
    }

    /**
     * Takes the text between the first "listen/" and the next "/"; for a chunk holding
     * listen/ab12/some-title the id is ab12.
     */
    private String ParseId(String html) {
        String Id = null ;
        try {
            String[] lineas = html.split("listen/");
            Id = lineas[1].split("/")[0];
        }
        catch (Exception e)
        {
            Id = e.getMessage();
        }
        return Id;
    }

    private String ParseImg(String html) {
        String[] lineas = html.split("soundpicture");
        String Img = lineas[0].split("\"")[1] + "soundpicture";
        Img = Img + lineas[1].split("\"")[1];
        return Img;
    }

    /**
     * For <a href="x">Song</a>, the text after href= is "x">Song</a>; the piece after its first
     * '>' is Song</a, and the text before '<' gives Song.
     */
    private String ParsearTitulo(String html) {
        String Titulo = html.split("href=")[1]
                .split(">")[1].split("<")[0];
        return Titulo;
    }

    private String ParsearGrupo(String html) {

        String[] lineas = html.split("band_name");
        String Grupo = lineas[1].split(">")[1].split("<")[0];
        return Grupo;
    }

    private String ParsearDuracion(String html) {

        String[] lineas = html.split("title=\"Duración\"");
        String Duration = lineas[1].split(">")[1].split("<")[0];
        return Duration;
    }

    private String ParsearBitRate(String html) {

        String[] lineas = html.split("title=\"Kbps\"");
        String BitRate = lineas[1].split(">")[1].split("<")[0];
        return BitRate + " Kbps";
    }

    /**
     * Only formats the id into the audio URL template; unlike GetStringMp3ForUrl it makes no
     * request.
     */
    public String ObtenerMp3(String id) {
        return String.format(URLBASEMP3, id);
    }

    /**
     * readLine drops line terminators and the lines are appended with nothing between them, so the
     * page becomes one line and split markers cannot be broken by a newline. Bytes are decoded
     * with the platform default charset, since the reader is given none.
     */
    private String convertToString(InputStream inputStream) throws IOException {

        StringBuilder stringBuilder = new StringBuilder();

        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream));
        String line;

        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        return stringBuilder.toString();
    }

    private Cancion ParsearCancionListen(String id, String html) {
        Cancion c = new Cancion();
        String imgOk;
        try {

           c.setServer(1);
            c.setId(id);
            c.setTitulo(ParsearTituloListen(html));
            c.setGrupo(ParsearGrupoListen(html));
            c.setDuracion(ParsearDuracionListen(html));

            imgOk = "http://www.goear.com/band/picture/"+URLEncoder.encode(c.getGrupo(),"utf-8");
            c.setImg(imgOk);
            c.setImg500(imgOk);
            c.setImg300(imgOk);
            c.setTrackType("");
            c.setVideoUrl("none");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return c;
    }

    private String ParsearDuracionListen(String html) {
        String[] lineas = html.split("title=\"Duración\"");
        String Duration = lineas[1].split(">")[1].split("<")[0];
        return Duration;
    }

    private String ParsearGrupoListen(String html) {
        String[] lineas = html.split("band_name");
        String Grupo = lineas[1].split(">")[1].split("<")[0];
        return Grupo;
    }

    private String ParsearTituloListen(String html) {
        String[] lineas = html.split("<h4>");
        String Titulo = lineas[1].split("href=")[1].split(">")[1].split("<")[0];
        return Titulo;
    }

    /**
     * Requests the audio URL for the id and returns the Location header when the status is 301,
     * 302 or 303. A 200, any other status, or a MalformedURLException or IOException yields an
     * empty string.
     */
    public String GetStringMp3ForUrl(String id)
    {
        String url = String.format(URLBASEMP3, id);
        URL urlO;
        HttpURLConnection huc ;
        int status;
        String urlOk = "" ;
        InputStream is = null;

        try {
            urlO = new URL(url);
            huc = (HttpURLConnection) urlO.openConnection ();
            // Redirects are turned off so the first response's Location header can be read instead
            // of being followed.
            huc.setInstanceFollowRedirects(false) ;
            boolean redirect = false;
            status = huc.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
                // Every non-200 status is logged, whether or not it is a redirect.
                Log.v("doInBackground" ,
                        "Server returned HTTP " + huc.getResponseCode()
                                + " " + huc.getResponseMessage());

            }

            if (redirect) {
                // get redirect url from "location" header field
                urlOk = huc.getHeaderField("Location");
            }
            huc.disconnect();

            return urlOk;
        } catch (MalformedURLException mue)
        {
            mue.printStackTrace();
        }
        catch (IOException ioe){
            ioe.printStackTrace();
        }
        finally {
            // release resources as needed
            if (is != null) {
                try {
                    is.close ();
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return urlOk;
    }
}
