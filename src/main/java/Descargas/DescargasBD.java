/*
 * Keeps a list of downloaded songs in the downloads table of the SQLite database that FavoritosBD
 * creates and upgrades, so this class never defines the table itself. Each method gets a database
 * from the shared helper, runs one query, insert, update or delete keyed by idCancion, and closes
 * it again. Read rows become Cancion objects by column position, with favorito set to false. The
 * OBJ methods only unpack a Cancion into the field-by-field versions.
 */
package Descargas;

import Favoritos.FavoritosBD;

import Modelo.Cancion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DescargasBD {


	private Context mContext = null;
	/**
	 * Helper that owns the schema: the downloads table exists only because FavoritosBD.onCreate or
	 * onUpgrade built it.
	 */
	private FavoritosBD bd;


	private static final String TABLA_DESCARGAS_NAME = "canciones_descargadas";
	/**
	 * The order of these names fixes the cursor indices 0 to 10 used when reading. Index 8
	 * (idCarpeta) and index 9 (server) are read as int. Adding or reordering a column means
	 * changing both reader methods.
	 */
	private static final String[] valores_recuperar_genericos = new String[]{"idCancion", "titulo", "grupo", "duracion", "bitrate", "img",
			"imgBig", "trackType", "idCarpeta", "server","file"};
	private static final int VERSION_BASEDATOS = 1;

	public DescargasBD(Context context) {

		this.mContext = context;
		this.bd = new FavoritosBD(mContext);

	}


	public Cancion recuperarCANCION(String idCancion) {

		Cursor c;
		Cancion cancion = null;
		SQLiteDatabase db = this.bd.getReadableDatabase();

		// idCancion is the table's primary key, so this query yields zero or one row.
		c = db.query(TABLA_DESCARGAS_NAME, valores_recuperar_genericos, "idCancion=?", new String[]{idCancion}, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}


		// With no matching row, cancion stays null and null is returned.
		if (c.getCount() != 0) {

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
			// Songs read from this table are marked not favourite, even if the same id is also in
			// the favourites table.
			cancion.setFavorito(false);
			cancion.setFile(c.getString(10));

		}
		db.close();
		c.close();

		return cancion;

	}

	public ArrayList<Cancion> recuperarCANCIONES() {

		Cursor c;
		SQLiteDatabase db = this.bd.getReadableDatabase();
		ArrayList<Cancion> canciones = new ArrayList<Cancion>();

		c = db.query(TABLA_DESCARGAS_NAME, valores_recuperar_genericos, null, null, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}


		if (c.getCount() > 0) {
			// A do-while is used because moveToFirst already put the cursor on the first row. An
			// empty table skips the loop and returns an empty list.
			do {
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
				cancion.setFavorito(false);
				cancion.setFile(c.getString(10));
				canciones.add(cancion);
			} while (c.moveToNext());

		}

		db.close();
		c.close();

		return canciones;

	}

	public void insertarCANCION(String idCancion, String titulo, String grupo, String duracion, String bitrate, String img, String imgBig, String trackType,
								int idCarpeta, int server, String file) {

		SQLiteDatabase db = this.bd.getWritableDatabase();

		if (db != null) {
			ContentValues valores = new ContentValues();
			valores.put("idCancion", idCancion);
			valores.put("titulo", titulo);
			valores.put("grupo", grupo);
			valores.put("duracion", duracion);
			valores.put("bitrate", bitrate);
			valores.put("img", img);
			valores.put("imgBig", imgBig);
			valores.put("trackType", trackType);
			valores.put("idCarpeta", idCarpeta);
			valores.put("server", server);
			valores.put("file", file);
			// If idCancion already exists, the primary key rejects the row and the existing data
			// is kept. The result of insert is not checked.
			db.insert(TABLA_DESCARGAS_NAME, null, valores);
			db.close();
		}
	}

	public void insertarCANCIONOBJ(Cancion c) {

		// Arguments follow insertarCANCION's parameter order, with getImg500 going into the imgBig
		// column.
		this.insertarCANCION(c.getId(), c.getTitulo(), c.getGrupo(), c.getDuracion(), c.getBitRate(), c.getImg(),c.getImg500(), c.getTrackType(),c.getIdCarpeta(),c.getServer(),c.getFile());

	}

	public void modificarCANCION(String idCancion, String titulo, String grupo, String duracion, String bitrate, String img, String imgBig, String trackType,int idCarpeta,int server,String file) {


		SQLiteDatabase db = this.bd.getWritableDatabase();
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
		valores.put("server",server);
		valores.put("file", file);
		// All eleven columns are rewritten, including idCancion. The row is matched by the same
		// id, so the key does not change. An unknown id updates nothing.
		db.update(TABLA_DESCARGAS_NAME, valores, "idCancion=?", new String[]{idCancion});
		db.close();


	}

	public void modificarCANCIONOBJ(Cancion cancion) {

		this.modificarCANCION(cancion.getId(), cancion.getTitulo(), cancion.getGrupo(), cancion.getDuracion(), cancion.getBitRate(), cancion.getImg(), cancion.getImg500(), cancion.getTrackType(),cancion.getIdCarpeta(),cancion.getServer(),cancion.getFile());

	}

	public int borrarCANCION(String idCancion) {

		SQLiteDatabase db = this.bd.getWritableDatabase();

		// delete returns the number of rows removed, which is 0 or 1 because idCancion is the key.
		int res = db.delete(TABLA_DESCARGAS_NAME, "idCancion=?", new String[]{idCancion});
		db.close();

		return res;


	}

}
