/*
 * Opens and versions the app's SQLite database, which holds two tables with the same eleven-column
 * layout: favourite songs and downloaded songs. onCreate builds both tables from scratch.
 * onUpgrade moves existing rows to the current layout by renaming a table, creating it again,
 * copying the rows over and dropping the renamed copy. The remaining methods read and write the
 * favourites table, and DescargasBD does the same for downloads through an instance of this
 * helper.
 */
package Favoritos;

import Modelo.Cancion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class FavoritosBD extends SQLiteOpenHelper {

	private static final String NOMBRE_BASEDATOS= "youearbd.db";
	private static final String TABLA_FAVORITOS_NAME= "canciones_favoritos";
	private static final String TABLA_FAVORITOS_NAME_TEMP= "canciones_favoritos_temp";
	private static final String TABLA_DESCARGAS_NAME= "canciones_descargadas";
	private static final String TABLA_DESCARGAS_NAME_TEMP= "canciones_descargadas_temp";
	/**
	 * The order of these names sets the cursor indices used in recuperarCANCION and
	 * recuperarCANCIONES: text at 0 to 7 and 10, int at 8 and 9.
	 */
	private static final String[] valores_recuperar_genericos = new String[]{"idCancion", "titulo", "grupo","duracion","bitrate","img","imgBig","trackType","idCarpeta","server","file"} ;
	/**
	 * idCancion is a TEXT primary key, so each song id appears at most once per table. The
	 * downloads table below uses the same columns.
	 */
	private static final String TABLA_FAVORITOS = "CREATE TABLE " + TABLA_FAVORITOS_NAME + " (idCancion TEXT PRIMARY KEY, titulo TEXT, grupo TEXT, duracion TEXT, bitrate TEXT, img TEXT, imgBig TEXT, trackType TEXT, idCarpeta INT, server INT, file TEXT)";
	private static final String TABLA_DESCARGAS = "CREATE TABLE " + TABLA_DESCARGAS_NAME + " (idCancion TEXT PRIMARY KEY, titulo TEXT, grupo TEXT, duracion TEXT, bitrate TEXT, img TEXT, imgBig TEXT, trackType TEXT, idCarpeta INT, server INT, file TEXT)";
	/**
	 * Renaming frees the original name, so the new CREATE TABLE can reuse it while the old rows
	 * wait in the temp table.
	 */
	private static final String TABLA_FAVORITOS_ALTER = "ALTER TABLE " + TABLA_FAVORITOS_NAME + " RENAME TO "  + TABLA_FAVORITOS_NAME_TEMP ;
	/**
	 * The SELECT names all eleven columns, so the renamed table must already have each of them for
	 * the copy to succeed.
	 */
	private static final String TABLA_FAVORITOS_INSERT = "INSERT INTO " + TABLA_FAVORITOS_NAME + "(idCancion, titulo, grupo, duracion, bitrate, img, imgBig, trackType, idCarpeta, server, file)\n" +
			" SELECT idCancion, titulo, grupo, duracion, bitrate, img, imgBig, trackType, idCarpeta, server, file\n" +
			" FROM " + TABLA_FAVORITOS_NAME_TEMP;
	private static final String TABLA_DESCARGAS_ALTER = "ALTER TABLE " + TABLA_DESCARGAS_NAME + " RENAME TO "  + TABLA_DESCARGAS_NAME_TEMP ;
	private static final String TABLA_DESCARGAS_INSERT = "INSERT INTO " + TABLA_DESCARGAS_NAME + "(idCancion, titulo, grupo, duracion, bitrate, img, imgBig, trackType, idCarpeta, server, file)\n" +
			" SELECT idCancion, titulo, grupo, duracion, bitrate, img, imgBig, trackType, idCarpeta, server, file\n" +
			" FROM " + TABLA_DESCARGAS_NAME_TEMP;
	/**
	 * The version number recorded in the file is compared with this value when the database is
	 * opened. A lower stored value triggers onUpgrade with the old and new numbers.
	 */
	private static final int VERSION_BASEDATOS= 3;

	public FavoritosBD(Context context) {
		super(context, NOMBRE_BASEDATOS, null, VERSION_BASEDATOS);

	}

	public void onCreate(SQLiteDatabase db) {

		// Dropping first lets the two CREATE statements succeed even when tables with these names
		// already exist.
		db.execSQL("DROP TABLE IF EXISTS" + " " + TABLA_FAVORITOS_NAME);
		db.execSQL("DROP TABLE IF EXISTS" + " " + TABLA_DESCARGAS_NAME);

		db.execSQL(TABLA_FAVORITOS);
		db.execSQL(TABLA_DESCARGAS);

	}

	/**
	 * Branches match exact version pairs, so only the pair passed in runs. With the current
	 * version 3, a file at version 1 takes the 1-to-3 branch and rebuilds both tables. A file at
	 * version 2 rebuilds only downloads. Any other pair changes nothing.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Only reachable when the helper's target version is 2.
		if (oldVersion == 1 && newVersion == 2) {
			db.execSQL(TABLA_FAVORITOS_ALTER);
			db.execSQL(TABLA_FAVORITOS);
			db.execSQL(TABLA_FAVORITOS_INSERT);
			// Dropping the temp table after the copy frees its name for any later rebuild.
			db.execSQL("DROP TABLE IF EXISTS " + TABLA_FAVORITOS_NAME_TEMP);
		}
		if (oldVersion == 2 && newVersion == 3) {
			db.execSQL(TABLA_DESCARGAS_ALTER);
			db.execSQL(TABLA_DESCARGAS);
			db.execSQL(TABLA_DESCARGAS_INSERT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLA_DESCARGAS_NAME_TEMP);
		}
		// Does the 1-to-2 and 2-to-3 steps in sequence, favourites first and then downloads.
		if (oldVersion == 1 && newVersion == 3) {
			db.execSQL(TABLA_FAVORITOS_ALTER);
			db.execSQL(TABLA_FAVORITOS);
			db.execSQL(TABLA_FAVORITOS_INSERT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLA_FAVORITOS_NAME_TEMP);
			db.execSQL(TABLA_DESCARGAS_ALTER);
			db.execSQL(TABLA_DESCARGAS);
			db.execSQL(TABLA_DESCARGAS_INSERT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLA_DESCARGAS_NAME_TEMP);
		}

	}


	public Cancion recuperarCANCION( String idCancion){
		Cursor c;
		Cancion cancion = null;
		SQLiteDatabase db = this.getReadableDatabase();

		c = db.query(TABLA_FAVORITOS_NAME,valores_recuperar_genericos, "idCancion=?", new String[]{idCancion}, null, null, null, null);

		if(c!= null){
			c.moveToFirst();
		}


		// No matching row leaves cancion null, and null is returned.
		if (c.getCount()!=0){

			cancion = new Cancion();
			cancion.setId(c.getString(0));
			cancion.setTitulo(c.getString(1));
			cancion.setGrupo(c.getString(2));
			cancion.setDuracion(c.getString(3));
			cancion.setBitRate(c.getString(4));
			cancion.setImg(c.getString(5));
			cancion.setImg500(c.getString(6));
			cancion.setTrackType(c.getString(7));
			cancion.setIdCarpeta(c.getInt(8));
			cancion.setServer(c.getInt(9));
			// Rows come from the favourites table, so every song returned here is marked
			// favourite.
			cancion.setFavorito(true);
			cancion.setFile(c.getString(10));

		}
		db.close();
		c.close();

		return cancion;

	}

	public ArrayList<Cancion> recuperarCANCIONES(){
		Cursor c;
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList <Cancion> canciones = new ArrayList <Cancion>();

		c = db.query(TABLA_FAVORITOS_NAME,valores_recuperar_genericos,null,null, null,null,null,null);

		if(c!= null){
			c.moveToFirst();
		}


		if (c.getCount()>0){
			// The cursor is already on the first row, so a do-while reads each row once. An empty
			// table returns an empty list.
			do{
				Cancion cancion = new Cancion();
				cancion.setId(c.getString(0));
				cancion.setTitulo(c.getString(1));
				cancion.setGrupo(c.getString(2));
				cancion.setDuracion(c.getString(3));
				cancion.setBitRate(c.getString(4));
				cancion.setImg(c.getString(5));
				cancion.setImg500(c.getString(6));
				cancion.setTrackType(c.getString(7));
				cancion.setIdCarpeta(c.getInt(8));
				cancion.setServer(c.getInt(9));
				cancion.setFavorito(true);
				cancion.setFile(c.getString(10));
				canciones.add(cancion);
			}while(c.moveToNext());

		}

		db.close();
		c.close();

		return canciones;

	}



	public void insertarCANCION( String idCancion, String titulo,  String grupo, String duracion, String bitrate, String img, String imgBig, String trackType, int idCarpeta,int server, String file){
		SQLiteDatabase db = this.getWritableDatabase();

		if (db!= null){
			ContentValues valores = new ContentValues();
			valores.put("idCancion", idCancion);
			valores.put("titulo", titulo);
			valores.put("grupo", grupo);
			valores.put("duracion", duracion);
			valores.put("bitrate", bitrate);
			valores.put("img", img);
			valores.put("imgBig",imgBig);
			valores.put("trackType", trackType);
			valores.put("idCarpeta",idCarpeta);
			valores.put("server", server);
			valores.put("file",file);
			// A duplicate idCancion is rejected by the primary key. The old row stays, and the
			// result of insert is not checked.
			db.insert(TABLA_FAVORITOS_NAME, null , valores);
			db.close();
		}
	}

	/**
	 * Maps the Cancion here instead of calling insertarCANCION, so a change to the column list
	 * must be made in both methods.
	 */
	public void insertarCANCIONOBJ(Cancion c){
		SQLiteDatabase db = this.getWritableDatabase();
		if (db!= null){
			ContentValues valores = new ContentValues();
			valores.put("idCancion", c.getId());
			valores.put("titulo", c.getTitulo());
			valores.put("grupo", c.getGrupo());
			valores.put("duracion", c.getDuracion());
			valores.put("bitrate", c.getBitRate());
			valores.put("img", c.getImg());
			valores.put("imgBig", c.getImg500());
			valores.put("trackType", c.getTrackType());
			valores.put("idCarpeta",c.getIdCarpeta());
			valores.put("server", c.getServer());
			valores.put("file",c.getFile());
			db.insert(TABLA_FAVORITOS_NAME, null , valores);
			db.close();
		}

	}

	public void modificarCANCION(String idCancion, String titulo,  String grupo, String duracion, String bitrate, String img, String imgBig, String trackType,int idCarpeta,int server, String file){

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues valores = new ContentValues();
		valores.put("idCancion", idCancion);
		valores.put("titulo", titulo);
		valores.put("grupo", grupo);
		valores.put("duracion", duracion);
		valores.put("bitrate", bitrate);
		valores.put("img", img);
		valores.put("imgBig", imgBig);
		valores.put("trackType", trackType);
		valores.put("idCarpeta",idCarpeta);
		valores.put("server", server);
		valores.put("file",file);
		// Every column is rewritten for the row whose idCancion matches. A missing id changes
		// nothing.
		db.update(TABLA_FAVORITOS_NAME, valores, "idCancion=?", new String[]{idCancion});
		db.close();


	}

	public void modificarCANCIONOBJ(Cancion cancion){

		// Arguments follow modificarCANCION's order, with getImg500 going into the imgBig column.
		this.modificarCANCION(cancion.getId(),cancion.getTitulo(),cancion.getGrupo(),cancion.getDuracion(),cancion.getBitRate(),cancion.getImg(),cancion.getImg500(),cancion.getTrackType(),cancion.getIdCarpeta(),cancion.getServer(),cancion.getFile());

	}

	public void borrarCANCION(String idCancion){

		SQLiteDatabase db = this.getWritableDatabase();
		// Removes the favourite with this id, if present. Unlike DescargasBD.borrarCANCION, the
		// deleted-row count is not returned.
		db.delete(TABLA_FAVORITOS_NAME, "idCancion=?", new String[]{idCancion});
		db.close();


	}

}
