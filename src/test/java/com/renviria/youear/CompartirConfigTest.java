/*
 * Robolectric tests of sharing a player list as a link, of the remote config fetched at start, and
 * of the ads. The sharing test queues two YouTube results, long-presses share to get a short link,
 * then opens that link once with the app off and once while it runs, reading the player list each
 * time. setUp leaves starting the app to each test, since the link-encoding test needs no running
 * app.
 */
package com.renviria.youear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Modelo.Cancion;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import utils.CodeUrl;
import utils.Preferencias;
import utils.Utils;

@RunWith(AppRunner.class)
public class CompartirConfigTest {

    private Telefono telefono;

    @Before
    public void setUp() {
        telefono = new Telefono();
    }

    @After
    public void tearDown() {
        telefono.Apagar();
    }

    /**
     * The last adapter item is left out, as Filas does in the favourites tests, since the player
     * list carries one item past its songs.
     */
    private ArrayList<Cancion> Lista() {
        telefono.Pagina("Reproductor");
        ListView lista = telefono.ListaVisible();
        ArrayList<Cancion> canciones = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount() - 1; i++) canciones.add((Cancion) lista.getItemAtPosition(i));
        return canciones;
    }

    @Test
    public void aSharedLinkOpensTheSongsInThePlayerAtStartAndWhileRunning() throws Exception {
        telefono.Arrancar();
        telefono.BuscarEn("YouTube", "amor");
        telefono.Fila(0, false);
        telefono.Esperar();
        telefono.Pagina("Buscar");
        telefono.Tocar("imgMenu@1");
        telefono.Dialogo("Añadir a la lista de reproducción");
        telefono.Pagina("Reproductor");
        telefono.TocarLargo("btnShare");
        telefono.Esperar();
        // The share text holds each queued song as title - group, joined by slashes, followed by
        // the short link that group 1 captures.
        Matcher m = Pattern.compile("Canción de amor - Los Lunes/Amor de verano - Marea Baja/(http://tinyurl.com/\\w+)").matcher(telefono.Eventos());
        assertTrue(m.find());
        String enlace = m.group(1);

        telefono.Apagar();
        telefono.Abrir(enlace);
        assertTrue(telefono.Eventos().contains("navegador abre: musica://canciones?lista=%5B%7B%22Id%22%3A%22ytAmor00001%22"));
        telefono.Esperar();
        ArrayList<Cancion> canciones = Lista();
        assertEquals(2, canciones.size());
        Cancion c = canciones.get(1);
        assertEquals("ytAmor00002", c.getId());
        assertEquals("Amor de verano", c.getTitulo());
        // A song from the link has no duration, "--:--", an image URL built from its YouTube id,
        // and server 2; its group is empty on the player, hence "Canción de amor - ".
        assertEquals("--:--", c.getDuracion());
        assertEquals("https://i.ytimg.com/vi/ytAmor00002/default.jpg", c.getImg());
        assertEquals(2, c.getServer());
        assertEquals("Canción de amor - ", telefono.Texto("songName"));
        assertTrue(telefono.servicio.getmMediaPlayer().isPlaying());

        // While running, from another page.
        telefono.Tocar("media_ff");
        telefono.Esperar();
        assertEquals("Amor de verano - ", telefono.Texto("songName"));
        telefono.Pagina("Favoritos");
        telefono.Abrir(enlace);
        telefono.Esperar();
        assertEquals("Canción de amor - ", telefono.Texto("songName"));
        assertEquals(2, Lista().size());
    }

    @Test
    public void theLinkKeepsEachSongAndDropsHashFromTrackTypes() {
        Cancion c = FavoritosDescargasTest.Cancion("1003", "Amor a medianoche", "lucia.beats", 0);
        c.setTrackType("#pop");
        ArrayList<Cancion> lista = new ArrayList<>();
        lista.add(c);
        lista.add(FavoritosDescargasTest.Cancion("ge1a2b3", "Amor de barrio", "Grupo Sur", 1));
        // getSchemeUrl strips the # from the passed song's own track type, and the JSON it returns
        // reads back as two songs without the group.
        Cancion[] vuelta = new Gson().fromJson(CodeUrl.getSchemeUrl(lista), Cancion[].class);
        assertEquals("pop", c.getTrackType());
        assertEquals(2, vuelta.length);
        assertEquals("1003", vuelta[0].getId());
        assertEquals("Amor a medianoche", vuelta[0].getTitulo());
        assertEquals("03:00", vuelta[0].getDuracion());
        assertEquals("null", vuelta[0].getImg());
        assertEquals(1, vuelta[1].getServer());
        assertEquals(null, vuelta[0].getGrupo());
    }

    @Test
    public void theConfigIsFetchedOncePerDayAndItsValuesSteerTheApp() {
        telefono.Arrancar();
        telefono.Esperar();
        assertEquals(Utils.getIntDay(), (int) Preferencias.getDiaConfig(telefono.app));
        assertTrue(Preferencias.getLongpressdownavailable(telefono.app));
        assertEquals("ca-app-pub-0000000000000000/0000000002", Preferencias.getAdmobinterstitial(telefono.app));
        assertEquals("tappx-stub-interstitial", Preferencias.getTappxinterstitial(telefono.app));

        // A value changed on the same day survives the restart, so the config is not fetched
        // again.
        Preferencias.setLongpressdownavailable(telefono.app, false);
        telefono.Reiniciar();
        telefono.Esperar();
        assertFalse(Preferencias.getLongpressdownavailable(telefono.app));

        // A day later it is fetched again.
        Preferencias.saveDiaConfig(telefono.app, Utils.getIntDay() - 1);
        telefono.Reiniciar();
        telefono.Esperar();
        // The fetched config overwrites the local false, so the value read back is true again.
        assertTrue(Preferencias.getLongpressdownavailable(telefono.app));
    }

    @Test
    public void bannersShowAndTheInterstitialFollowsServeradv() {
        telefono.Arrancar();
        telefono.Esperar();
        telefono.Pagina("Descargas");
        assertTrue(telefono.Buscar("adView") instanceof AdView);

        Cancion c = FavoritosDescargasTest.Cancion("1001", "Amor en la ciudad", "dj_norte", 0);
        // serveradv 1 shows the AdMob interstitial and 2 the Tappx one; each round closes it, then
        // checks the banner and the path preview built as title-group.mp3.
        for (int serveradv = 1; serveradv <= 2; serveradv++) {
            Preferencias.setServeradv(telefono.app, serveradv);
            Intent i = new Intent(telefono.Principal(), pedirTituloCancionDescargas.class);
            i.putExtra("cancion", (android.os.Parcelable) c);
            telefono.Principal().startActivity(i);
            telefono.Procesar();
            assertTrue(telefono.Pantalla().contains(serveradv == 1 ? "Anuncio intersticial (AdMob)" : "Anuncio intersticial (Tappx)"));
            telefono.Dialogo("Cerrar");
            assertNotNull(telefono.Buscar("adView"));
            telefono.Escribir("edtTituloGuardar", "Otro");
            assertTrue(telefono.Texto("tvInfoPath").endsWith("Otro-dj_norte.mp3"));
            telefono.Atras();
        }
    }
}
