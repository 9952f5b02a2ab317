package com.renviria.youear;

import Modelo.Cancion;
import Modelo.ColorSuggestion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import asyncTasks.BuscarGoEarAsyncTask;
import asyncTasks.BuscarSoundCloudAsyncTask;
import asyncTasks.BuscarYoutubeAsyncTask;

import java.util.ArrayList;

import utils.Connectivity;
import utils.Preferencias;

/**
 * Search page: searches the chosen server, lists the results page by page and hands the songs
 * chosen to the activity.
 */
public class buscarFragment extends Fragment implements BuscarYoutubeAsyncTask.BuscarYoutubeAsyncResponse,
        BuscarSoundCloudAsyncTask.BuscarSoundCloudAsyncResponse, BuscarGoEarAsyncTask.BuscarGoEarAsyncResponse {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Server id of each spinner position: YouTube 2, SoundCloud 0, GoEar 1.
     */
    private static final int[] SERVIDORES = {2, 0, 1};
    private static final int MENU_REPRODUCIR = 1;
    private static final int MENU_ENCOLAR = 2;

    private AutoCompleteTextView edtBuscar;
    private Spinner spnServidor;
    private ListView lsvBuscar;
    private View footerView;
    private ProgressDialog pDialog;
    private CancionesBuscarAdapter adapterCanciones;
    private final ArrayList<Cancion> canciones = new ArrayList<Cancion>();

    private String query = "";
    private int numPagina = 1;

    OnCancionBuscarSelectedListener mCallback;

    public static buscarFragment newInstance(String param1, String param2) {
        buscarFragment fragment = new buscarFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public buscarFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_buscar, container, false);
        InitializeComponent(rootView);

        edtBuscar.setText(Preferencias.getQuerySearch(getContext()));
        for (int i = 0; i < SERVIDORES.length; i++) {
            if (SERVIDORES[i] == Preferencias.getIdServer(getContext())) spnServidor.setSelection(i);
        }
        MostrarHistorial();

        spnServidor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Preferencias.saveServerId(getContext(), SERVIDORES[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((Button) rootView.findViewById(R.id.btnBuscar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Buscar();
            }
        });

        edtBuscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                Buscar();
                return true;
            }
        });

        // A tap on a song plays it; the footer row asks for the next page.
        lsvBuscar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= adapterCanciones.getCount()) {
                    numPagina++;
                    LanzarBusqueda();
                } else {
                    SeleccionarCancion(position, false);
                }
            }
        });

        // Opened by the row's menu button (CancionesBuscarAdapter's imgMenu).
        registerForContextMenu(lsvBuscar);

        return rootView;
    }

    private void InitializeComponent(ViewGroup viewGroup) {
        edtBuscar = (AutoCompleteTextView) viewGroup.findViewById(R.id.edtBuscar);
        spnServidor = (Spinner) viewGroup.findViewById(R.id.spnServidor);
        lsvBuscar = (ListView) viewGroup.findViewById(R.id.lsvBuscar);
        footerView = getLayoutInflater(null).inflate(R.layout.item_mas_resultados, null);

        adapterCanciones = new CancionesBuscarAdapter(getActivity(), canciones);
        lsvBuscar.addFooterView(footerView);
        lsvBuscar.setAdapter(adapterCanciones);
        lsvBuscar.removeFooterView(footerView);
    }

    /**
     * The recent queries, newest first, offered while typing.
     */
    private void MostrarHistorial() {
        edtBuscar.setAdapter(new ArrayAdapter<ColorSuggestion>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, Preferencias.getHistory(getContext())));
    }

    private void Buscar() {
        query = edtBuscar.getText().toString().trim();
        if (query.equals("")) return;
        numPagina = 1;
        Preferencias.setSuggestHistory(getContext(), query);
        MostrarHistorial();
        edtBuscar.dismissDropDown();
        LanzarBusqueda();
    }

    private void LanzarBusqueda() {
        int idServer = SERVIDORES[spnServidor.getSelectedItemPosition()];
        Preferencias.savePreferences(getContext(), idServer, query, numPagina);

        if (!Connectivity.isConnected(getContext())) {
            Toast.makeText(getContext(), getResources().getText(R.string.noConnection), Toast.LENGTH_LONG).show();
            return;
        }

        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getResources().getString(R.string.buscando));
        pDialog.setCancelable(false);
        pDialog.show();

        String[] params = {query, String.valueOf(numPagina)};
        if (idServer == 2) {
            BuscarYoutubeAsyncTask task = new BuscarYoutubeAsyncTask();
            task.delegate = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else if (idServer == 0) {
            BuscarSoundCloudAsyncTask task = new BuscarSoundCloudAsyncTask();
            task.delegate = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            BuscarGoEarAsyncTask task = new BuscarGoEarAsyncTask();
            task.delegate = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /**
     * Page 1 replaces the list, later pages are appended. The footer stays while a page brings
     * songs.
     */
    private void MostrarResultados(ArrayList<Cancion> resultado) {
        if (pDialog != null) pDialog.dismiss();
        if (getActivity() == null) return;
        if (numPagina == 1) canciones.clear();
        canciones.addAll(resultado);
        adapterCanciones.notifyDataSetChanged();

        if (lsvBuscar.getFooterViewsCount() > 0) lsvBuscar.removeFooterView(footerView);
        if (resultado.size() > 0)
            lsvBuscar.addFooterView(footerView);
        else
            Toast.makeText(getContext(), getResources().getText(R.string.sin_resultados), Toast.LENGTH_SHORT).show();
        if (numPagina == 1) lsvBuscar.setSelection(0);
    }

    /**
     * The search tasks call this on the UI thread when a search fails, instead of handing back a list.
     */
    private void ErrorBusqueda() {
        if (pDialog != null) pDialog.dismiss();
        if (getActivity() == null) return;
        Toast.makeText(getContext(), getResources().getText(R.string.error_busqueda), Toast.LENGTH_LONG).show();
    }

    private void SeleccionarCancion(int position, boolean encolar) {
        ArrayList<Cancion> cancionesAux = new ArrayList<Cancion>();
        cancionesAux.add(adapterCanciones.getItem(position));
        mCallback.onCancionBuscarSelected(cancionesAux, encolar);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info == null || info.position >= adapterCanciones.getCount()) return;
        menu.setHeaderTitle(adapterCanciones.getItem(info.position).getTitulo());
        menu.add(Menu.NONE, MENU_REPRODUCIR, Menu.NONE, R.string.reproducir);
        menu.add(Menu.NONE, MENU_ENCOLAR, Menu.NONE, R.string.anadir_lista);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint() || !(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo))
            return super.onContextItemSelected(item);
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        SeleccionarCancion(position, item.getItemId() == MENU_ENCOLAR);
        return true;
    }

    @Override
    public void busquedaYoutubeFinalizada(ArrayList<Cancion> Canciones) {
        MostrarResultados(Canciones);
    }

    @Override
    public void busquedaYoutubeCanceladaOError() {
        ErrorBusqueda();
    }

    @Override
    public void busquedaSoundCludFinalizada(ArrayList<Cancion> Canciones) {
        MostrarResultados(Canciones);
    }

    @Override
    public void busquedaSoundCloudCanceladaOError() {
        ErrorBusqueda();
    }

    @Override
    public void busquedaGoEarFinalizada(ArrayList<Cancion> Canciones) {
        MostrarResultados(Canciones);
    }

    @Override
    public void busquedaGoEarCanceladaOError() {
        ErrorBusqueda();
    }

    /**
     * The host activity must implement OnCancionBuscarSelectedListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnCancionBuscarSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCancionBuscarSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    public interface OnCancionBuscarSelectedListener {
        void onCancionBuscarSelected(ArrayList<Cancion> canciones, boolean encolar);
    }
}
