/*
 * Drives the player through Telefono the way a user would: search a source, tap a row to play,
 * then check the service's media player, the control icons, the notification text, the toasts and
 * the saved lists. TresCanciones builds the three-song queue that several tests share, in the
 * order "Canción de amor", "Amor de verano", "Amor eterno". Esperar after an action lets the
 * queued work finish before the asserts read the state. The tests subtract one from the list
 * adapter's count to get the number of songs. Each test starts a fresh app and closes it
 * afterwards.
 */
package com.renviria.youear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Favoritos.FavoritosBD;

import Modelo.Cancion;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import asyncTasks.GetMp4Yt;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import utils.Preferencias;

@RunWith(AppRunner.class)
public class ReproductorTest {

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

    /** Plays "Canción de amor" and queues the other two YouTube results with artwork. */
    private void TresCanciones() {
        // Row 0 plays first, then rows 1 and 2 are queued in turn; each loop returns to the search
        // page because the per-row menu image lives there.
        telefono.BuscarEn("YouTube", "amor");
        telefono.Fila(0, false);
        telefono.Esperar();
        for (int fila = 1; fila <= 2; fila++) {
            telefono.Pagina("Buscar");
            telefono.Tocar("imgMenu@" + fila);
            telefono.Dialogo("Añadir a la lista de reproducción");
        }
        telefono.Pagina("Reproductor");
    }

    private String Sonando() {
        // The label shows "title - artist", or a notice when nothing is selected.
        return telefono.Texto("songName");
    }

    private int Imagen(String id) {
        // Gives the resource id of the view's drawable; 0 means no resource image is set.
        return telefono.Imagen((ImageView) telefono.Buscar(id));
    }

    @Test
    public void playsThroughTheServiceWithPlayPauseAndSeek() {
        telefono.BuscarEn("YouTube", "amor");
        // Row 1 of the YouTube results is "Amor de verano".
        telefono.Fila(1, false);
        telefono.Esperar();
        assertEquals("Amor de verano - Marea Baja", Sonando());
        assertTrue(telefono.servicio.getmMediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_media_pause_cercle_big, Imagen("media_play"));
        assertEquals("Sonando:", telefono.Notificacion());
        telefono.Tiempo(3);
        // After 3 seconds of play, the position may read 3 to 5 seconds against the song's total
        // of 03:07.
        assertTrue(telefono.Texto("songDuration").matches("00:0[3-5] / 03:07"));
        assertTrue(telefono.Buscar("imgCancion") != null && Imagen("imgCancion") == 0);

        telefono.Tocar("media_play");
        assertFalse(telefono.servicio.getmMediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_media_play_cercle_big, Imagen("media_play"));
        assertEquals("En pausa", telefono.Notificacion());
        telefono.Tocar("media_play");
        assertTrue(telefono.servicio.getmMediaPlayer().isPlaying());
        assertEquals("Sonando: Amor de verano", telefono.Notificacion());

        telefono.Barra(90000);
        // A seek to 90000 ms must land within one second of it.
        assertTrue(Math.abs(telefono.servicio.getmMediaPlayer().getCurrentPosition() - 90000) < 1000);
    }

    @Test
    public void noConnectionOrNoStreamGiveANotice() {
        // The first SoundCloud row gets no stream: a toast appears and the title shows, but
        // nothing plays.
        telefono.BuscarEn("SoundCloud", "amor");
        telefono.Fila(0, false);
        telefono.Esperar();
        assertTrue(telefono.Eventos().contains("toast: No se ha podido obtener la canción"));
        assertEquals("Amor en la ciudad - dj_norte", Sonando());
        assertFalse(telefono.servicio.getmMediaPlayer().isPlaying());

        // With the network off, skipping forward reports the missing connection instead of trying
        // to fetch.
        telefono.Conexion("off");
        telefono.Tocar("media_ff");
        telefono.Esperar();
        assertTrue(telefono.Eventos().contains("toast: No hay conexión a internet"));
    }

