/*
 * Robolectric tests of the search page against the stub servers that AppRunner starts, with a
 * Telefono started before each test and shut after it. They page through results on all three
 * servers, check the notices for empty, failed and offline searches, toggle a favourite, play and
 * queue rows, and check that the query and server survive a restart. Two tests use the row
 * adapters directly: one checks the icons read from the databases, and one checks the image shown
 * on a recycled row.
 */
package com.renviria.youear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Descargas.DescargasBD;

import Favoritos.FavoritosBD;

import Modelo.Cancion;
import Modelo.ColorSuggestion;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import asyncTasks.BuscarGoEarAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import utils.Preferencias;
import utils.SaveImg;

@RunWith(AppRunner.class)
public class BuscarTest {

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

    /**
     * Only items that are a Cancion are counted, so any other item in the list's adapter is left
     * out of the titles.
     */
    private List<String> Titulos() {
        ListView lista = telefono.ListaVisible();
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            Object o = lista.getItemAtPosition(i);
            if (o instanceof Cancion) titulos.add(((Cancion) o).getTitulo());
        }
        return titulos;
    }

    @Test
    public void searchesEachServerPageByPage() {
        telefono.BuscarEn("YouTube", "amor");
        // The first YouTube page gives three songs; tapping Más resultados appends the next page,
        // so the fourth title sits at index 3 after the first three.
        assertEquals(3, Titulos().size());
        assertEquals("Canción de amor", Titulos().get(0));
        telefono.Tocar("Más resultados");
        telefono.Esperar();
        assertEquals(4, Titulos().size());
        assertEquals("Sin amor no hay baile", Titulos().get(3));

        // A search on another server replaces the rows rather than adding to them: two SoundCloud
        // songs, not six.
        telefono.BuscarEn("SoundCloud", "amor");
        assertEquals(2, Titulos().size());
        assertEquals("Amor en la ciudad", Titulos().get(0));

        telefono.BuscarEn("GoEar", "amor");
        assertEquals(3, Titulos().size());
        telefono.Tocar("Más resultados");
        telefono.Esperar();
        assertEquals(4, Titulos().size());
        assertEquals("Amor y olvido", Titulos().get(3));

        // Query, server and page are kept, and the query is offered again.
        assertEquals("amor", Preferencias.getQuerySearch(telefono.app));
        // GoEar, the server searched last, is stored as id 1, the same server number the GoEar
        // songs carry in the other tests.
        assertEquals(1, (int) Preferencias.getIdServer(telefono.app));
        assertEquals("amor", Preferencias.getHistory(telefono.app).get(0).toString());
        // After a restart the search box and the server spinner are refilled from those kept
        // values.
        telefono.Reiniciar();
        assertEquals("amor", telefono.Texto("edtBuscar"));
        assertEquals("GoEar", ((android.widget.Spinner) telefono.Buscar("spnServidor")).getSelectedItem());
    }

    @Test
    public void noResultsAndFailedRequestsGiveANotice() {
        telefono.BuscarEn("YouTube", "zzzz");
        assertTrue(telefono.Eventos().contains("toast: No se han encontrado canciones"));
        assertTrue(Titulos().isEmpty());

        // A "|" goes encoded into GoEar's search address.
        telefono.BuscarEn("GoEar", "amor|odio");
        assertTrue(telefono.Eventos().contains("toast: No se han encontrado canciones"));

        // A failed request (a page that is no number): the notice alone, and the rows stay.
        telefono.BuscarEn("GoEar", "amor");
        // The search task is run by hand with a page of "x", which fails; its delegate is the live
        // search fragment taken from the activity, so the outcome reaches the page on screen.
        BuscarGoEarAsyncTask tarea = new BuscarGoEarAsyncTask();
        for (Fragment f : telefono.Principal().getSupportFragmentManager().getFragments())
            if (f instanceof buscarFragment) tarea.delegate = (buscarFragment) f;
        // Reading the events here drains the earlier no-results notices, so the later check that
        // none appears concerns this failed task alone.
        telefono.Eventos();
        tarea.execute("amor", "x");
        telefono.Esperar();
        String eventos = telefono.Eventos();
        assertTrue(eventos.contains("toast: Error en la búsqueda"));
        assertTrue(!eventos.contains("No se han encontrado"));
        assertEquals(3, Titulos().size());

        telefono.Conexion("off");
        telefono.BuscarEn("SoundCloud", "amor");
        assertTrue(telefono.Eventos().contains("toast: No hay conexión a internet"));
    }

    @Test
    public void aResultIsFavouritedAtOnceAndUnfavouritedAfterTheDialog() {
        telefono.BuscarEn("SoundCloud", "amor");
        FavoritosBD fbd = new FavoritosBD(telefono.app);

        // imgFav@1 is the star of row 1, SoundCloud song 1003; one tap stores it at once and turns
        // the star yellow.
        telefono.Tocar("imgFav@1");
        Cancion fav = fbd.recuperarCANCION("1003");
        assertNotNull(fav);
        assertEquals("Amor a medianoche", fav.getTitulo());
        assertEquals(R.drawable.ic_action_favorite_yellow, telefono.Imagen((ImageView) telefono.Buscar("imgFav@1")));

        // The second tap only asks: the row stays in the database until Ok is chosen, then it is
        // gone and the plain star returns.
        telefono.Tocar("imgFav@1");
        assertNotNull(fbd.recuperarCANCION("1003"));
        telefono.Dialogo("Ok");
        assertNull(fbd.recuperarCANCION("1003"));
        assertEquals(R.drawable.ic_action_favorite, telefono.Imagen((ImageView) telefono.Buscar("imgFav@1")));
    }

    @Test
    public void aTapPlaysAndTheRowMenuQueues() {
        telefono.BuscarEn("YouTube", "amor");
        // A plain tap (false) on row 0 plays it, and the player shows title and group joined by "
        // - ".
        telefono.Fila(0, false);
        telefono.Esperar();
        assertEquals("Canción de amor - Los Lunes", telefono.Texto("songName"));
        assertTrue(telefono.servicio.getmMediaPlayer().isPlaying());

        telefono.Pagina("Buscar");
        // The menu of row 2 queues that song at position 1 of the player list, and the song
        // already playing stays the same.
        telefono.Tocar("imgMenu@2");
        telefono.Dialogo("Añadir a la lista de reproducción");
        telefono.Pagina("Reproductor");
        ListView lista = telefono.ListaVisible();
        assertEquals("Amor eterno", ((Cancion) lista.getItemAtPosition(1)).getTitulo());
        assertEquals("Canción de amor - Los Lunes", telefono.Texto("songName"));
    }

    @Test
    public void rowsShowTheFavouriteAndDownloadStateOfTheDatabases() {
        // Song c is put in both favourites and downloads; song otra is in neither, and both have
        // the image "null".
        Cancion c = new Cancion();
        c.setId("1001");
        c.setTitulo("Amor en la ciudad");
        c.setImg("null");
        c.setServer(0);
        new FavoritosBD(telefono.app).insertarCANCIONOBJ(c);
        c.setFile("/sdcard/DCIM/youear/a.mp3");
        new DescargasBD(telefono.app).insertarCANCIONOBJ(c);
        Preferencias.setNoDescargas(telefono.app, false);

        ArrayList<Cancion> valores = new ArrayList<>();
        valores.add(c);
        Cancion otra = new Cancion();
        otra.setId("1003");
        otra.setImg("null");
        valores.add(otra);
        CancionesBuscarAdapter adapter = new CancionesBuscarAdapter(telefono.Principal(), valores);
        View fila = adapter.getView(0, null, new ListView(telefono.Principal()));
        View otraFila = adapter.getView(1, null, new ListView(telefono.Principal()));

        // Expected icons: yellow star and grey download for c, the plain star and the checked
        // download for otra, and the nodata placeholder for an image of "null".
        assertEquals(R.drawable.ic_action_favorite_yellow, telefono.Imagen((ImageView) fila.findViewById(R.id.imgFav)));
        assertEquals(R.drawable.ic_action_download_grey, telefono.Imagen((ImageView) fila.findViewById(R.id.imgDesc)));
        assertEquals(R.drawable.nodata, telefono.Imagen((ImageView) fila.findViewById(R.id.icon)));
        assertEquals(R.drawable.ic_action_favorite, telefono.Imagen((ImageView) otraFila.findViewById(R.id.imgFav)));
        assertEquals(R.drawable.ic_action_download_checked, telefono.Imagen((ImageView) otraFila.findViewById(R.id.imgDesc)));
    }

    @Test
    public void historyKeepsFiveQueriesNewestFirstWithoutRepeats() {
        // Trace of the seven queries: a, b, c give c b a; the repeated b leaves it as is; d, e
        // give e d c b a; f pushes out a, leaving f e d c b.
        for (String q : new String[]{"a", "b", "c", "b", "d", "e", "f"}) Preferencias.setSuggestHistory(telefono.app, q);
        List<String> historial = new ArrayList<>();
        for (ColorSuggestion s : Preferencias.getHistory(telefono.app)) historial.add(s.toString());
        assertEquals(java.util.Arrays.asList("f", "e", "d", "c", "b"), historial);
    }

    @Test
    public void aRowRecycledBeforeItsImageArrivesKeepsTheImageOfItsNewSong() throws InterruptedException {
        // One pass per row adapter class, search, favourites, downloads and player, each with a
        // different song id.
        String[] ids = {"ytAmor00001", "ytAmor00002", "ytAmor00004", "ytNoche0001"};
        ScreenSlidePagerActivity act = telefono.Principal();
        for (int i = 0; i < ids.length; i++) {
            Cancion conImagen = FavoritosDescargasTest.Cancion(ids[i], "Con imagen", "", 2);
            conImagen.setImg500("https://i.ytimg.com/vi/" + ids[i] + "/high.jpg");
            ArrayList<Cancion> dos = new ArrayList<>(Arrays.asList(conImagen, FavoritosDescargasTest.Cancion("1003", "Sin imagen", "", 0)));
            ArrayAdapter<Cancion> adapter = i == 0 ? new CancionesBuscarAdapter(act, dos) : i == 1 ? new CancionesFavoritosAdapter(act, dos)
                    : i == 2 ? new CancionesDescargadasAdapter(act, dos) : new CancionesReproductorAdapter(act, dos);
            ListView padre = new ListView(act);
            // Row 0 binds the song whose image URL is set, which starts the fetch; the loop below
            // waits up to 500 × 10 ms for it to reach the cache.
            View fila = adapter.getView(0, null, padre);
            // The image is fetched, but the row scrolls to the other song before it is shown.
            for (int n = 0; n < 500 && SaveImg.getImgCache(conImagen) == null; n++) Thread.sleep(10);
            // The same view is then rebound to row 1, song 1003 with image "null", and after
            // Esperar its icon must still be the nodata placeholder.
            adapter.getView(1, fila, padre);
            telefono.Esperar();
            assertEquals(R.drawable.nodata, telefono.Imagen((ImageView) fila.findViewById(R.id.icon)));
        }
    }
}
