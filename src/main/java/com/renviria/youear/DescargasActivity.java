/*
 * Lists the downloaded songs stored by DescargasBD in a multi-select list and hands the user's
 * choice back to the activity that started this one, through setResult followed by finish.
 * onCreate loads the rows once, builds the adapter through MostrarCancionesListView and wires the
 * listeners. A tap returns one song id. Long press and the contextual action mode maintain a
 * checked set held by CancionesDescargadasAdapter, which the delete, play and share actions then
 * read. The play button returns either that set or a play-everything flag. A song queue travels in
 * the static miMediaPlayer.cancionesStatics field, not in the Intent. Each action also reports an
 * event to the Analytics tracker.
 */
package com.renviria.youear;

import Descargas.DescargasBD;

import Modelo.Cancion;

import Services.SocialShare;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class DescargasActivity extends ActionBarActivity {

    private ListView lsvDescargas;
    private AlertDialog.Builder alert;
    private ImageButton btnReproducirTodo;
    /**
     * Created by the first call to MostrarCancionesListView. It holds both the song list and the
     * checked positions that every listener below reads, so it must exist before any listener
     * fires.
     */
    private CancionesDescargadasAdapter adapterCanciones;
    private ActionMode mActionMode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_descargas);
        setTitle(getResources().getString(R.string.descargas));

        // Must run before MostrarCancionesListView and the listener setup, because both
        // dereference lsvDescargas and btnReproducirTodo.
        InitializeComponent();

        alert = new AlertDialog.Builder(DescargasActivity.this);

        // Declared final so the action-mode listener can delete rows through it. The same instance
        // serves every later delete.
        final DescargasBD dbd = new DescargasBD(getApplicationContext());
        ArrayList<Cancion> cancionesAux = dbd.recuperarCANCIONES();
        // The list is loaded only here. With no adapter yet, this call creates it and switches the
        // list to modal multi-choice; the clear flag only matters on later calls.
        MostrarCancionesListView(cancionesAux, true);

        AnalyticsApp appli = (AnalyticsApp) getApplicationContext();
        Tracker t = appli.getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
        // Only sets the screen name on the tracker; no screen hit is sent here.
        t.setScreenName("DescargasActivity");

        lsvDescargas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the row's checked state, based on the adapter's own selection record. In
                // modal multi-choice mode the change is reported to onItemCheckedStateChanged
                // below, which keeps the adapter and the counter in step.
                lsvDescargas.setItemChecked(position, !adapterCanciones.isPositionChecked(position));
                return false;
            }
        });

        lsvDescargas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap ignores any selection, returns only this song's id under idCancion
                // and closes the screen.
                Cancion cAux = adapterCanciones.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("idCancion", cAux.getId());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        lsvDescargas.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Running count of checked rows, used only for the action-mode title. It is reset when
            // the mode is created and when a delete starts.
            private int nr = 0;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // Mirrors the list's check state into the adapter, so getCurrentCheckedPosition
                // later returns the checked rows.
                if (checked) {
                    nr++;
                    adapterCanciones.setNewSelection(position, checked);
                } else {
                    nr--;
                    adapterCanciones.removeSelection(position);
                }

                // Exactly one gives the singular title, as in "1 seleccionada"; any other count,
                // zero included, gives the plural, as in "3 seleccionadas".
                if (nr == 1){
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
                nr = 0;
                // Inflates the menu whose item ids are dispatched in onActionItemClicked.
                mode.getMenuInflater().inflate(R.menu.menu_items_favoritos, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            // Returns File.delete's result, or false if building or deleting the File throws. The
            // exception is only logged.
            private boolean deleteFile(String inputFile) {
                boolean success = false;
                try {
                    File file = new File(inputFile);
                    success = file.delete();
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
                return success;
            }

            // Reports whether the path exists, or false if the check throws.
            private boolean existsFile(String inputFile) {
                boolean existe = false;
                try {
                    File f = new File(inputFile);
                    existe = f.exists();
                    return existe;
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
                return existe;

            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                AnalyticsApp appli =  (AnalyticsApp) getApplicationContext();
                Tracker t = appli.getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                switch (item.getItemId()) {
                    case R.id.item_delete:
                        //Obtenemos las posiciones seleccionadas
                        nr = 0;
                        // Positions index the adapter as it stands now, so every lookup below
                        // happens before any removal.
                        Set<Integer> positions = adapterCanciones.getCurrentCheckedPosition();

                        // Removals are collected and applied after the loop because removing
                        // inside it would shift later positions. With songs at 0, 1 and 2 and
                        // positions 0 and 2 checked, removing index 0 first would leave position 2
                        // past the end.
                        ArrayList<Cancion> cancionesRemoveAux = new ArrayList<Cancion>();
                        for (Integer pos : positions) {
                            // The audio file on disk is deleted first, then the database row.
                            deleteFile(adapterCanciones.getItem(pos).getFile());
                            // The song leaves the list only when borrarCANCION returns exactly 1.
                            // Any other result shows a per-song error toast and keeps the song
                            // listed.
                            if (dbd.borrarCANCION(adapterCanciones.getItem(pos).getId()) == 1) {
                                cancionesRemoveAux.add(adapterCanciones.getItem(pos));
                            } else {
                                Toast.makeText(getApplicationContext(), adapterCanciones.getItem(pos).getTitulo() + " "
                                        + getResources().getText(R.string.error_borrar_cancion), Toast.LENGTH_SHORT).show();
                            }
                        }

                        for (Cancion cRemove : cancionesRemoveAux) {
                            adapterCanciones.remove(cRemove);
                            Toast.makeText(getApplicationContext(), cRemove.getTitulo() + " "
                                    + getResources().getText(R.string.borrada), Toast.LENGTH_SHORT).show();
                        }

                        // The selection is emptied before the redraw and before the mode closes,
                        // so later clicks see no stale positions.
                        adapterCanciones.clearSelection();
                        adapterCanciones.notifyDataSetChanged();
                        mode.finish();

                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Descargas")
                                .setAction("Click")
                                .setLabel("Borrar_Seleccion")
                                .build());
                        break;

                    case R.id.item_play:
                        // Builds the queue in the set's iteration order and publishes it through
                        // the static field, since only the repSeleccion flag goes in the Intent.
                        Set<Integer> positions2 = adapterCanciones.getCurrentCheckedPosition();
                        if (positions2.size() > 0) {
                            ArrayList<Cancion> cancionesAux = new ArrayList<Cancion>();
                            for (Integer pos : positions2) {
                                cancionesAux.add(adapterCanciones.getItem(pos));
                            }
                            miMediaPlayer.cancionesStatics = cancionesAux;
                            adapterCanciones.clearSelection();
                            adapterCanciones.notifyDataSetChanged();
                            mode.finish();

                            Intent intent = new Intent();
                            intent.putExtra("repSeleccion", "true");
                            setResult(RESULT_OK, intent);

                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("Descargas")
                                    .setAction("Click")
                                    .setLabel("Reproducir_Seleccion")
                                    .build());

                            finish();
                            break;
                        }
                    case R.id.item_share:
                        Set<Integer> positions3 = adapterCanciones.getCurrentCheckedPosition();
                        Cancion cShared = null;
                        if (positions3.size() > 0) {
                            // Only the first position the set's iterator yields names the
                            // analytics label; the share itself covers every checked song.
                            cShared = adapterCanciones.getItem(positions3.iterator().next());
                        }

                        if (cShared != null) {
                            SocialShare SS = new SocialShare(DescargasActivity.this);
                            ArrayList<Cancion> cancionesAux = new ArrayList<Cancion>();
                            Set<Integer> positionsSharedSelected = adapterCanciones.getCurrentCheckedPosition();
                            for (Integer pos : positionsSharedSelected) {
                                // The track type is blanked on the adapter's own Cancion objects,
                                // so the change stays on those list items after sharing.
                                adapterCanciones.getItem(pos).setTrackType("");
                                cancionesAux.add(adapterCanciones.getItem(pos));
                            }

                            // Sends all checked songs to SocialShare in one call.
                            SS.LanzarActionSend(cancionesAux);

                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("Compartir")
                                    .setAction("DescargasActivity")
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
                // Runs whenever the mode ends, whether through back, the done button or
                // mode.finish, so the adapter's selection is emptied with it.
                adapterCanciones.clearSelection();
            }
        });

        btnReproducirTodo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Three outcomes. With checked songs, only those are queued and repSeleccion is
                // returned. With none checked but a non-empty list, repTodo is returned. With an
                // empty list, a toast is shown and the screen stays open.
                Set<Integer> seleccion = adapterCanciones.getCurrentCheckedPosition();

                final AnalyticsApp appli = (AnalyticsApp) getApplicationContext();
                Tracker t = appli.getTracker(AnalyticsApp.TrackerName.APP_TRACKER);

                if (seleccion.size() > 0) {
                    ArrayList<Cancion> cancionesAux = new ArrayList<>();
                    for (Integer pos : seleccion) {
                        cancionesAux.add(adapterCanciones.getItem(pos));
                    }
                    // For example, with rows 1 and 4 checked, the static queue receives those two
                    // songs in the set's order.
                    miMediaPlayer.cancionesStatics = cancionesAux;
                    adapterCanciones.clearSelection();
                    adapterCanciones.notifyDataSetChanged();

                    Intent intent = new Intent();
                    intent.putExtra("repSeleccion", "true");
                    setResult(RESULT_OK, intent);

                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Descargas")
                            .setAction("Click")
                            .setLabel("Reproducir_Seleccion")
                            .build());

                    finish();
                } else if (adapterCanciones.getCount() > 0) {

                    // repTodo carries no song list, and miMediaPlayer.cancionesStatics is not
                    // touched on this path.
                    Intent intent = new Intent();
                    intent.putExtra("repTodo", "true");
                    setResult(RESULT_OK, intent);

                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Descargas")
                            .setAction("Click")
                            .setLabel("Reproducir_Todo")
                            .build());

                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.descargas_no_hay_canciones), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Binds the views from activity_descargas, so it must follow setContentView or findViewById
     * finds nothing.
     */
    private void InitializeComponent() {
        lsvDescargas = (ListView) findViewById(R.id.lsvDescargas);
        btnReproducirTodo = (ImageButton) findViewById(R.id.btnReproducirTodo);
        alert = new AlertDialog.Builder(getApplicationContext());
    }

    /**
     * The first call with a non-null list creates the adapter. Later calls either replace the
     * contents when clear is true or append when it is false. A null list changes nothing.
     */
    private void MostrarCancionesListView(ArrayList<Cancion> canciones, boolean clear) {
        if (canciones != null) {
            if (adapterCanciones == null) {
                adapterCanciones = new CancionesDescargadasAdapter(DescargasActivity.this, canciones);
                lsvDescargas.setAdapter(adapterCanciones);
                // Modal multi-choice makes checking a row start the contextual action mode handled
                // by the MultiChoiceModeListener above.
                lsvDescargas.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the adapter's selection record after the default back handling.
        adapterCanciones.clearSelection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true still reports the menu as ready to show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is consumed with no further effect.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An ActionMode.Callback that sets a fixed title and clears the adapter's selection when its
     * mode ends. It handles no item clicks.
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
