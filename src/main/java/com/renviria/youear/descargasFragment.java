/*
 * Shows the songs recorded in the local downloads database in a list and lets the user play one by
 * tapping it, play all or the current selection with a button, or long-press into a multi-select
 * action mode that can delete, play or share the checked songs. The adapter is shared state: it
 * holds both the rows and the set of checked positions, and every handler reads the selection from
 * it. Playback is requested through the hosting activity's `OnHeadlineSelectedListener`, set in
 * `onAttach`. Before that call, the selection handlers also store the chosen list in
 * `miMediaPlayer.cancionesStatics`. `onCreateView` must run `InitializeComponent` before the first
 * `MostrarCancionesListView`, because the latter uses the list, empty-state text and footer views
 * it looks up.
 */
package com.renviria.youear;

import Descargas.DescargasBD;

import Modelo.Cancion;

import Services.SocialShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class descargasFragment extends Fragment {
    private OnFragmentInteractionListener mListener;


    private TextView infoDescargas;
    private View footerView;
    private ListView lsvDescargas;
    private ImageButton btnReproducirTodo;
    private AlertDialog.Builder alert;
    /**
     * Created once by `MostrarCancionesListView` and then reused. Its contents are replaced or
     * appended to, and it records which positions are checked independently of the `ListView`.
     */
    private CancionesDescargadasAdapter adapterCanciones;
    /**
     * Kept when the action mode is created so the play button can close an open selection mode.
     */
    private ActionMode mActionMode;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    //Activitys implements
    OnHeadlineSelectedListener mCallback;

    /**
     * Packs both strings into the fragment's arguments Bundle so `onCreate` can read them back
     * into `mParam1` and `mParam2`.
     */
    public static descargasFragment newInstance(String param1, String param2) {
        descargasFragment fragment = new descargasFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);


        return fragment;
    }

    public descargasFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Re-reads the database and rebuilds the list only when it looks stale. That is when the
     * adapter's row count differs from the stored count, or when the database is empty so the
     * empty-state text is shown.
     */
    private void updateListView(){
        DescargasBD dbd = new DescargasBD(getActivity().getApplicationContext());
        ArrayList<Cancion> cancionesAux = dbd.recuperarCANCIONES();

        // Example: the adapter shows 5 rows and the database now returns 4, so the list is
        // rebuilt. With equal counts of 3 nothing happens. With 0 rows it always rebuilds, even if
        // no adapter exists yet.
        if ( (adapterCanciones != null && adapterCanciones.getCount() != cancionesAux.size()) || (cancionesAux.size() == 0) ) {
            MostrarCancionesListView(cancionesAux, true);
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // `isVisible()` is false before the view is created, so this guard keeps `updateListView`
        // from touching list views that do not exist yet.
        if (isVisible() && isVisibleToUser) {
            updateListView();
            Tracker mTracker = ((AnalyticsApp)getActivity().getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
            mTracker.setScreenName("DescargasFragment");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_descargas, container, false);
        // `InitializeComponent` also sets `alert` from the application context, and the next line
        // replaces it with a builder bound to the activity.
        InitializeComponent(rootView);
        alert = new AlertDialog.Builder(this.getActivity());

        //Añado todas las canciones descargadas actualmente
        DescargasBD dbd = new DescargasBD(getActivity().getApplicationContext());
        ArrayList<Cancion> cancionesAux = dbd.recuperarCANCIONES();
        // `true` replaces any previous adapter contents. On the first call the adapter is created
        // from this list.
        MostrarCancionesListView(cancionesAux,true);

        lsvDescargas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Toggles the row using the adapter's own record of checked positions rather than
                // the `ListView`'s.
                lsvDescargas.setItemChecked(i, !adapterCanciones.isPositionChecked(i));

                // Returning false reports the long click as not consumed.
                return false;
            }
        });
        lsvDescargas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // A plain tap plays just that song, wrapped in a one-item list.
                Cancion cAux = adapterCanciones.getItem(position);
                ArrayList<Cancion> cAuxs = new ArrayList<Cancion>();
                cAuxs.add(cAux);

                mCallback.onCancionDescargasSelected(cAuxs,false);
            }
        });
        lsvDescargas.setMultiChoiceModeListener(new ListView.MultiChoiceModeListener() {
            // Running count of checked rows, used only for the mode title. It is reset when a new
            // action mode starts and decreases on each uncheck. Example: check three rows and
            // uncheck one, and the title reads "2 seleccionadas".
            private int nr = 0;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                if(checked){
                    nr++;
                    adapterCanciones.setNewSelection(position, checked);
                }
                else {
                    nr--;
                    adapterCanciones.removeSelection(position);
                }
                // Exactly one row gets the singular title, and any other count gets the plural.
                if (nr == 1) {
                    mode.setTitle(nr + " seleccionada");
                    mode.getMenu().findItem(R.id.item_share);
                }
                else {
                    mode.setTitle(nr + " seleccionadas");
                    mode.getMenu().findItem(R.id.item_share);
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Starts from zero because the `ListView` reports each checked row again through
                // `onItemCheckedStateChanged` after the mode opens.
                nr = 0;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_items_favoritos, menu);
                mActionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            // Returns false when the file is not removed or the call throws. The exception message
            // is only logged.
            private boolean deleteFile(String inputFile) {
                boolean salida = false;
                try {
                    // delete the original file
                    salida = new File(inputFile).delete();
                }
                catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
                return salida;
            }
            // Same pattern as `deleteFile`: any exception is logged and reported as false.
            private boolean existsFile(String inputFile) {
                boolean salida = false;
                try {
                    salida = new File(inputFile).exists();
                }
                catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
                return salida;
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The tracker is fetched for every menu action, and each branch sends its own
                // analytics event.
                Tracker mTracker = ((AnalyticsApp)getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                switch (item.getItemId()) {
                    case R.id.item_delete:
                        nr =0;
                        //Check 	CheckedItemPositions
                        Set<Integer> positions = adapterCanciones.getCurrentCheckedPosition();
                        // Deleted songs are collected here first and removed from the adapter only
                        // after the loop. Removing them during the loop would shift the positions
                        // still being read from the checked set.
                        ArrayList<Cancion> cancionesRemoveAux = new ArrayList<Cancion>();
                        for (Integer pos : positions) {
                            //Remove from Base de Datos
                            deleteFile(adapterCanciones.getItem(pos).getFile());
                            // The file on disk is deleted before the database row. Only a row
                            // whose delete reports exactly 1 is taken out of the list. Otherwise
                            // the song stays and an error toast names it.
                            if(dbd.borrarCANCION(adapterCanciones.getItem(pos).getId())== 1){
                                //Remove from Adapter
                                cancionesRemoveAux.add(adapterCanciones.getItem(pos));
                            }
                            else {
                                Toast.makeText(getActivity().getApplicationContext(), adapterCanciones.getItem(pos).getTitulo() + " " + getResources().getText(R.string.error_borrar_cancion), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // One toast is shown for each removed song, so deleting several songs
                        // queues several toasts.
                        for(Cancion cRemove : cancionesRemoveAux){
                            adapterCanciones.remove(cRemove);
                            Toast.makeText(getActivity().getApplicationContext(), cRemove.getTitulo() + " " + getResources().getText(R.string.borrada), Toast.LENGTH_SHORT).show();
                        }
                        adapterCanciones.clearSelection();
                        adapterCanciones.notifyDataSetChanged();
                        mode.finish();//cerrar actionmode
                        // Re-reads the database after the adapter edits. If every song was
                        // deleted, the empty count forces a rebuild that shows the empty-state
                        // text.
                        updateListView();
                        //EVENT
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Descargas")
                                .setAction("Click")
                                .setLabel("Borrar_Seleccion")
                                .build());
                        break;
                    case R.id.item_play:
                        Set<Integer> positions2 = adapterCanciones.getCurrentCheckedPosition();
                        // With no checked rows, `break` is not reached and control falls into the
                        // share case. That case finds no song, skips sharing and only closes the
                        // mode.
                        if (positions2.size()>0) {
                            //Seteamos la lista estatica con las canciones para reproducir
                            ArrayList<Cancion> cancionesAux = new ArrayList<>();
                            for (Integer pos : positions2) {cancionesAux.add(adapterCanciones.getItem(pos));}
                            // The chosen songs are stored in the player's static list before the
                            // activity is notified. The `false` passed below is the callback's
                            // `play` argument.
                            miMediaPlayer.cancionesStatics = cancionesAux;

                            adapterCanciones.clearSelection();
                            adapterCanciones.notifyDataSetChanged();
                            mode.finish();//cerrar actionmode
                            mCallback.onCancionDescargasSelected(cancionesAux,false);
                            //Event
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Descargas")
                                    .setAction("Click")
                                    .setLabel("Reproducir_Seleccion")
                                    .build());
                            break;
                        }
                    case R.id.item_share:
                        Set<Integer> positions3 = adapterCanciones.getCurrentCheckedPosition();
                        Cancion cShared = null;
                        if (positions3.size() > 0) {
                            Iterator<Integer> it = positions3.iterator();
                            // The first position from the set's iterator picks the song whose
                            // title labels the share event. The order of that position depends on
                            // the `Set` implementation the adapter returns.
                            cShared = adapterCanciones.getItem(it.next());
                        }
                        if (cShared != null) {
                            SocialShare SS = new SocialShare(getActivity());
                            ArrayList<Cancion> cancionesAux = new ArrayList<>();

                            Set<Integer> positionsSharedSelected = adapterCanciones.getCurrentCheckedPosition();

                            for (Integer pos : positionsSharedSelected) {
                                // The track type of each shared song is set to an empty string on
                                // the adapter's own objects before they are handed to
                                // `SocialShare`, so the change stays on those list items
                                // afterwards.
                                adapterCanciones.getItem(pos).setTrackType("");
                                cancionesAux.add(adapterCanciones.getItem(pos));
                            }

                            SS.LanzarActionSend(cancionesAux);
                            //EVENT
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Compartir")
                                    .setAction("DescargasFragment")
                                    .setLabel(cShared.getTitulo())
                                    .build());
                        }
                        // The mode closes whether or not anything was shared.
                        mode.finish();//cerrar actionmode
                        break;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter's selection record when the mode ends in any way, including
                // the back button. This keeps stale positions from reaching the next play or
                // delete.
                adapterCanciones.clearSelection();
            }
        });
        btnReproducirTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked rows take priority. With no selection every row is played, and with an
                // empty list only a toast is shown.
                Set<Integer> seleccion = adapterCanciones.getCurrentCheckedPosition();
                Tracker mTracker = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                if (seleccion.size() > 0) {
                    //Si hay canciones seleccionadas las añadimos
                    ArrayList<Cancion> cancionesAux = new ArrayList<>();
                    for (Integer pos : seleccion) {
                        cancionesAux.add(adapterCanciones.getItem(pos));
                    }
                    miMediaPlayer.cancionesStatics = cancionesAux;
                    //resetear adaptador
                    adapterCanciones.clearSelection();
                    adapterCanciones.notifyDataSetChanged();
                    mCallback.onCancionDescargasSelected(cancionesAux,false);
                    //EVENT
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Descargas")
                            .setAction("Click")
                            .setLabel("Reproducir_Seleccion")
                            .build());
                }//si no reproducimos todo
                else if (adapterCanciones.getCount() > 0 ) {
                    // `getAllValues` hands over the adapter's songs. In this branch
                    // `cancionesStatics` is not reassigned.
                    mCallback.onCancionDescargasSelected(adapterCanciones.getAllValues(), false);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Descargas")
                            .setAction("Click")
                            .setLabel("Reproducir_Todo")
                            .build());
                }
                else{ //Si no hay ninguna cancion añadida
                    Toast.makeText(getActivity().getApplicationContext(),getResources().getText(R.string.descargas_no_hay_canciones), Toast.LENGTH_SHORT).show();
                }
                //Cancelar el modo seleccion
                if(mActionMode != null){
                    // Closes any open selection mode so its checked rows do not linger after
                    // playback starts.
                    mActionMode.finish();
                }
            }
        });
        return rootView;
    }
    /**
     * A null or empty list shows the empty-state text and hides the list. Otherwise it shows the
     * list and either creates the adapter or refreshes it. `clear` true replaces the adapter's
     * contents and false appends to them. All shown callers pass true.
     */
    private void MostrarCancionesListView(ArrayList<Cancion> canciones, boolean clear){
        if(canciones != null ) {
            if(canciones.size() == 0 ){
                infoDescargas.setVisibility(LinearLayout.VISIBLE);
                lsvDescargas.setVisibility(LinearLayout.GONE);
            }
            else {
                infoDescargas.setVisibility(LinearLayout.GONE);
                lsvDescargas.setVisibility(LinearLayout.VISIBLE);
            }

            if(adapterCanciones == null) {
                adapterCanciones = new CancionesDescargadasAdapter(this.getActivity(), canciones);
                // 1. add footerView
                lsvDescargas.addFooterView(footerView,null,false);
                lsvDescargas.setFooterDividersEnabled(false);
                // 2. set adapter
                lsvDescargas.setAdapter(adapterCanciones);
                // 3. remove footerView
                lsvDescargas.removeFooterView(footerView);
                // Multiple-choice modal mode is what starts the action mode on long press and
                // sends check changes to the listener.
                lsvDescargas.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            }
            else {
                if (clear) {
                    adapterCanciones.clear();
                    adapterCanciones.addAll(canciones);
                    // 1. add footerView
                    lsvDescargas.addFooterView(footerView,null,false);
                    // 2. set adapter
                    lsvDescargas.setAdapter(adapterCanciones);
                    // 3. remove footerView
                    lsvDescargas.removeFooterView(footerView);
                    lsvDescargas.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                }
                else{
                    // Appending keeps the existing rows, so repeated calls with the same list
                    // would duplicate songs.
                    adapterCanciones.addAll(canciones);
                    // 1. add footerView
                    lsvDescargas.addFooterView(footerView,null,false);
                    // 2. set adapter
                    lsvDescargas.setAdapter(adapterCanciones);
                    // 3. remove footerView
                    lsvDescargas.removeFooterView(footerView);
                    lsvDescargas.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                }
            }

            // The footer is removed if one is present and then added back, so the list ends up
            // with a single footer after every call.
            if(lsvDescargas.getFooterViewsCount() > 0 ) {
                lsvDescargas.removeFooterView(footerView);
            }
            lsvDescargas.addFooterView(footerView,null, false);
        }
        else{
            infoDescargas.setVisibility(LinearLayout.VISIBLE);
            lsvDescargas.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Looks up the list, play button and empty-state text, and inflates the blank footer row with
     * full width. It also starts loading the banner ad, which means the layout must contain a view
     * with id `adView`.
     */
    private void InitializeComponent(ViewGroup viewGroup) {
        this.lsvDescargas = (ListView)viewGroup.findViewById(R.id.lsvDescargas);
        this.btnReproducirTodo = (ImageButton)viewGroup.findViewById(R.id.btnReproducirTodo);
        this.alert = new AlertDialog.Builder(this.getActivity().getApplicationContext());
        infoDescargas = (TextView)viewGroup.findViewById(R.id.infoDescargas);
        this.footerView =  getLayoutInflater(null).inflate(R.layout.item_cancion_empty, null);
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        AdView mAdView = (AdView) viewGroup.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement both callback interfaces. A failed cast of either one is
     * rethrown as a `ClassCastException`.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
            mCallback = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mCallback = null;
    }

    /**
     * Receives the songs to hand to playback and a `play` flag. Every call in this class passes
     * false.
     */
    public interface  OnHeadlineSelectedListener {
        void onCancionDescargasSelected(ArrayList<Cancion> canciones, boolean play);
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

}
