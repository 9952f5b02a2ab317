/*
 * Binds a list of Cancion rows to views, reusing inflated rows through a ViewHolder kept as the
 * view tag. Each getView call rebinds the text and picks the favourite and download icons by
 * looking the song's id up in FavoritosBD and DescargasBD. Click listeners are attached once per
 * inflated row and read the holder's current id when clicked, so a recycled row acts on whatever
 * song it now shows. Cover art comes from the SaveImg cache or, on a miss, from a
 * DownloadAsyncTask that stores the result in that cache and drops it if the row was rebound
 * meanwhile.
 */
package com.renviria.youear;

import Descargas.DescargasBD;

import Favoritos.FavoritosBD;

import Modelo.Cancion;

import ProxySoundCloud.ProxySoundCloud_2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import asyncTasks.DownloadMusicFromInternet;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renviria.youear.AnalyticsApp.TrackerName;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import utils.Connectivity;
import utils.Preferencias;
import utils.SaveImg;

public class CancionesBuscarAdapter extends ArrayAdapter<Cancion> {

	private DownloadMusicFromInternet DMFI;

	/**
	 * Field initializers run after the ArrayAdapter constructor, so getContext() here already
	 * returns the context passed in.
	 */
	private final FavoritosBD fbd = new FavoritosBD(getContext());
	private final DescargasBD dbd = new DescargasBD(getContext());
	private final ProxySoundCloud_2 psc = new ProxySoundCloud_2();

	private final Context context;
	private final ArrayList<Cancion> values;
	/**
	 * One builder serves every row: each remove-favourite click resets the title, message and both
	 * buttons before show, so the dialog carries the listeners of the latest click.
	 */
	private final AlertDialog.Builder alert ;

	public CancionesBuscarAdapter(Context context, ArrayList<Cancion> values) {
		super(context, R.layout.item_cancion_buscar, values);
		this.context = context;
		this.values = values;
		this.alert = new AlertDialog.Builder(context);
	}

	/**
	 * Returns the adapter's own list object, so changes made through it are what getView binds
	 * next.
	 */
	public ArrayList<Cancion> getAllValues() {
		return values;
	}

