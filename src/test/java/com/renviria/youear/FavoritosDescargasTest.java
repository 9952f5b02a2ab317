/*
 * Robolectric tests of the favourites and downloads pages and of the separate FavoritosActivity
 * and DescargasActivity screens. setUp opens FavoritosBD and DescargasBD but leaves starting the
 * app to each test, so songs can be put straight into the databases first. The tests check row
 * counts and empty notices, checked rows with Borrar, play all, sharing, the download icon rules,
 * the single removal of server 1 favourites, and that a tapped row plays on the player page. The
 * static Cancion builder is also used by the other test classes.
 */
package com.renviria.youear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Descargas.DescargasBD;

import Favoritos.FavoritosBD;

import Modelo.Cancion;

import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import utils.Preferencias;

@RunWith(AppRunner.class)
public class FavoritosDescargasTest {

    private Telefono telefono;
    private FavoritosBD fbd;
    private DescargasBD dbd;

    @Before
    public void setUp() {
        telefono = new Telefono();
        fbd = new FavoritosBD(telefono.app);
        dbd = new DescargasBD(telefono.app);
    }

    @After
    public void tearDown() {
        telefono.Apagar();
    }

    /**
     * Builds a song with duration 03:00 and the image "null", the values the other tests read
     * back.
     */
    static Cancion Cancion(String id, String titulo, String grupo, int server) {
        Cancion c = new Cancion();
        c.setId(id);
        c.setTitulo(titulo);
        c.setGrupo(grupo);
        c.setDuracion("03:00");
        c.setImg("null");
        c.setServer(server);
        return c;
    }

    private void TresFavoritos() {
        fbd.insertarCANCIONOBJ(Cancion("ytAmor00001", "Canción de amor", "Los Lunes", 2));
        fbd.insertarCANCIONOBJ(Cancion("ytAmor00002", "Amor de verano", "Marea Baja", 2));
        fbd.insertarCANCIONOBJ(Cancion("ytAmor00003", "Amor eterno", "Sol y Sombra", 2));
    }

