/*
 * Binds a list of Cancion objects to rows of a favourites list, filling title, group, duration,
 * bit rate, track type, cover art and a download button for each row. getView reuses row views
 * through a ViewHolder kept in the view tag, asks DescargasBD whether each song is already stored
 * to pick the download icon, and takes the cover from SaveImg's cache or from a background
 * DownloadAsyncTask that fetches and caches it. Selected positions are kept in a map, and each
 * selection change calls notifyDataSetChanged so getView repaints the grey highlight.
 */
package com.renviria.youear;

import Descargas.DescargasBD;

import Favoritos.FavoritosBD;

import Modelo.Cancion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import utils.Connectivity;
import utils.Preferencias;
import utils.SaveImg;

public class CancionesFavoritosAdapter extends ArrayAdapter<Cancion> {
    private final FavoritosBD fbd = new FavoritosBD(getContext());
    /**
     * Field initializers run after the super constructor returns, so getContext() already yields
     * the context passed in; this store is queried on every bind and on every download click.
     */
    private final DescargasBD dbd = new DescargasBD(getContext());
    private final Context context;
    /**
     * The same list handed to the superclass; getView indexes it directly by position, and
     * getAllValues returns this reference.
     */
    private final ArrayList<Cancion> values;
    /**
     * Keys are list positions, not song ids. getView and getCurrentCheckedPosition look only at
     * whether a key is present, while isPositionChecked reads the stored Boolean.
     */
    private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