	@Override
	public Cancion getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * Per-row cache of child views plus the state of the song last bound: id, image address,
	 * download file path and favourite flag.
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
		ImageView imgDes;
		ImageView imgMenu;
		String id;
		String imageUrl;
		String file;
		boolean fav = false;
	}

	/**
	 * Inflates and wires a row only when convertView is null, otherwise reuses the tagged holder,
	 * then rebinds everything from values.get(position) on every call.
	 */
	@SuppressLint("NewApi") 
	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_cancion_buscar, parent,
					false);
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
			holder.imgDes = (ImageView) convertView.findViewById(R.id.imgDesc);

			// Checked only when a row is inflated; a recycled row keeps the visibility it got
			// then.
			if(Preferencias.getNoDescargas(getContext())){
				holder.imgDes.setVisibility(View.GONE);
			}

			holder.imgMenu = (ImageView) convertView.findViewById(R.id.imgMenu);
            holder.imgMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.showContextMenu();

				}
			});

			// Final alias the anonymous listeners capture; they read holderRef.id at click time,
			// not at creation.
			final ViewHolder holderRef = holder;
			holder.imgDes.setOnClickListener(new OnClickListener() {

				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onClick(View v) {

					// Songs already in DescargasBD are not offered again; getCancion finds the
					// bound song in values by id.
					if(dbd.recuperarCANCION(
							getCancion(holderRef.id)
							.getId())!=null){
						Toast.makeText(
								getContext(),
								holderRef.titulo
										.getText()
										+ getContext().getResources().getString(
												R.string.descargas_ya_descargada),
												Toast.LENGTH_SHORT)
												.show();
					}
					else{
					// Needs a connection first, then settings.canPlayOrDown; each failing check
					// shows its own long toast instead of starting anything.
					if (Connectivity.isConnected(getContext())) {
						if(settings.canPlayOrDown(getContext())){
						// Hands the song as a parcelable extra named "cancion" to the
						// pedirTituloCancionDescargas activity; an analytics event is sent after
						// the start.
						Intent i = new Intent(getContext(),
								pedirTituloCancionDescargas.class);
						Bundle bCancion = new Bundle();
						bCancion.putParcelable("cancion", getCancion(holderRef.id));
						i.putExtras(bCancion);

						getContext().startActivity(i);
						
						Tracker t = ((AnalyticsApp)
								getContext().getApplicationContext().getApplicationContext())
				            .getTracker(TrackerName.APP_TRACKER);
				        t.send(new HitBuilders.EventBuilder()
				            .setCategory("Buscar")
				            .setAction("Descargar")
				            .setLabel("Vista Buscar")
				            .build());
					
				}else{
				
					Toast.makeText(getContext(),
							getContext().getResources()
							.getText(R.string.settings_info_wifi_no_puede_descargar),
							Toast.LENGTH_LONG).show();
				}
					
					
					} else {
						Toast.makeText(getContext(),
								getContext().getResources().getText(R.string.noConnection),
								Toast.LENGTH_LONG).show();
						}

					}
				}
			});

			holder.imgFav.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					// fav mirrors the heart icon: false means not a favourite, so the click adds
					// it; true leads to a confirm dialog before removal.
					if (!holderRef.fav) {
						holderRef.imgFav
								.setImageResource(Cancion
										.getFavoriteImageDisabled());
						holderRef.fav = true;

						// Marks the Cancion in values as well, then stores it in FavoritosBD.
						getCancion(holderRef.id).setFavorito(
								holderRef.fav);
						fbd.insertarCANCIONOBJ(getCancion(holderRef.id));

						Toast.makeText(
								getContext(),

								getContext().getResources().getString(
										R.string.add_favorito),
								Toast.LENGTH_SHORT).show();
						
						Tracker t = ((AnalyticsApp)
								getContext().getApplicationContext().getApplicationContext())
				            .getTracker(TrackerName.APP_TRACKER);
				        t.send(new HitBuilders.EventBuilder()
				            .setCategory("Buscar")
				            .setAction("Favorito")
				            .setLabel("Vista Buscar (Add)")
				            .build());

					} else {

						alert.setTitle(getContext().getResources().getString(
								R.string.aviso));

						alert.setMessage(v
								.getResources()
								.getString(R.string.quitar_favorito));

						// Only the Ok path clears the flag, the icon and the FavoritosBD record;
						// Cancel leaves everything as it was.
						alert.setPositiveButton(
								"Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										holderRef.imgFav
												.setImageResource(Cancion
														.getFavoriteImageEnable());
										holderRef.fav = false;

										getCancion(holderRef.id)
												.setFavorito(
														holderRef.fav);

										fbd.borrarCANCION(getCancion(
												holderRef.id).getId());

										Tracker t = ((AnalyticsApp)
												getContext().getApplicationContext().getApplicationContext())
								            .getTracker(TrackerName.APP_TRACKER);
								        t.send(new HitBuilders.EventBuilder()
								            .setCategory("Buscar")
								            .setAction("FAvorito")
								            .setLabel("Vista Buscar (Delete)")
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

			// Stores the holder so later calls with this convertView skip inflation and listener
			// setup.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		 // The id must be set before the lookups, since both databases and the click listeners key
		 // on it.
		 final Cancion cAux = values.get(position);
		 holder.id = cAux.getId();
		 final Cancion cFav = fbd.recuperarCANCION(holder.id);
		 final Cancion cDes = dbd.recuperarCANCION(holder.id);

		 holder.titulo.setText(cAux.getTitulo());
		
		 holder.subTitulo.setText(cAux.getGrupo());
		 holder.duration.setText(cAux.getDuracion());
		 
		 // Titles whose video address contains "top" in any case, such as "Top" or "TOP", are
		 // drawn in the accent colour.
		 if(cAux.getVideoUrl()!=null && cAux.getVideoUrl().toLowerCase().contains("top") ){
			 holder.titulo.setTextColor(getContext().getResources().getColor(R.color.accent));
			}
		 
		 // Prefers the img500 address and falls back to img when it is null.
		 if (cAux.getImg500() != null) {
			holder.imageUrl = cAux.getImg500();
		} else {
			holder.imageUrl = cAux.getImg();
		}

		// A record in FavoritosBD means favourite: the disabled heart image is shown and fav is
		// set true, which the click listener then reads.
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

		// A download record supplies the stored file path; otherwise file is the empty string.
		if (cDes != null) {
			holder.imgDes.setImageResource(Cancion
					.getDownImageDisable());
			holder.file = cDes.getFile();

		} else {
			holder.imgDes.setImageResource(Cancion
					.getDownImageEnable());
			holder.file = "";
		}
		
		 // The literal text "null" marks a song without art and gets the nodata image; otherwise
		 // the cache is tried before any network load.
		 if (!holder.imageUrl.equals("null")) {
             Bitmap bitmapImage = SaveImg.getImgCache(cAux);
             if (bitmapImage != null) {
                 holder.bitmap = bitmapImage;
                 holder.imageView.setImageBitmap(holder.bitmap);
             }else{
            	 // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
            	 // lets several row images load at once.
            	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            		 new DownloadAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder, values.get(position), holder.imageUrl);
            	        }
                     else{
                     new DownloadAsyncTask().execute(holder, values.get(position), holder.imageUrl);
                     }   
             }
		 } else {
			holder.imageView.setImageResource(R.drawable.nodata);
		}
		 holder.bpm.setText(cAux.getBitRate());
		 holder.typeTrack.setText(cAux.getTrackType());
		
		 return convertView;
	}

	/**
	 * Linear search of values by id; returns the first match, or null when no song has that id.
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
	 * Expects params[0] to be a ViewHolder, params[1] a Cancion and params[2] its image address, in that order.
	 */
	private class DownloadAsyncTask extends
			AsyncTask<Object, Void, ViewHolder> {
		// The address this task loads, and what it got: the row may be bound to another song by the end.
		private String imageUrl;
		private Bitmap bitmap;

		/**
		 * Runs off the main thread: downloads, decodes and closes the stream, then saves a decoded
		 * bitmap to the SaveImg cache, logging whether that save worked.
		 */
		protected ViewHolder doInBackground(Object... params) {
			ViewHolder viewHolder = (ViewHolder) params[0];
			Cancion cancion = (Cancion) params[1];
			imageUrl = (String) params[2];
			try {
				URL imageURL = new URL(imageUrl);
				InputStream in = imageURL.openStream();
				// decodeStream yields null for data it cannot decode, which leaves the placeholder
				// to onPostExecute.
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					if (SaveImg.SaveImgCache(cancion, bitmap)) {
						Log.v("GuardaImagesBus", cancion.getTitulo() + ": OK");
					} else {
						Log.v("GuardaImagesBus", cancion.getTitulo() + ": KO");
					}
                     
					Log.v("getView_doInBackground",
							"Obtiene la imagen de url");
				}
			} catch (IOException e) {
				// A malformed address is also an IOException, so it ends here with no bitmap.
				Log.e("error", "Downloading Image Failed: " + e.getMessage()
						+ " imageUrl:" + imageUrl);

				bitmap = null;
			}
			// The holder is returned so onPostExecute can reach the row's views on the main
			// thread.
			return viewHolder;
		}

		@SuppressLint("NewApi")
		protected void onPostExecute(ViewHolder result) {
			// Drops the result if the holder was rebound meanwhile: a task for address A finishing
			// after the row moved to address B compares A with B and returns without touching the
			// view.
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
