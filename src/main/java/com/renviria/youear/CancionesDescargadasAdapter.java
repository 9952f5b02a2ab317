/*
 * Binds a list of downloaded Cancion rows to views, reusing inflated rows through a ViewHolder
 * stored as the view tag, and tracks a multi-row selection by position. Callers change the
 * selection through setNewSelection, removeSelection and clearSelection, each of which triggers a
 * redraw; getView then paints a row gray when its position is in the map. Favourite state is
 * looked up in FavoritosBD on every bind, and the heart listener toggles it, asking for
 * confirmation before removal. Cover art comes from the SaveImg cache or a DownloadAsyncTask that
 * fills that cache.
 */
package com.renviria.youear;

import Favoritos.FavoritosBD;

import Modelo.Cancion;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renviria.youear.AnalyticsApp.TrackerName;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import utils.SaveImg;

public class CancionesDescargadasAdapter extends ArrayAdapter<Cancion> {

	/**
	 * Initialized after the ArrayAdapter constructor has stored the context, so getContext() is
	 * usable here.
	 */
	private final FavoritosBD fbd = new FavoritosBD(getContext());

	/**
	 * Row position to flag; only the presence of a key decides the gray background in getView.
	 */
	private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

	private final Context context;
	private final ArrayList<Cancion> values;
    private final AlertDialog.Builder alert;

	/**
	 * Also stores false values; such a row still paints gray, while isPositionChecked reports
	 * false.
	 */
	public void setNewSelection(int position, boolean value) {
		mSelection.put(position, value);
		notifyDataSetChanged();
	}

	/**
	 * Returns false for positions never stored.
	 */
	public boolean isPositionChecked(int position) {
		Boolean result = mSelection.get(position);
		return result == null ? false : result;
	}

	/**
	 * Returns the map's live key view; after clearSelection replaces the map, a set taken earlier
	 * still holds the old positions.
	 */
	public Set<Integer> getCurrentCheckedPosition() {
		return mSelection.keySet();
	}

	public void removeSelection(int position) {
		mSelection.remove(position);
		notifyDataSetChanged();
	}

	public void clearSelection() {
		mSelection = new HashMap<Integer, Boolean>();
		notifyDataSetChanged();
	}

	public CancionesDescargadasAdapter(Context context,
			ArrayList<Cancion> values) {
		// getView inflates item_cancion_descarga itself, so this layout id stays with the base
		// class.
		super(context, R.layout.item_cancion_buscar, values);
		this.context = context;
		this.values = values;
		this.alert = new AlertDialog.Builder(context);
		
	}

	public ArrayList<Cancion> getAllValues() {
		return values;
	}

	@Override
	public Cancion getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * Per-row child views plus the bound song's id, image address and favourite flag; fav is a
	 * Boolean set on every bind before any click can read it.
	 */
	static class ViewHolder {
		TextView titulo;
		TextView subTitulo;
		TextView duration;
		TextView bpm;
		TextView typeTrack;
		ImageView imageView;
		Bitmap bitmap;
		ImageView imgFav;
		String id;
		String file;
		String imageUrl;
		Boolean fav;

	}

