/*
 * Tests the background fetchers and the three search clients by calling them directly, with a
 * started Telefono supplying the main activity that some tasks need. Mp3Youtube and GetString both
 * register a delegate that copies the result into a one-element array, run the task, call Esperar,
 * and only then read the array, so the callback has already run. The expected ids, titles and
 * links are the fixed answers of the stub servers. Each test starts the app in setUp and closes it
 * in tearDown.
 */
package com.renviria.youear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import CynoRo.CynoRo_2;

import Modelo.Cancion;

import ProxySoundCloud.ProxySoundCloud_2;

import ProxyYoutube.ProxyYoutube_2;

import asyncTasks.HttpGetStringAsync;
import asyncTasks.ObtenerMp3OkGoEar;
import asyncTasks.ObtenerMp3Youtube;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The parts nothing in the app starts, and the search clients, against the stub servers. */
@RunWith(AppRunner.class)
public class PartesTest {

    /**
     * A new app instance for each test; setUp starts it and waits before any test code uses
     * Principal().
     */
    private Telefono telefono;

    @Before
    public void setUp() {
        telefono = new Telefono();
        telefono.Arrancar();
        telefono.Esperar();
    }

    @After
    public void tearDown() {
        telefono.Apagar();
    }

    private String Mp3Youtube(String id) {
        // A one-element array lets the anonymous delegate write a result the method can return; it
        // stays null if the callback never fires.
        final String[] url = {null};
        ObtenerMp3Youtube tarea = new ObtenerMp3Youtube(telefono.Principal());
        tarea.delegate = new ObtenerMp3Youtube.AsyncResponse() {
            public void mp3EncontradoYoutube(String mp3Ok) {
                url[0] = mp3Ok;
            }

            public void descargaCanceladaYouyube() {
            }
        };
        // Server 2 is the number the YouTube client gives its songs, as
        // youTubeSearchPagesByTokenAndMapsFields checks.
        tarea.execute(FavoritosDescargasTest.Cancion(id, "", "", 2));
        // Esperar lets the task finish and call the delegate; reading url[0] earlier could give
        // null.
        telefono.Esperar();
        return url[0];
    }

    private String GetString(String uri) {
        // The sentinel tells apart a callback that never ran from one that ran with null; the null
        // checks below only pass if the callback fired.
        final String[] cuerpo = {"sin respuesta"};
        HttpGetStringAsync tarea = new HttpGetStringAsync(telefono.Principal());
        tarea.delegate = new HttpGetStringAsync.AsyncResponseHttpGetStringAsync() {
            public void resultGetString(String result) {
                cuerpo[0] = result;
            }

            public void cancel() {
            }
        };
        tarea.execute(uri);
        telefono.Esperar();
        return cuerpo[0];
    }

    @Test
    public void obtenerMp3YoutubeTakesThePageLinkUntilTheJsonHasOne() {
        // The two calls on one id expect different links, so the stub answers them in turn;
        // swapping or repeating the lines changes what each call sees.
        assertEquals("http://www.youtubeinmp3.com/download/get/?i=ytAmor00004&j=2", Mp3Youtube("ytAmor00004"));
        assertEquals("http://www.youtubeinmp3.com/download/get/?i=ytAmor00004&j=1", Mp3Youtube("ytAmor00004"));
    }

    @Test
    public void goEarRedirectsAreRead() throws Exception {
        Cancion c = FavoritosDescargasTest.Cancion("ge7e8f9", "", "", 1);
        // get() returns the task's result directly, with no delegate and no Esperar.
        assertEquals("http://m.goear.com/mp3/ge7e8f9.mp3", new ObtenerMp3OkGoEar().execute(c).get());
        CynoRo_2 cynoRo = new CynoRo_2();
        // ObtenerMp3 gives the action link for the id, while GetStringMp3ForUrl gives the link it
        // leads to, or an empty string when there is none, as for "nada".
        assertEquals("http://m.goear.com/action/sound/get/ge7e8f9", cynoRo.ObtenerMp3("ge7e8f9"));
        assertEquals("http://m.goear.com/mp3/ge7e8f9.mp3", cynoRo.GetStringMp3ForUrl("ge7e8f9"));
        assertEquals("", cynoRo.GetStringMp3ForUrl("nada"));
    }

