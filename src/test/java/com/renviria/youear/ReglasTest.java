/*
 * Checks the storage and helper rules the app's jobs rely on: the favourites and downloads tables,
 * upgrading an old database file, preference defaults and saving, the player's wraparound index,
 * which Cancion fields survive a Parcel, and which servers the image cache accepts. BaseAntigua
 * writes a raw database file at the path FavoritosBD and DescargasBD open, so the upgrade test
 * deletes the file first and lets the BD classes find an old version number. Every test shares the
 * runner's Application as its Context.
 */
package com.renviria.youear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Descargas.DescargasBD;

import Favoritos.FavoritosBD;

import Modelo.Cancion;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import utils.Preferencias;
import utils.SaveImg;

/** The rules the jobs rest on: databases, preferences, the player's index, parcels, image cache. */
@RunWith(AppRunner.class)
public class ReglasTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The eleven-column schema both tables had in the older versions, with idCancion as primary
     * key.
     */
    private static final String COLUMNAS = "(idCancion TEXT PRIMARY KEY, titulo TEXT, grupo TEXT, duracion TEXT, bitrate TEXT, img TEXT, imgBig TEXT, trackType TEXT, idCarpeta INT, server INT, file TEXT)";

    @Test
    public void favouritesAndDownloadsInsertReadModifyAndDelete() {
        FavoritosBD fbd = new FavoritosBD(app);
        DescargasBD dbd = new DescargasBD(app);
        // The same song goes into both tables, so each check below tells the two apart.
        Cancion c = FavoritosDescargasTest.Cancion("1001", "Amor en la ciudad", "dj_norte", 0);
        c.setImg500("grande.png");
        fbd.insertarCANCIONOBJ(c);
        dbd.insertarCANCIONOBJ(c);

        Cancion fav = fbd.recuperarCANCION("1001");
        // Reading the same row back, only the favourites table marks it as a favourite.
        assertTrue(fav.getFavorito());
        assertEquals("grande.png", fav.getImg500());
        assertFalse(dbd.recuperarCANCION("1001").getFavorito());
        // An id that was never inserted gives null, not an empty song.
        assertNull(fbd.recuperarCANCION("1002"));

        c.setTitulo("Otro título");
        c.setFile("/x.mp3");
        // Both modify calls find the row by its id; get(0) works because each table holds just
        // this one row.
        fbd.modificarCANCIONOBJ(c);
        dbd.modificarCANCIONOBJ(c);
        assertEquals("Otro título", fbd.recuperarCANCIONES().get(0).getTitulo());
        assertEquals("/x.mp3", dbd.recuperarCANCIONES().get(0).getFile());

        fbd.borrarCANCION("1001");
        assertEquals(0, fbd.recuperarCANCIONES().size());
        // Deleting from downloads returns the number of rows removed: 1 the first time and 0 once
        // the row is gone.
        assertEquals(1, dbd.borrarCANCION("1001"));
        assertEquals(0, dbd.borrarCANCION("1001"));
    }

    /** A database file as an older version left it, with a row in each table. */
    private void BaseAntigua(int version) {
        // The file is created directly at the app's database path, so the next FavoritosBD or
        // DescargasBD open reads this version and upgrades from it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("youearbd.db"), null);
        for (String tabla : new String[]{"canciones_favoritos", "canciones_descargadas"}) {
            db.execSQL("CREATE TABLE " + tabla + " " + COLUMNAS);
            // Only id, title, server and file are filled, for example id "v1" with server 2 and
            // file "/f.mp3"; the other columns stay null.
            db.execSQL("INSERT INTO " + tabla + " (idCancion, titulo, server, file) VALUES (?, ?, ?, ?)", new Object[]{"v" + version, "Vieja", 2, "/f.mp3"});
        }
        // The version is set after the rows are in, so an upgrade run on the next open must carry
        // those rows over.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradesFromVersionsOneAndTwoKeepTheRows() {
        for (int version = 1; version <= 2; version++) {
            // Deleting first is needed because BaseAntigua's CREATE TABLE fails on a file that
            // already has the tables.
            app.deleteDatabase("youearbd.db");
            BaseAntigua(version);
            assertEquals("Vieja", new FavoritosBD(app).recuperarCANCION("v" + version).getTitulo());
            assertEquals("/f.mp3", new DescargasBD(app).recuperarCANCION("v" + version).getFile());
        }
        // The 1 to 2 step alone rebuilds the favourites table.
        app.deleteDatabase("youearbd.db");
        BaseAntigua(1);
        // Calling onUpgrade by hand on an open connection runs the 1 to 2 step with no helper open
        // around it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("youearbd.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        new FavoritosBD(app).onUpgrade(db, 1, 2);
        Cursor c = db.rawQuery("SELECT titulo FROM canciones_favoritos", null);
        assertTrue(c.moveToFirst());
        assertEquals("Vieja", c.getString(0));
        c.close();
        db.close();
    }

    @Test
    public void preferenceDefaultsPageAndHistoryCleaning() {
        // These are the values read back when nothing has been saved yet.
        assertEquals(1, (int) Preferencias.getServerMp4(app));
        assertEquals(2, (int) Preferencias.getServeradv(app));
        assertTrue(Preferencias.getNoDescargas(app));
        assertTrue(Preferencias.getInfoInicioShow(app));
        assertEquals("YOUR_ADMOB_BANNER_ID", Preferencias.getAdmobbanner(app));
        assertEquals("YOUR_ADMOB_INTERSTITIAL_ID", Preferencias.getAdmobinterstitial(app));
        assertEquals("YOUR_TAPPX_INTERSTITIAL_ID", Preferencias.getTappxinterstitial(app));

        // The page, 3, is stored as the string "3", and the first argument, 2, reads back as the
        // server id.
        Preferencias.savePreferences(app, 2, "amor", 3);
        assertEquals("3", app.getSharedPreferences(Preferencias.PREFS_NAME, Context.MODE_PRIVATE).getString(Preferencias.PAGNUMSAVE, null));
        assertEquals(2, (int) Preferencias.getIdServer(app));

        Preferencias.setSuggestHistory(app, "amor");
        // CleanHistory empties a history that has just had an entry added.
        Preferencias.CleanHistory(app);
        assertEquals(0, Preferencias.getHistory(app).size());
    }

    @Test
    public void thePlayerIndexWrapsBothWaysAndStaysOnAnEmptyList() {
        // With no list set, both directions give index 0 instead of failing.
        miMediaPlayer mp = new miMediaPlayer();
        assertEquals(0, mp.siguienteCancion());
        assertEquals(0, mp.anteriorCancion());
        ArrayList<Cancion> canciones = new ArrayList<>();
        for (int i = 0; i < 3; i++) canciones.add(new Cancion());
        mp.setCanciones(canciones);
        // From index 0 of three songs, going back wraps to 2; going forward from 2 wraps to 0, and
        // the next step gives 1.
        assertEquals(2, mp.anteriorCancion());
        assertEquals(0, mp.siguienteCancion());
        assertEquals(1, mp.siguienteCancion());
        // An index left past the end, as by a longer list before, steps back to the last row.
        mp.setIndice(5);
        assertEquals(2, mp.anteriorCancion());
    }

    @Test
    public void aParcelKeepsTheEightParcelledFieldsOnly() {
        Cancion c = FavoritosDescargasTest.Cancion("1001", "Amor", "dj_norte", 0);
        c.setBitRate("128 Kbps");
        c.setImg("p.png");
        c.setImg500("g.png");
        c.setFavorito(true);
        c.setFile("/x.mp3");
        c.setIdCarpeta(4);
        c.setTrackType("#pop");
        Parcel p = Parcel.obtain();
        c.writeToParcel(p, 0);
        // The read position must go back to 0; otherwise createFromParcel would start reading at
        // the end of the data.
        p.setDataPosition(0);
        Cancion v = Cancion.CREATOR.createFromParcel(p);
        assertEquals("Amor", v.getTitulo());
        assertEquals("1001", v.getId());
        assertEquals("dj_norte", v.getGrupo());
        assertEquals("128 Kbps", v.getBitRate());
        assertEquals("03:00", v.getDuracion());
        assertEquals("p.png", v.getImg());
        assertEquals("g.png", v.getImg500());
        // Title, id, group, bitrate, duration, both images and server are kept; favourite, folder,
        // file and track type come back as their defaults.
        assertEquals(0, v.getServer());
        assertFalse(v.getFavorito());
        assertEquals(0, v.getIdCarpeta());
        assertNull(v.getFile());
        assertNull(v.getTrackType());
    }

    @Test
    public void theImageCacheServesServersZeroAndTwoOnly() {
        // An 8 by 8 red bitmap is enough for the cache to write and read back.
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        for (int server = 0; server <= 2; server++) {
            Cancion c = FavoritosDescargasTest.Cancion("img" + server, "", "", server);
            // Saving returns true for servers 0 and 2 and false for 1, and reading back matches:
            // null only for server 1.
            assertEquals(server != 1, SaveImg.SaveImgCache(c, bmp));
            Bitmap leida = SaveImg.getImgCache(c);
            if (server == 1) assertNull(leida);
            else assertNotNull(leida);
        }
    }
}
