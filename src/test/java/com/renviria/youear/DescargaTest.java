/*
 * Robolectric tests of saving songs from the download screen, against the stub servers. Abrir
 * opens pedirTituloCancionDescargas with a Cancion extra and closes the interstitial, and Guardar
 * taps the save menu item; the tests then look for the file under DCIM/youear and the row in
 * DescargasBD. They cover SoundCloud, GoEar and YouTube songs, a missing connection or permission,
 * a failed and a cancelled download, a file path that leaves the folder, and the polling of the
 * YouTube conversion.
 */
package com.renviria.youear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Descargas.DescargasBD;

import Modelo.Cancion;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import asyncTasks.DownloadMusicFromInternet;
import asyncTasks.GetMp3FromLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(AppRunner.class)
public class DescargaTest {

    private Telefono telefono;
    private final File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/youear");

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

    /** Opens the download screen for a song the way the app does, and closes the interstitial. */
    private void Abrir(String id, String titulo, String grupo, int server) {
        Cancion c = FavoritosDescargasTest.Cancion(id, titulo, grupo, server);
        Intent i = new Intent(telefono.Principal(), pedirTituloCancionDescargas.class);
        i.putExtra("cancion", (android.os.Parcelable) c);
        telefono.Principal().startActivity(i);
        telefono.Procesar();
        telefono.Dialogo("Cerrar");
    }

    private void Guardar() {
        telefono.Menu("Guardar");
        telefono.Esperar();
    }

    @Test
    public void soundCloudSongIsWrittenWithItsRowUnderTheCleanedName() {
        // The ? and / are dropped from the title box, but the path preview shows the group as
        // typed, colon included.
        Abrir("1001", "Amor? en la ciudad/", "dj_norte", 0);
        assertEquals("Amor en la ciudad", telefono.Texto("edtTituloGuardar"));
        assertTrue(telefono.Texto("tvInfoPath").endsWith("/DCIM/youear/Amor en la ciudad-dj_norte.mp3"));
        telefono.Escribir("edtGrupoGuardar", "DJ: Norte");
        assertTrue(telefono.Texto("tvInfoPath").endsWith("/DCIM/youear/Amor en la ciudad-DJ: Norte.mp3"));

        Guardar();
        // The saved name drops the colon, so the file is Amor en la ciudad-DJ Norte.mp3; the row
        // stores its absolute path and the screen closes back to the main activity.
        File f = new File(dir, "Amor en la ciudad-DJ Norte.mp3");
        assertTrue(f.exists());
        assertEquals(198 * 100, f.length());
        assertEquals(f.getAbsolutePath(), new DescargasBD(telefono.app).recuperarCANCION("1001").getFile());
        assertTrue(telefono.Arriba() instanceof ScreenSlidePagerActivity);
    }

    @Test
    public void goEarSongIsFetchedThroughItsRedirect() {
        // GoEar is server 1; its file is named title-group.mp3 like the SoundCloud one.
        Abrir("ge1a2b3", "Amor de barrio", "Grupo Sur", 1);
        Guardar();
        File f = new File(dir, "Amor de barrio-Grupo Sur.mp3");
        assertEquals(230 * 100, f.length());
        assertNotNull(new DescargasBD(telefono.app).recuperarCANCION("ge1a2b3"));
        assertTrue(telefono.Arriba() instanceof ScreenSlidePagerActivity);
    }

    @Test
    public void youTubeSongIsConvertedAndItsMp3OpenedInTheBrowser() {
        Abrir("ytAmor00002", "Amor de verano", "Marea Baja", 2);
        Guardar();
        // A YouTube song ends in a VIEW intent for the converted mp3 URL.
        assertTrue(telefono.Eventos().contains("intent: android.intent.action.VIEW http://embed.yt-mp3.com/mp3/ytAmor00002.mp3"));
    }