    @Test
    public void httpGetStringAsyncGivesTheBodyOrNothing() {
        assertTrue(GetString("http://appconfig.example/configyouyt.json").contains("\"servermp4\": 1"));
        // A host that cannot resolve and a URI with a space both reach the callback with null
        // instead of a body.
        assertEquals(null, GetString("http://host.invalid/x"));
        assertEquals(null, GetString("http://appconfig.example/con espacio"));
    }

    @Test
    public void goEarSearchAsksPageNMinusOneAndReadsItems() {
        CynoRo_2 cynoRo = new CynoRo_2();
        ArrayList<Cancion> pagina1 = cynoRo.Buscar("amor", 1);
        assertEquals(3, pagina1.size());
        Cancion c = pagina1.get(0);
        assertEquals("ge1a2b3", c.getId());
        assertEquals("Amor de barrio", c.getTitulo());
        assertEquals(1, c.getServer());
        assertEquals("http://m.goear.com/band/picture/nodata.png", c.getImg500());
        // Page 2 starts with a different title, and a two-word query also gets results.
        assertEquals("Amor y olvido", cynoRo.Buscar("amor", 2).get(0).getTitulo());
        assertEquals("El amor llega", cynoRo.Buscar("el amor", 1).get(0).getTitulo());
    }

    @Test
    public void youTubeSearchPagesByTokenAndMapsFields() throws Exception {
        ProxyYoutube_2 proxy = new ProxyYoutube_2();
        ArrayList<Cancion> pagina1 = proxy.Buscar("amor", 1);
        assertEquals(3, pagina1.size());
        Cancion c = pagina1.get(0);
        assertEquals("ytAmor00001", c.getId());
        assertEquals("Los Lunes", c.getGrupo());
        assertEquals(2, c.getServer());
        assertEquals("https://i.ytimg.com/vi/ytAmor00001/default.jpg", c.getImg());
        assertEquals("https://i.ytimg.com/vi/ytAmor00001/high.jpg", c.getImg500());
        // A song without large artwork holds the four-letter string "null", not a null reference.
        assertEquals("null", pagina1.get(2).getImg500());
        // A fresh client still reaches page 2, so this case does not need page 1 fetched on the
        // same instance.
        assertEquals("Sin amor no hay baile", new ProxyYoutube_2().Buscar("amor", 2).get(0).getTitulo());
        // Past the last page, and for a query with no hits, the result is an empty list rather
        // than null.
        assertEquals(0, proxy.Buscar("amor", 3).size());
        assertEquals(0, proxy.Buscar("nada de nada", 1).size());
    }

    @Test
    public void soundCloudSearchPagesByOffsetAndMapsFields() throws Exception {
        ProxySoundCloud_2 proxy = new ProxySoundCloud_2();
        ArrayList<Cancion> pagina1 = proxy.Buscar("amor", 1);
        // Only two items come back; duration arrives as "mm:ss", the genre as "#pop" and the
        // server as 0, and page 2 is empty.
        assertEquals(2, pagina1.size());
        Cancion c = pagina1.get(0);
        assertEquals("1001", c.getId());
        assertEquals("dj_norte", c.getGrupo());
        assertEquals("03:18", c.getDuracion());
        assertEquals("#pop", c.getTrackType());
        assertEquals(0, c.getServer());
        assertEquals("https://i1.sndcdn.com/artworks-1001-t500x500.jpg", c.getImg500());
        assertEquals("null", pagina1.get(1).getImg());
        assertEquals(0, proxy.Buscar("amor", 2).size());
        assertEquals("https://api.soundcloud.com/tracks/1001/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID", proxy.ObtenerMp3("1001"));
    }
}
