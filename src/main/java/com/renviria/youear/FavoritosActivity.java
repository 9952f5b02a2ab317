/*
 * Lists the songs stored by FavoritosBD in a multi-select list and hands the user's choice back to
 * the activity that started this one, through setResult followed by finish. onCreate loads the
 * rows once, builds CancionesFavoritosAdapter through MostrarCancionesListView and wires the
 * listeners. A tap returns one song id. Long press and the contextual action mode keep a checked
 * set in the adapter, which the delete, play and share actions read. The play button returns that
 * set or a play-everything flag. A song queue is passed through the static
 * miMediaPlayer.cancionesStatics field, and every action logs an Analytics event.
 */
package com.renviria.youear;

import Favoritos.FavoritosBD;

import Modelo.Cancion;

import Services.SocialShare;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Set;

public class FavoritosActivity extends ActionBarActivity {

    private ListView lsvFavoritos;
    private ImageButton btnReproducirTodo;
    private AlertDialog.Builder alert;
    /**
     * Created on the first call to MostrarCancionesListView. It holds the songs and the checked
     * positions read by every listener, and onResume redraws from it.
     */
    private CancionesFavoritosAdapter adapterCanciones;
    private ActionMode mActionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favoritos);
        setTitle(getResources().getString(R.string.favoritos));

        // Must precede MostrarCancionesListView and the listener setup, which dereference both
        // views.
        InitializeComponent();


        alert = new AlertDialog.Builder(FavoritosActivity.this);
        // Declared final so the action-mode delete can reach it from the anonymous listener.
        final FavoritosBD fbd = new FavoritosBD(getApplicationContext());
        ArrayList<Cancion> cancionesAux = fbd.recuperarCANCIONES();
        // The only load from the database. No later step reloads the rows, including onResume.
        MostrarCancionesListView(cancionesAux, true);

        AnalyticsApp appli = (AnalyticsApp) getApplicationContext();
        Tracker t = appli.getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
        t.setScreenName("FavoritosActivity");

        lsvFavoritos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the row's checked state from the adapter's record. In modal mode this goes
                // through onItemCheckedStateChanged, keeping the adapter and the counter aligned.
                lsvFavoritos.setItemChecked(position, !adapterCanciones.isPositionChecked(position));
                return false;
            }
        });

        lsvFavoritos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns only the tapped song's id under idCancion, ignoring any selection, and
                // logs the event before closing.
                Cancion cAux = adapterCanciones.getItem(position);

                Intent intent = new Intent();
                intent.putExtra("idCancion", cAux.getId());
                setResult(RESULT_OK, intent);

                AnalyticsApp appli = (AnalyticsApp)getApplicationContext();
                Tracker t = appli.getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Favoritos")
                        .setAction("Click")
                        .setLabel("Reproducir cancion")
                        .build());
                finish();
            }
        });

        lsvFavoritos.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Checked-row count used only for the title. It is reset when the mode is created and
            // when a delete starts.
            private int nr = 0;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // Keeps the adapter's selection equal to the list's checked rows.
                if (checked) {
                    nr++;
                    adapterCanciones.setNewSelection(position, checked);
                } else {
                    nr--;
                    adapterCanciones.removeSelection(position);
                }
                // A count of one gives the singular title; any other count, zero included, gives
                // the plural, for example "2 seleccionadas".
                if (nr == 1){
                    mode.setTitle(nr + " seleccionada");
                }
                else {
                    mode.setTitle(nr + " seleccionadas");
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                nr = 0;
                // Inflates the menu whose item ids are dispatched in onActionItemClicked below.
                mode.getMenuInflater().inflate(R.menu.menu_items_favoritos, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False: the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                AnalyticsApp appli =  (AnalyticsApp) getApplicationContext();
                Tracker t = appli.getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                switch (item.getItemId()) {
                    case R.id.item_delete:
                        nr = 0;
                        // The set is read once and serves both loops below.
                        Set<Integer> positions = adapterCanciones.getCurrentCheckedPosition();

                        // Each checked song gets its "borrada" toast and an analytics event before
                        // its favorites row is deleted. borrarCANCION's return value is not
                        // consulted, so every checked song is then taken out of the list.
                        for (Integer pos : positions) {
                            Toast.makeText(getApplicationContext(), adapterCanciones.getItem(pos).getTitulo() + " "
                                    + getResources().getText(R.string.borrada), Toast.LENGTH_SHORT).show();
                            fbd.borrarCANCION(adapterCanciones.getItem(pos).getId());
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("Favoritos")
                                    .setAction("Borrar")
                                    .setLabel("Cancion")
                                    .build());
                        }

                        // Songs are gathered first and removed afterwards because positions index
                        // the current list. With songs at 0, 1 and 2 and positions 0 and 2
                        // checked, removing index 0 first would push position 2 past the end.
                        ArrayList<Cancion> cancionesRemoveAux = new ArrayList<Cancion>();
                        for (Integer pos : positions) {
                            cancionesRemoveAux.add(adapterCanciones.getItem(pos));
                        }

                        for (Cancion cRemove : cancionesRemoveAux) {
                            adapterCanciones.remove(cRemove);
                        }

                        // Clearing before the redraw and before mode.finish leaves no stale
                        // positions for later clicks.
                        adapterCanciones.clearSelection();
                        adapterCanciones.notifyDataSetChanged();
                        mode.finish();
                        break;

                    case R.id.item_play:
                        Set<Integer> positions2 = adapterCanciones.getCurrentCheckedPosition();
                        // With nothing checked, this case only breaks, and the action mode stays
                        // open.
                        if (positions2.size() > 0) {
                            ArrayList<Cancion> cancionesAux = new ArrayList<Cancion>();
                            for (Integer pos : positions2) {
                                cancionesAux.add(adapterCanciones.getItem(pos));
                            }
                            // The queue is published through the static field; the Intent carries
                            // only the repSeleccion flag.
                            miMediaPlayer.cancionesStatics = cancionesAux;
                            adapterCanciones.clearSelection();
                            adapterCanciones.notifyDataSetChanged();
                            mode.finish();

                            Intent intent = new Intent();
                            intent.putExtra("repSeleccion", "true");
                            setResult(RESULT_OK, intent);

                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("Favoritos")
                                    .setAction("Click")
                                    .setLabel("Reproducir_Seleccion")
                                    .build());

                            finish();
                        }
                        break;
                    case R.id.item_share:
                        Set<Integer> positions3 = adapterCanciones.getCurrentCheckedPosition();
                        Cancion cShared = null;
                        if (positions3.size() > 0) {
                            // The first position yielded by the set's iterator only supplies the
                            // analytics label.
                            cShared = adapterCanciones.getItem(positions3.iterator().next());
                        }

                        if (cShared != null) {
                            SocialShare SS = new SocialShare(FavoritosActivity.this);
                            ArrayList<Cancion> cancionesAux = new ArrayList<Cancion>();
                            Set<Integer> positionsSharedSelected = adapterCanciones.getCurrentCheckedPosition();
                            for (Integer pos : positionsSharedSelected) {
                                // Blanks the track type on the adapter's own Cancion objects, so
                                // the listed songs keep that change.
                                adapterCanciones.getItem(pos).setTrackType("");
                                cancionesAux.add(adapterCanciones.getItem(pos));
                            }

                            // All checked songs go to SocialShare in one call.
                            SS.LanzarActionSend(cancionesAux);

                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("Compartir")
                                    .setAction("FavoritosActivity")
                                    .setLabel(cShared.getTitulo())
                                    .build());
                        }
                        mode.finish();

                    default:
                        break;

                }
                // Every item reports false, meaning not handled, to the framework.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends, so the adapter's selection is emptied whenever the
                // mode closes.
                adapterCanciones.clearSelection();
            }
        });

        btnReproducirTodo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With checked songs, only those are queued and repSeleccion is returned.
                // Otherwise a non-empty list returns repTodo, and an empty list shows a toast and
                // stays open.
                Set<Integer> seleccion = adapterCanciones.getCurrentCheckedPosition();

                final AnalyticsApp appli = (AnalyticsApp) getApplicationContext();
                Tracker t = appli.getTracker(AnalyticsApp.TrackerName.APP_TRACKER);

                if (seleccion.size() > 0) {
                    ArrayList<Cancion> cancionesAux = new ArrayList<Cancion>();
                    for (Integer pos : seleccion) {
                        cancionesAux.add(adapterCanciones.getItem(pos));
                    }
                    // For example, with rows 0 and 3 checked, the static queue holds those two
                    // songs in the set's order.
                    miMediaPlayer.cancionesStatics = cancionesAux;
                    adapterCanciones.clearSelection();
                    adapterCanciones.notifyDataSetChanged();

                    Intent intent = new Intent();
                    intent.putExtra("repSeleccion", "true");
                    setResult(RESULT_OK, intent);

                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Favoritos")
                            .setAction("Click")
                            .setLabel("Reproducir_Todo")
                            .build());

                    finish();
                } else if (adapterCanciones.getCount() > 0) {

                    Intent intent = new Intent();
                    // No song list accompanies repTodo, and the static queue is left as it was.
                    intent.putExtra("repTodo", "true");
                    setResult(RESULT_OK, intent);

                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("ReproducirCancionesFavoritos")
                            .setAction("click")
                            .setLabel("ReproducirTodo")
                            .build());

                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.favoritos_no_hay_canciones), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows from the adapter's current contents and selection each time the screen
        // returns; it does not re-query FavoritosBD.
        adapterCanciones.notifyDataSetChanged();
    }

    /**
     * Binds the views from activity_favoritos, so it must run after setContentView.
     */
    private void InitializeComponent() {
        lsvFavoritos = (ListView) findViewById(R.id.lsvFavoritos);
        btnReproducirTodo = (ImageButton) findViewById(R.id.btnReproducirTodo);
        alert = new AlertDialog.Builder(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the adapter's selection record after the default back handling.
        adapterCanciones.clearSelection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; true still reports the menu as ready to show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is consumed without doing anything else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The first call with a non-null list creates the adapter. Later calls replace the contents
     * when clear is true or append otherwise. A null list changes nothing.
     */
    private void MostrarCancionesListView(ArrayList<Cancion> canciones, boolean clear) {
        if (canciones != null) {
            if (adapterCanciones == null) {
                adapterCanciones = new CancionesFavoritosAdapter(FavoritosActivity.this, canciones);
                lsvFavoritos.setAdapter(adapterCanciones);
                // Modal multi-choice lets checking a row open the contextual action mode handled
                // above.
                lsvFavoritos.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            } else {
                if (clear) {
                    adapterCanciones.clear();
                    adapterCanciones.addAll(canciones);
                } else {
                    adapterCanciones.addAll(canciones);
                }
            }
        }
    }

    /**
     * An ActionMode.Callback that only gives its mode a fixed title and empties the adapter's
     * selection when that mode ends. It handles no item clicks.
     */
    class ActionBarCallBack implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapterCanciones.clearSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("CheckBox is Checked");
            return false;
        }

    }
}