    @Test
    public void noConnectionRefusedPermissionCancelAndFailureLeaveNoFile() {
        Abrir("1002", "Ritmo del mar", "dj_norte", 0);
        // Offline, saving stops at the no-connection notice; with the permission refused, it ends
        // in the could-not-get notice and no file.
        telefono.Conexion("off");
        Guardar();
        assertTrue(telefono.Eventos().contains("toast: No hay conexión a internet"));

        telefono.Conexion("wifi");
        telefono.Permisos(false);
        Guardar();
        assertTrue(telefono.Eventos().contains("toast: No se ha podido obtener la canción"));
        assertFalse(new File(dir, "Ritmo del mar-dj_norte.mp3").exists());

        // A song the server does not have: the failure notice, and the screen stays.
        telefono.Permisos(true);
        Abrir("9999", "Nada", "Nadie", 0);
        Guardar();
        assertTrue(telefono.Eventos().contains("toast: La descarga ha fallado"));
        assertTrue(telefono.Arriba() instanceof pedirTituloCancionDescargas);

        // CANCEL on the progress dialog closes the screen; the download waits for the tap.
        List<Runnable> espera = new ArrayList<>();
        // overrideExecutor collects the task's background work in espera instead of running it;
        // the main looper is advanced 1.1 s and the executor reset before CANCEL is tapped.
        ShadowPausedAsyncTask.overrideExecutor(espera::add);
        telefono.Menu("Guardar");
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        ShadowPausedAsyncTask.reset();
        telefono.Dialogo("CANCEL");
        // The held work runs only after the cancel, and the main activity is on top at the end.
        espera.forEach(Runnable::run);
        telefono.Esperar();
        assertTrue(telefono.Arriba() instanceof ScreenSlidePagerActivity);
    }

    @Test
    public void theScreenOpensWithoutASong() {
        telefono.Principal().startActivity(new Intent(telefono.Principal(), pedirTituloCancionDescargas.class));
        telefono.Procesar();
        assertTrue(telefono.Arriba() instanceof pedirTituloCancionDescargas);
    }

    @Test
    public void aFileNameThatLeavesTheFolderIsRefused() {
        // A one-slot array lets the anonymous delegate set the result; null means it was never
        // called.
        final Boolean[] resultado = {null};
        Cancion c = FavoritosDescargasTest.Cancion("1001", "x", "y", 0);
        // ../fuera.mp3 would land in DCIM, one level above the download folder; the task must
        // report false and write nothing there.
        c.setFile("../fuera.mp3");
        DownloadMusicFromInternet dmfi = new DownloadMusicFromInternet(telefono.Principal());
        dmfi.delegate = new DownloadMusicFromInternet.AsyncResponse() {
            public void descargaFinalizada(Boolean downOk) {
                resultado[0] = downOk;
            }

            public void descargaCancelada() {
            }
        };
        dmfi.execute(c);
        telefono.Esperar();
        assertEquals(Boolean.FALSE, resultado[0]);
        assertFalse(new File(dir.getParentFile(), "fuera.mp3").exists());
    }

    /**
     * Runs the conversion task for an id and returns what its result callback got, or null if that
     * callback never ran; with cancelar it taps CANCEL after 500 ms.
     */
    private String Convertir(String id, boolean cancelar) throws InterruptedException {
        final String[] resultado = {null};
        GetMp3FromLocation tarea = new GetMp3FromLocation(telefono.Principal());
        tarea.delegate = new GetMp3FromLocation.AsyncResponse() {
            public void GetMp3FromLocationResult(String results) {
                resultado[0] = results;
            }

            public void GetMp3FromLocationCanceled() {
            }
        };
        tarea.execute(id);
        if (cancelar) {
            Thread.sleep(500);
            telefono.Dialogo("CANCEL");
        }
        telefono.Esperar();
        return resultado[0];
    }

    @Test
    public void theConversionIsPolledUntilReadyAndStopsOnAnErrorOrCancel() throws InterruptedException {
        long inicio = System.currentTimeMillis();
        assertEquals("http://embed.yt-mp3.com/mp3/ytAmor00003.mp3", Convertir("ytAmor00003", false));
        // Ready only after polling: at least 2 s pass before the mp3 URL comes back.
        assertTrue(System.currentTimeMillis() - inicio >= 2000);
        // An unknown id gives an empty string rather than null.
        assertEquals("", Convertir("desconocido", false));

        // Cancelled while the server still converts: the polling ends at once.
        inicio = System.currentTimeMillis();
        // The cancel leaves the result callback uncalled, hence null, and the call stays under 2
        // s.
        assertEquals(null, Convertir("ytNoche0001", true));
        assertTrue(System.currentTimeMillis() - inicio < 2000);
    }
}