    @Test
    public void nextPreviousWrapAndASongThatEndsMovesOnOrRepeats() {
        TresCanciones();
        assertEquals(3, telefono.ListaVisible().getAdapter().getCount() - 1);
        // Going back from the first song wraps to the last one in the queue.
        telefono.Tocar("media_rew");
        telefono.Esperar();
        assertEquals("Amor eterno - Sol y Sombra", Sonando());
        telefono.Tocar("media_ff");
        telefono.Esperar();
        assertEquals("Canción de amor - Los Lunes", Sonando());

        // The main screen is paused and resumed twice: one song's end still moves one song on.
        for (int i = 0; i < 2; i++) {
            telefono.Menu("Favoritos");
            telefono.Atras();
        }
        telefono.Barra(214000);
        telefono.Tiempo(2);
        telefono.Esperar();
        // "Amor de verano" is row 1, one song past the one that ended.
        assertEquals("Amor de verano - Marea Baja", Sonando());
        assertTrue(telefono.servicio.getmMediaPlayer().isPlaying());

        telefono.Tocar("btnRepeat");
        assertEquals(R.drawable.ic_repeat_black_36dp, Imagen("btnRepeat"));
        // 03:07 is 187000 ms, so 186000 is one second before the end; with repeat on, the same
        // song starts again near 0.
        telefono.Barra(186000);
        telefono.Tiempo(2);
        telefono.Esperar();
        assertEquals("Amor de verano - Marea Baja", Sonando());
        assertTrue(telefono.servicio.getmMediaPlayer().getCurrentPosition() < 5000);
    }

    @Test
    public void aLongPressRemovesARowAfterTheDialog() {
        TresCanciones();
        ListView lista = telefono.ListaVisible();
        // Another row: the song playing stays.
        telefono.Fila(1, true);
        telefono.Dialogo("Ok");
        // Removing row 1 leaves two songs and does not change what is playing.
        assertEquals(2, lista.getAdapter().getCount() - 1);
        assertEquals("Canción de amor - Los Lunes", Sonando());
        // The playing row: the next one takes its place.
        telefono.Fila(0, true);
        telefono.Dialogo("Ok");
        telefono.Esperar();
        assertEquals(1, lista.getAdapter().getCount() - 1);
        assertEquals("Amor eterno - Sol y Sombra", Sonando());
        // The last row: nothing is left to play.
        telefono.Fila(0, true);
        telefono.Dialogo("Ok");
        assertEquals(0, lista.getAdapter().getCount() - 1);
        assertEquals("No hay canción seleccionada", Sonando());
    }

    @Test
    public void theControlsDoNoHarmOnAnEmptyListOrBeforeTheServiceConnects() {
        telefono.Pagina("Reproductor");
        telefono.Tocar("media_ff");

        telefono.BuscarEn("YouTube", "amor");
        telefono.Fila(0, false);
        telefono.Esperar();
        // As while the service is still connecting: a seek, and the only row removed.
        ScreenSlidePagerActivity.mService = null;
        // Neither call has an assert; the test passes as long as the seek, the removal and the
        // rewind below do not throw.
        telefono.Barra(1000);
        telefono.Fila(0, true);
        telefono.Dialogo("Ok");
        assertEquals("No hay canción seleccionada", Sonando());
        // Rewind on the now empty queue.
        telefono.Tocar("media_rew");
    }

    @Test
    public void theListIsSavedOnStopAndBackAfterARestart() {
        TresCanciones();
        // Row 2 plays when the app restarts, and the queue and the playing song both come back.
        telefono.Fila(2, false);
        telefono.Esperar();
        telefono.Reiniciar();
        telefono.Pagina("Reproductor");
        ListView lista = telefono.ListaVisible();
        assertEquals(3, lista.getAdapter().getCount() - 1);
        assertEquals("Amor de verano", ((Cancion) lista.getItemAtPosition(1)).getTitulo());
        assertEquals("Amor eterno - Sol y Sombra", Sonando());
    }