    /** Downloaded songs with a file each in DCIM/youear. */
    private File Descargada(String id, String titulo) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/youear");
        dir.mkdirs();
        // Each file holds 100 zero bytes and is named title.mp3; the stored song has group Grupo,
        // server 2 and the file's absolute path.
        File f = new File(dir, titulo + ".mp3");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[100]);
        }
        Cancion c = Cancion(id, titulo, "Grupo", 2);
        c.setFile(f.getAbsolutePath());
        dbd.insertarCANCIONOBJ(c);
        return f;
    }

    /**
     * The list's adapter holds one item beyond the songs, so it is subtracted.
     */
    private int Filas() {
        return telefono.ListaVisible().getAdapter().getCount() - 1;
    }

    /**
     * Switches to the player page and returns the title of the given row.
     */
    private String Reproductor(int fila) {
        telefono.Pagina("Reproductor");
        return ((Cancion) telefono.ListaVisible().getItemAtPosition(fila)).getTitulo();
    }

    @Test
    public void favouritesPageListsPlaysAndShowsTheEmptyNotice() {
        telefono.Arrancar();
        telefono.Pagina("Favoritos");
        assertEquals("No hay canciones en favoritos", telefono.Texto("infoFavoritos"));

        // Songs put in after the start show once the page is left for the player and opened again.
        TresFavoritos();
        telefono.Pagina("Reproductor");
        telefono.Pagina("Favoritos");
        assertEquals(3, Filas());
        // The phone is turned: the rows are made for the new screen.
        telefono.Girar();
        telefono.Pagina("Favoritos");
        assertEquals(3, Filas());
        // The wrapped adapter's context must be the current Principal, not the activity from
        // before the turn.
        assertSame(telefono.Principal(), ((ArrayAdapter<?>) ((HeaderViewListAdapter) telefono.ListaVisible().getAdapter()).getWrappedAdapter()).getContext());
        telefono.Fila(1, false);
        telefono.Esperar();
        assertEquals("Amor de verano - Marea Baja", telefono.Texto("songName"));
        assertTrue(telefono.servicio.getmMediaPlayer().isPlaying());

        telefono.Pagina("Favoritos");
        // true checks row 0 rather than tapping it; sharing the checked song gives title - group
        // followed by a short link.
        telefono.Fila(0, true);
        telefono.Menu("Compartir");
        telefono.Esperar();
        assertTrue(telefono.Eventos().contains("texto: Canción de amor - Los Lunes/http://tinyurl.com/"));
    }

    @Test
    public void checkedFavouritesAreDeletedPlayedOrAllPlayed() {
        TresFavoritos();
        telefono.Arrancar();
        telefono.Pagina("Favoritos");
        // Rows 0 and 2 are checked, the second with a plain tap since a selection is open, and
        // Borrar leaves only the middle song.
        telefono.Fila(0, true);
        telefono.Fila(2, false);
        assertTrue(telefono.Pantalla().contains("[selección: 2 seleccionadas]"));
        telefono.Menu("Borrar");
        assertEquals(1, fbd.recuperarCANCIONES().size());
        assertEquals("Amor de verano", fbd.recuperarCANCIONES().get(0).getTitulo());
        assertEquals(1, Filas());

        // Play all without a selection plays the whole list.
        fbd.insertarCANCIONOBJ(Cancion("ytAmor00004", "Sin amor no hay baile", "Los Lunes", 2));
        telefono.Pagina("Reproductor");
        telefono.Pagina("Favoritos");
        // With nothing checked, play all puts both favourites in the player, the new one at row 1.
        telefono.Tocar("btnReproducirTodo");
        telefono.Esperar();
        assertEquals("Sin amor no hay baile", Reproductor(1));

        // With a selection, the selection alone.
        telefono.Pagina("Favoritos");
        // With row 1 checked, only that song is played: one player row and one entry in
        // miMediaPlayer.cancionesStatics.
        telefono.Fila(1, true);
        telefono.Tocar("btnReproducirTodo");
        telefono.Esperar();
        assertEquals(1, Filas());
        assertEquals("Sin amor no hay baile", Reproductor(0));
        assertEquals(1, miMediaPlayer.cancionesStatics.size());
    }

    @Test
    public void aFavouriteRowOpensTheDownloadScreenUnlessDownloadedOrRefused() throws IOException {
        Preferencias.setNoDescargas(telefono.app, false);
        TresFavoritos();
        Descargada("ytAmor00003", "Amor eterno");
        telefono.Arrancar();
        telefono.Pagina("Favoritos");
        // Row 2 is Amor eterno, which has a file, so its download icon only gives the
        // already-downloaded notice.
        telefono.Tocar("imgDesc@2");
        assertTrue(telefono.Eventos().contains("toast: Amor eterno ya está descargada"));

        // With Wi-Fi only set and a mobile network, the icon gives the Wi-Fi notice; on Wi-Fi it
        // opens the download screen with the title filled in.
        Preferencias.setSoloWifi(telefono.app, true);
        telefono.Conexion("movil");
        telefono.Tocar("imgDesc@0");
        assertTrue(telefono.Eventos().contains("toast: Solo se puede reproducir y descargar con wifi"));

        telefono.Conexion("wifi");
        telefono.Tocar("imgDesc@0");
        assertTrue(telefono.Arriba() instanceof pedirTituloCancionDescargas);
        telefono.Dialogo("Cerrar");
        assertEquals("Canción de amor", telefono.Texto("edtTituloGuardar"));
    }

    @Test
    public void serverOneFavouritesAreRemovedOnce() {
        fbd.insertarCANCIONOBJ(Cancion("ge1a2b3", "Amor de barrio", "Grupo Sur", 1));
        fbd.insertarCANCIONOBJ(Cancion("1001", "Amor en la ciudad", "dj_norte", 0));
        telefono.Arrancar();
        telefono.Pagina("Favoritos");
        telefono.Pagina("Reproductor");
        telefono.Pagina("Favoritos");
        // The first showing drops the server 1 favourite and keeps the server 0 one; a server 1
        // favourite added later survives later showings, so the drop happens once.
        assertNull(fbd.recuperarCANCION("ge1a2b3"));
        assertNotNull(fbd.recuperarCANCION("1001"));

        fbd.insertarCANCIONOBJ(Cancion("ge4c5d6", "El amor llega", "Grupo Sur", 1));
        telefono.Pagina("Reproductor");
        telefono.Pagina("Favoritos");
        assertNotNull(fbd.recuperarCANCION("ge4c5d6"));
        assertEquals(2, Filas());
    }

    @Test
    public void downloadsPageDeletesFileAndRowAndWarnsOfARowThatCannotBeDeleted() throws IOException {
        File a = Descargada("ytAmor00001", "Canción de amor");
        File b = Descargada("ytAmor00002", "Amor de verano");
        telefono.Arrancar();
        telefono.Pagina("Descargas");
        assertEquals(2, Filas());
        // The second row's database row goes away behind the page's back.
        dbd.borrarCANCION("ytAmor00002");
        telefono.Fila(0, true);
        telefono.Fila(1, false);
        // Borrar still deletes both files but reports the second song as not deleted, and the
        // table ends empty.
        telefono.Menu("Borrar");
        String eventos = telefono.Eventos();
        assertTrue(eventos.contains("toast: Canción de amor borrada"));
        assertTrue(eventos.contains("toast: Amor de verano no se ha podido borrar"));
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertEquals(0, dbd.recuperarCANCIONES().size());
        // The page is read again from the database afterwards.
        assertEquals("No hay canciones descargadas", telefono.Texto("infoDescargas"));
    }

    @Test
    public void aDownloadTappedPlaysOnThePlayerPageEvenBeforeItHasAView() throws IOException {
        Descargada("ytAmor00001", "Canción de amor");
        telefono.Arrancar();
        telefono.Pagina("Favoritos");
        telefono.Pagina("Descargas");
        // Only Favoritos and Descargas were shown, so the player fragment has no view yet; a
        // tapped download still plays.
        assertEquals(null, telefono.Reproductor().getView());
        telefono.Fila(0, false);
        telefono.Esperar();
        assertEquals("Canción de amor - Grupo", telefono.Texto("songName"));
        assertTrue(telefono.servicio.getmMediaPlayer().isPlaying());
    }

    @Test
    public void theFavouritesScreenResultsPlayInThePlayer() {
        TresFavoritos();
        telefono.Arrancar();
        // The Favoritos menu opens its own screen; a tapped row closes it and plays on the main
        // activity.
        telefono.Menu("Favoritos");
        assertTrue(telefono.Arriba() instanceof FavoritosActivity);
        telefono.Fila(2, false);
        telefono.Esperar();
        assertTrue(telefono.Arriba() instanceof ScreenSlidePagerActivity);
        assertEquals("Amor eterno - Sol y Sombra", telefono.Texto("songName"));

        telefono.Menu("Favoritos");
        // Two checked rows sent with Reproducir fill the player with those two songs.
        telefono.Fila(0, true);
        telefono.Fila(1, false);
        telefono.Menu("Reproducir");
        telefono.Esperar();
        assertEquals(2, Filas());
        assertEquals("Amor de verano", Reproductor(1));

        telefono.Menu("Favoritos");
        // Play all on that screen sends all three favourites.
        telefono.Tocar("btnReproducirTodo");
        telefono.Esperar();
        assertEquals(3, Filas());
    }

    @Test
    public void theDownloadsScreenResultsPlayInThePlayer() throws IOException {
        Descargada("ytAmor00001", "Canción de amor");
        Descargada("ytAmor00002", "Amor de verano");
        telefono.Arrancar();
        telefono.Menu("Descargas");
        assertTrue(telefono.Arriba() instanceof DescargasActivity);
        // On the downloads screen a tap plays that song; play all queues both and starts at the
        // first.
        telefono.Fila(1, false);
        telefono.Esperar();
        assertEquals("Amor de verano - Grupo", telefono.Texto("songName"));

        telefono.Menu("Descargas");
        telefono.Tocar("btnReproducirTodo");
        telefono.Esperar();
        assertEquals(2, Filas());
        assertEquals("Canción de amor - Grupo", telefono.Texto("songName"));
    }
}