	/**
	 * Inflates and wires listeners only for a new row, then rebinds selection colour, text, art
	 * and favourite icon from values.get(position) on every call.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final Cancion cAux = values.get(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_cancion_descarga,
					parent, false);
			holder = new ViewHolder();
			holder.titulo = (TextView) convertView.findViewById(R.id.Titulo);
			holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
			holder.subTitulo = (TextView) convertView
					.findViewById(R.id.subTitulo);
			holder.duration = (TextView) convertView.findViewById(R.id.duration);
			holder.bpm = (TextView) convertView.findViewById(R.id.bpm);
			holder.typeTrack = (TextView) convertView
					.findViewById(R.id.type_track);

			holder.imgFav = (ImageView) convertView.findViewById(R.id.imgFav);

			// The listener captures this alias and reads its id when clicked, so a recycled row
			// acts on the song it currently shows.
			final ViewHolder holderRef = holder;
			holder.imgFav.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					// false adds the song to FavoritosBD straight away; true asks first through
					// the shared alert builder.
					if (!holderRef.fav) {
						holderRef.imgFav.setImageResource(Cancion
								.getFavoriteImageDisabled());
						fbd.insertarCANCIONOBJ(getCancion(holderRef.id));
						Toast.makeText(
								getContext(),
								getContext().getResources().getString(
										R.string.add_favorito),
								Toast.LENGTH_SHORT).show();
						holderRef.fav = true;
						
						Tracker t = ((AnalyticsApp)
								getContext().getApplicationContext().getApplicationContext())
				            .getTracker(TrackerName.APP_TRACKER);
				        t.send(new HitBuilders.EventBuilder()
				            .setCategory("Favoritos")
				            .setAction("Click")
				            .setLabel("Vista Descargas (Add)")
				            .build());

					} else {
						// Every click resets the title, message and both buttons on the one
						// builder, so the dialog shown uses this row's listeners.
						alert.setTitle("Aviso");
						alert.setMessage(v
								.getResources()
								.getString(R.string.quitar_favorito));

						alert.setPositiveButton(
								"Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										holderRef.imgFav
												.setImageResource(Cancion
														.getFavoriteImageEnable());
										holderRef.fav = false;

										// Ok clears the icon, the flag and the Cancion's favourite
										// mark, then deletes the FavoritosBD record by id; Cancel
										// changes nothing.
										getCancion(holderRef.id)
												.setFavorito(holderRef.fav);
										Tracker t = ((AnalyticsApp)
												getContext().getApplicationContext().getApplicationContext())
								            .getTracker(TrackerName.APP_TRACKER);
										
										
										fbd.borrarCANCION(getCancion(
												holderRef.id).getId());
										
										t.send(new HitBuilders.EventBuilder()
								            .setCategory("Favoritos")
								            .setAction("Click")
								            .setLabel("Vista Descargas (Delete)")
								            .build());

									}
								});

						alert.setNegativeButton(
								"Cancel", new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Canceled.
									}
								});

						alert.show();
					}
				}

			});

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Example: after setNewSelection(3, true), row 3 stays gray until removeSelection(3) or
		// clearSelection; other rows are set transparent because views are recycled.
		if (mSelection.get(position) != null) {
			convertView.setBackgroundColor(Color.GRAY);// this is a selected
														// position
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		holder.titulo.setText(cAux.getTitulo());
		holder.subTitulo.setText(cAux.getGrupo());
		holder.duration.setText(cAux.getDuracion());
		// Prefers img500 and falls back to img when it is null.
		if (cAux.getImg500() != null) {
			holder.imageUrl = cAux.getImg500();
		} else {
			holder.imageUrl = cAux.getImg();
		}
		// The id must be set before the FavoritosBD lookup and before any click reads it.
		holder.id = cAux.getId();
		final Cancion cFav = fbd.recuperarCANCION(holder.id);

		// The text "null" marks a song with no art; otherwise the cache is tried, and a miss
		// starts a download, on the thread pool from Honeycomb on so several rows load at once.
		if (!holder.imageUrl.equals("null")) {
			Bitmap bitmapImage = SaveImg.getImgCache(cAux);
			if (bitmapImage != null) {
				holder.bitmap = bitmapImage;
				holder.imageView.setImageBitmap(holder.bitmap);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DownloadAsyncTask()
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, holder,
									values.get(position), holder.imageUrl);
				} else {
					new DownloadAsyncTask().execute(holder, values.get(position), holder.imageUrl);
				}
			}
		} else {
			// Si la imagenUrl es "null" imagen por defecto.

			holder.imageView.setImageResource(R.drawable.nodata);
		}

		holder.bpm.setText(cAux.getBitRate());
		holder.typeTrack.setText(cAux.getTrackType());

		// The heart reflects the database on every bind, overwriting whatever fav a recycled
		// holder carried.
		if (cFav != null) {
			/* Marcamos el icono del corazon */
			holder.imgFav.setImageResource(Cancion
					.getFavoriteImageDisabled());
			holder.fav = true;

		} else {
			holder.imgFav.setImageResource(Cancion
					.getFavoriteImageEnable());
			holder.fav = false;
		}

		return convertView;
	}

	/**
	 * Linear search by id; the first match wins, and null comes back when none matches.
	 */
	@SuppressLint("NewApi")
	private Cancion getCancion(String idCancion) {
		Cancion cancion = null;
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i).getId().equals(idCancion)) {
				cancion = values.get(i);
				break;
			}
		}
		return cancion;
	}

	/**
	 * Expects params[0] to be a ViewHolder, params[1] a Cancion and params[2] its image address. On any IOException,
	 * bitmap is left null and the placeholder is shown.
	 */
	private class DownloadAsyncTask extends
			AsyncTask<Object, Void, ViewHolder> {
		// The address this task loads, and what it got: the row may be bound to another song by the end.
		private String imageUrl;
		private Bitmap bitmap;

		/**
		 * Off the main thread: fetches and decodes the image, closes the stream and saves a
		 * decoded bitmap to the SaveImg cache, logging the outcome.
		 */
		protected ViewHolder doInBackground(Object... params) {
			ViewHolder viewHolder = (ViewHolder) params[0];
			Cancion cancion = (Cancion) params[1];
			imageUrl = (String) params[2];
			try {

				URL imageURL = new URL(imageUrl);
				InputStream in = imageURL.openStream();
				// A null result from undecodable data also ends in the placeholder.
				bitmap = BitmapFactory.decodeStream(in);
				in.close();

				if (bitmap != null) {
					if (SaveImg.SaveImgCache(cancion, bitmap)) {
						Log.v("GuardaImagesDes", cancion.getTitulo() + ": OK");
					} else {
						Log.v("GuardaImagesDes", cancion.getTitulo() + ": KO");
					}

					Log.v("getView_doInBackground", "Obtiene la imagen de url");
				}
			} catch (IOException e) {
				Log.e("error", "Downloading Image Failed: " + e.getMessage()
						+ " imageUrl:" + imageUrl);

				bitmap = null;
			}
			return viewHolder;
		}

		@SuppressLint("NewApi")
		protected void onPostExecute(ViewHolder result) {
			// Ignores the result when the holder now shows another address, so a slow download
			// never overwrites a rebound row's image.
			if (!imageUrl.equals(result.imageUrl)) return;
			result.bitmap = bitmap;
			if (result.bitmap == null) {
				result.imageView.setImageResource(R.drawable.nodata);
			} else {
				result.imageView.setImageBitmap(result.bitmap);
			}
		}
	}

}