    @Test
    public void theButtonsFavouriteShareAndDownload() {
        TresCanciones();
        // This reads the same database the app writes, so the button's effect shows up here.
        FavoritosBD fbd = new FavoritosBD(telefono.app);
        telefono.Tocar("btnFav");
        assertNotNull(fbd.recuperarCANCION("ytAmor00001"));
        assertEquals(R.drawable.ic_action_favorite_yellow, Imagen("btnFav"));
        // Removing a favourite needs the confirmation dialog; a long press then adds all three
        // queued songs.
        telefono.Tocar("btnFav");
        telefono.Dialogo("Ok");
        assertNull(fbd.recuperarCANCION("ytAmor00001"));
        telefono.TocarLargo("btnFav");
        assertEquals(3, fbd.recuperarCANCIONES().size());

        // A tap shares the playing song with a link; a long press shares all three titles joined
        // by "/".
        telefono.Tocar("btnShare");
        telefono.Esperar();
        String eventos = telefono.Eventos();
        assertTrue(eventos, eventos.contains("android.intent.action.SEND texto: Canción de amor - Los Lunes/http://tinyurl.com/"));
        telefono.TocarLargo("btnShare");
        telefono.Esperar();
        assertTrue(telefono.Eventos().contains("Canción de amor - Los Lunes/Amor de verano - Marea Baja/Amor eterno - Sol y Sombra/http://tinyurl.com/"));

        telefono.Tocar("btnDesc");
        assertTrue(telefono.Eventos().contains("android.intent.action.VIEW https://www.google.es/search?q=Canción+de+amor mp3"));
        // With this preference set, the same button opens a different page instead of the web
        // search.
        Preferencias.setMostraryouearmusica(telefono.app, true);
        telefono.Tocar("btnDesc");
        assertTrue(telefono.Eventos().contains("uptodown.com/android"));

        // The fetched config allows the long press; without it nothing opens.
        telefono.TocarLargo("btnDesc");
        assertTrue(telefono.Arriba() instanceof pedirTituloCancionDescargas);
        telefono.Atras();
        Preferencias.setLongpressdownavailable(telefono.app, false);
        telefono.TocarLargo("btnDesc");
        assertTrue(telefono.Arriba() instanceof ScreenSlidePagerActivity);
    }

    @Test
    public void nextAndPreviousWrapAndShuffleVisitsEveryRow() {
        TresCanciones();
        // From row 0 of three, next gives 1 and previous wraps to 2; from row 2, next wraps to 0
        // and previous gives 1.
        reproductorFragment reproductor = telefono.Reproductor();
        assertEquals(1, reproductor.siguienteCancion());
        assertEquals(2, reproductor.anteriorCancion());
        telefono.Fila(2, false);
        telefono.Esperar();
        assertEquals(0, reproductor.siguienteCancion());
        assertEquals(1, reproductor.anteriorCancion());

        // Shuffle starts with the playing row (2) heard: the next draws are the other two rows.
        telefono.Tocar("btnShuffle");
        Set<Integer> vistas = new HashSet<>();
        // Two draws give exactly rows 0 and 1, so shuffle repeats no row before every row has been
        // heard.
        for (int i = 0; i < 2; i++) vistas.add(reproductor.siguienteCancion());
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 1)), vistas);
    }

    /**
     * Uses the same capture-and-wait pattern as the search tests; the result stays null if the
     * callback never fires.
     */
    private String Resolver(String id) {
        final String[] url = {null};
        GetMp4Yt tarea = new GetMp4Yt(telefono.Principal());
        tarea.delegate = new GetMp4Yt.AsyncResponse() {
            public void GetMp4YtnResult(String result) {
                url[0] = result;
            }

            public void GetMp4YtCanceled() {
            }
        };
        tarea.execute(id);
        telefono.Esperar();
        return url[0];
    }

    @Test
    public void getMp4YtPicksByConnectionAndFallsBackToTheMediaHost() {
        // The default connection gets itag 18 and a mobile connection gets itag 22.
        assertEquals("https://redirector.googlevideo.com/videoplayback?id=ytAmor00001&itag=18", Resolver("ytAmor00001"));
        telefono.Conexion("movil");
        assertEquals("https://redirector.googlevideo.com/videoplayback?id=ytAmor00001&itag=22", Resolver("ytAmor00001"));
        // An id without a direct stream falls back to the media host and does not set the error
        // flag; with server 2 saved, every id uses the media host, and an unknown id gives an
        // empty string and sets the flag.
        assertEquals("http://media-host.example/media/ytNoche0001.mp4", Resolver("ytNoche0001"));
        assertFalse(reproductorFragment.errorServersMp4);
        Preferencias.saveServerMp4(telefono.app, 2);
        assertEquals("http://media-host.example/media/ytAmor00001.mp4", Resolver("ytAmor00001"));
        assertEquals("", Resolver("desconocido"));
        assertTrue(reproductorFragment.errorServersMp4);
    }
}