    public CancionesFavoritosAdapter(Context context, ArrayList<Cancion> values) {
        // The layout id given here is the one held by ArrayAdapter, but getView inflates
        // item_cancion_favorito itself.
        super(context, R.layout.item_cancion_buscar, values);
        this.context = context;
        this.values = values;
    }

    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        // An absent position reads as unchecked instead of unboxing a null Boolean.
        return result == null ? false : result;
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // Returns the map's live key view, so later puts and removes show through it; after
        // clearSelection swaps in a new map, a set obtained earlier no longer follows the
        // selection.
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Replaces the map rather than clearing it, then repaints so every row drops its
        // highlight.
        mSelection = new HashMap<Integer, Boolean>();
        notifyDataSetChanged();
    }

    public ArrayList<Cancion> getAllValues() {
        return values;
    }

    public Cancion getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A row is inflated only when no recycled view is offered; finding the child views,
        // attaching the click listener and setting the tag all happen once per inflated row.
        if(convertView==null)
        {
            convertView = inflater.inflate(R.layout.item_cancion_favorito, parent, false);

            holder = new ViewHolder();

            // Locate the views in the row
            holder.titulo = (TextView) convertView.findViewById(R.id.Titulo);
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            holder.subTitulo = (TextView) convertView.findViewById(R.id.subTitulo);
            holder.duration = (TextView) convertView.findViewById(R.id.duration);
            holder.bpm = (TextView) convertView.findViewById(R.id.bpm);
	        holder.typeTrack = (TextView) convertView.findViewById(R.id.type_track);
	        holder.imgDes = (ImageView) convertView.findViewById(R.id.imgDesc);
	        // INVISIBLE keeps the icon's space so the row layout does not shift. The preference is
	        // read only at inflation, so recycled rows keep the visibility chosen then.
	        if (Preferencias.getNoDescargas(getContext())) holder.imgDes.setVisibility(View.INVISIBLE);

            // The listener reads clickHolder.id when the click happens, and getView rewrites that
            // id on every bind, so a click acts on the song the row currently shows rather than
            // the one it was inflated for.
            final ViewHolder clickHolder = holder;
            holder.imgDes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Finds the song in values by the row's id and asks DescargasBD for it by that
                    // id; a non-null result means it is already stored.
                    Cancion c = dbd.recuperarCANCION(getCancion(clickHolder.id).getId());
                    if (c != null) {
                        Toast.makeText(getContext(), clickHolder.titulo.getText() + getContext().getResources().getString(R.string.descargas_ya_descargada), Toast.LENGTH_SHORT).show();
                    } else {
                        // Two checks guard the download: connectivity first, then
                        // settings.canPlayOrDown; each failure shows its own long toast.
                        if (Connectivity.isConnected(getContext())) {
                            if (settings.canPlayOrDown(getContext())) {
                                // The song travels to pedirTituloCancionDescargas as a Parcelable
                                // under the "cancion" key; the analytics event is sent only after
                                // this activity is started.
                                Intent i = new Intent(getContext(), pedirTituloCancionDescargas.class);
                                Bundle bCancion = new Bundle();
                                bCancion.putParcelable("cancion", getCancion(clickHolder.id));
                                i.putExtras(bCancion);
                                getContext().startActivity(i);

                                // Get tracker.
                                Tracker t = ((AnalyticsApp)getContext().getApplicationContext().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);

                                // Send an event.
                                t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Descargas")
                                        .setAction("Click")
                                        .setLabel("Vista Favoritos")
                                        .build());
                            } else {
                                Toast.makeText(getContext(),
                                        getContext().getResources().getText(R.string.settings_info_wifi_no_puede_descargar),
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
			
			// Storing the holder in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both branches set a colour because a recycled view still carries the background from the
        // row it showed before.
        if(mSelection.get(position) != null) {
            convertView.setBackgroundColor(Color.GRAY);
        }
        else
        {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        Cancion cAux = values.get(position);
        holder.id = cAux.getId();

	    // Looked up on every bind, so the download icon follows the store's current state.
	    Cancion cDes = dbd.recuperarCANCION(holder.id);

        // Capture position and set to the TextViews
        holder.titulo.setText(cAux.getTitulo());
        holder.subTitulo.setText(cAux.getGrupo());
        holder.duration.setText(cAux.getDuracion());

        // The larger image address is preferred; the plain one is used only when getImg500 returns
        // null.
        if (cAux.getImg500()!=null) {
            holder.imageUrl = cAux.getImg500();
        } else {
            holder.imageUrl =cAux.getImg();
        }

	    holder.id = cAux.getId();

        // An address equal to the text "null" is treated as no image and shows the nodata
        // drawable.
        if(!holder.imageUrl.equals("null")) {
            // Check if the file already exists, in which case we go ahead and 'cache'
            // it, otherwise we will need to fetch it from the server.
            Bitmap bitmapImage = SaveImg.getImgCache(cAux);

            if (bitmapImage != null) {
                // Get the image from the local cache.
                holder.bitmap = bitmapImage;
                holder.imageView.setImageBitmap(holder.bitmap);
            } else {
                // From HONEYCOMB on, the thread pool executor lets several row downloads run at
                // once rather than queuing one after another.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // Argument order is fixed: the task casts the first argument to ViewHolder, the
                    // second to Cancion and the third to the image address.
                    new DownloadAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder, values.get(position), holder.imageUrl);
                } else {
                    new DownloadAsyncTask().execute(holder, values.get(position), holder.imageUrl);
                }
            }
        } else {
            holder.imageView.setImageResource(R.drawable.nodata);
        }

        holder.bpm.setText(cAux.getBitRate());
	    holder.typeTrack.setText(cAux.getTrackType());

	    // A stored song gets the disabled download image and its file path; otherwise the enabled
	    // image and an empty path.
	    if (cDes != null) {
	        holder.imgDes.setImageResource(Cancion.getDownImageDisable());
		    holder.file = cDes.getFile();
	    } else {
		    holder.imgDes.setImageResource(Cancion.getDownImageEnable());
		    holder.file = "";
	    }
        return convertView;
    }

    /**
     * Linear search returning the first song whose id matches, or null when none does.
     */
    private Cancion getCancion(String idCancion) {
        for(int i=0; i<values.size(); i++) {
            if (values.get(i).getId().equals(idCancion)) {
                return values.get(i);
            }
        }
        return null;
    }

    private class DownloadAsyncTask extends AsyncTask<Object, Void, ViewHolder > {
        // The address this task loads, and what it got: the row may be bound to another song by the end.
        private String imageUrl;
        private Bitmap bitmap;
        @Override
        protected ViewHolder doInBackground(Object... params) {
            // Parameters arrive as Objects, so their order must match the call in getView.
            ViewHolder viewHolder = (ViewHolder) params[0];
            Cancion cancion = (Cancion) params[1];
            imageUrl = (String) params[2];

            try {
                URL url = new URL(imageUrl);
                InputStream in = url.openStream();
                // decodeStream yields null when the data is not a decodable image; then nothing is
                // cached and onPostExecute shows nodata.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();

                if (bitmap != null) {
                    // The cache write's result is only logged; the bitmap is shown either way.
                    if (SaveImg.SaveImgCache(cancion, bitmap)) {
                        Log.v("GuardaImagesFav", cancion.getTitulo() + ": OK");
                    } else {
                        Log.v("GuardaImagesFav", cancion.getTitulo() + ": KO");
                    }
                    Log.v("getView_doInBackground", "Obtiene la imagen de url");
                }
            } catch(IOException e) {
                // A malformed address also lands here, since MalformedURLException is an
                // IOException.
                Log.e("error", "Downloading Image Failed: " + e.getMessage() + " imageUrl:" + imageUrl);
                bitmap = null;
            }
            // Returned so onPostExecute, on the UI thread, can update the row.
            return viewHolder;
        }

        @Override
        protected void onPostExecute(ViewHolder result)  {
            // Drops the result when the row has been rebound meanwhile. Example: the row shows
            // song A and starts loading A's cover, is scrolled and rebound to song B; when A's
            // task finishes, its address differs from the holder's, so B's image is left alone.
            if (!imageUrl.equals(result.imageUrl)) return;
            result.bitmap = bitmap;
            if (result.bitmap == null) {
                result.imageView.setImageResource(R.drawable.nodata);
            } else {
                result.imageView.setImageBitmap(result.bitmap);
            }
        }
    }

    static class ViewHolder {
        TextView titulo;
        Bitmap bitmap;
        ImageView imageView;
        TextView subTitulo;
        TextView duration;
        TextView bpm;
	    TextView typeTrack;
	    ImageView imgDes;
        String imageUrl;
	    String id;
	    String file;
    }

}
