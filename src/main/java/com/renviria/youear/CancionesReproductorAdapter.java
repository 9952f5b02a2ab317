/*
 * Binds Cancion objects to rows of the player's song list: title, group, duration, bit rate, track
 * type, cover art and a small icon showing whether DescargasBD holds the song. getView recycles
 * rows through a ViewHolder kept in the view tag, and covers come from SaveImg's cache or from a
 * DownloadAsyncTask that fetches the address, caches the bitmap and sets it only if the row still
 * shows that address. Selected positions live in a map whose changes call notifyDataSetChanged so
 * rows repaint with a translucent highlight.
 */
package com.renviria.youear;

import Descargas.DescargasBD;

import Favoritos.FavoritosBD;

import Modelo.Cancion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import utils.SaveImg;

public class CancionesReproductorAdapter extends ArrayAdapter<Cancion> {
    private final FavoritosBD fbd = new FavoritosBD(getContext());
    /**
     * Initialized after the super constructor has stored the context; queried on every bind to
     * choose the row's icon.
     */
    private final DescargasBD dbd = new DescargasBD(getContext());
    private final Context context;
    private final ArrayList<Cancion> values;
    /**
     * Keyed by list position; getView highlights any position present as a key, whatever Boolean
     * it maps to.
     */
    private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

    public CancionesReproductorAdapter(Context context, ArrayList<Cancion> values) {
        // ArrayAdapter keeps this layout id, but getView inflates item_cancion_reproductor itself.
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
        // A position never set reads as unchecked instead of unboxing null.
        return result == null ? false : result;
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // A live view of the current map's keys; it stops tracking the selection once
        // clearSelection installs a new map.
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // A fresh map rather than clear(), followed by a repaint so all highlights go.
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

        // Only a newly inflated row pays for the findViewById lookups; recycled rows take the
        // holder from the tag.
        if(convertView==null)
        {
            // Inflate the row layout
            convertView = inflater.inflate(R.layout.item_cancion_reproductor, parent, false);

            holder = new ViewHolder();

            // Locate the views in the row
            holder.titulo = (TextView) convertView.findViewById(R.id.Titulo);
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            holder.subTitulo = (TextView) convertView.findViewById(R.id.subTitulo);
            holder.duration = (TextView) convertView.findViewById(R.id.duration);
            holder.bpm = (TextView) convertView.findViewById(R.id.bpm);
            holder.typeTrack = (TextView) convertView.findViewById(R.id.type_track);
            holder.imgCell = (ImageView) convertView.findViewById(R.id.imgCell);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        if(mSelection.get(position) != null) {
            // An ARGB value: alpha 0x33 (51 of 255) over grey 0x55, a light translucent tint. Both
            // branches set a colour because recycled views keep their old background.
            convertView.setBackgroundColor(0x33555555);
        }
        else
        {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        Cancion cAux = values.get(position);
        holder.id = cAux.getId();

	    // Looked up on each bind, so the icon reflects the download store at the moment the row is
	    // shown.
	    Cancion cDes = dbd.recuperarCANCION(holder.id);

        // Capture position and set to the TextViews
        holder.titulo.setText(cAux.getTitulo());
        holder.subTitulo.setText(cAux.getGrupo());
        holder.duration.setText(cAux.getDuracion());

        // Prefers the larger image address and falls back to getImg only when that is null.
        if (cAux.getImg500()!=null) {
            holder.imageUrl = cAux.getImg500();
        } else {
            holder.imageUrl =cAux.getImg();
        }

	    holder.id = cAux.getId();

	    // One drawable marks a song held by DescargasBD, the other a song that is not.
	    if (cDes != null) {
	        holder.imgCell.setImageResource(R.drawable.ic_cellphone_grey600_18dp);
	    } else {
		    holder.imgCell.setImageResource(R.drawable.ic_radio_tower_grey600_18dp);
	    }

        // The text "null" as an address means no cover, and the nodata drawable is shown.
        if(!holder.imageUrl.equals("null")) {
            // Check if the file already exists, in which case we go ahead and 'cache'
            // it, otherwise we will need to fetch it from the server.
            Bitmap bitmapImage = SaveImg.getImgCache(cAux);

            if (bitmapImage != null) {
                // Get the image from the local cache.
                holder.bitmap = bitmapImage;
                holder.imageView.setImageBitmap(holder.bitmap);
            } else {
                // From HONEYCOMB on, the thread pool executor lets several covers download in
                // parallel instead of one at a time.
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

	    holder.typeTrack.setText(cAux.getTrackType());
        holder.bpm.setText(cAux.getBitRate());

        return convertView;
    }

    /**
     * Returns the first song in values with a matching id, or null after scanning the whole list.
     */
    private Cancion getCancion(String idCancion) {
        Cancion cancion;

        for(int i=0; i<values.size(); i++) {
            if (values.get(i).getId().equals(idCancion)) {
                cancion = values.get(i);
                return cancion;
            }
        }
        cancion = null;
        return cancion;
    }


    private class DownloadAsyncTask extends AsyncTask<Object, Void, ViewHolder > {
        // The address this task loads, and what it got: the row may be bound to another song by the end.
        private String imageUrl;
        private Bitmap bitmap;
        @Override
        protected ViewHolder doInBackground(Object... params) {
            // The casts depend on the argument order used in getView.
            ViewHolder viewHolder = (ViewHolder) params[0];
            Cancion cancion = (Cancion) params[1];
            imageUrl = (String) params[2];

            try {
                URL url = new URL(imageUrl);
                InputStream in = url.openStream();
                // A stream that is not a decodable image gives a null bitmap, which skips caching
                // and leads to the nodata drawable.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();

                if (bitmap != null) {
                    // Whether the cache write worked is only logged; display does not depend on
                    // it.
                    if (SaveImg.SaveImgCache(cancion, bitmap)) {
                        Log.v("GuardaImagesRep", cancion.getTitulo() + ": OK");
                    } else {
                        Log.v("GuardaImagesRep", cancion.getTitulo() + ": KO");
                    }
                    Log.v("getView_doInBackground", "Obtiene la imagen de url");
                }
            } catch(IOException e) {
                // Malformed addresses also end here, as MalformedURLException is an IOException.
                Log.e("error", "Downloading Image Failed: " + e.getMessage() + " imageUrl:" + imageUrl);
                bitmap = null;
            }
            // Handing back the holder gives onPostExecute, on the UI thread, the row to update.
            return viewHolder;
        }

        @Override
        protected void onPostExecute(ViewHolder result)  {
            // If the row was rebound while loading, its holder now carries another address.
            // Example: the task fetched song A's cover but the row now shows song B; the addresses
            // differ, so the result is dropped and B's image stays.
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
	    ImageView imgCell;
        String imageUrl;
	    String id;
	    String file;
    }

}
