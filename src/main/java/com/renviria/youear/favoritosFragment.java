/*
 * Shows the favorite songs stored by FavoritosBD in a multi-choice ListView, or an info text when
 * there are none, and hands songs to play to the host activity through OnHeadlineSelectedListener.
 * onCreateView reads the database and builds the list. A row tap plays that one song. The
 * contextual action mode deletes, plays or shares the checked rows, and the play button plays the
 * checked rows or else every row. Every handler reads adapterCanciones, which is rebuilt for each
 * view and whose songs are copied into the saved state and the arguments bundle. Becoming visible
 * runs updateListView, which does a one-time database cleanup and reloads when the counts differ.
 */
package com.renviria.youear;

import Favoritos.FavoritosBD;

import Modelo.Cancion;

import Services.SocialShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Set;

import utils.Preferencias;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link favoritosFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class favoritosFragment extends Fragment {
	// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
	private static final String ARG_PARAM1 = "param1";
	/**
	 * Keys under which newInstance stores its two strings in the arguments bundle; onCreate reads
	 * them back into mParam1 and mParam2.
	 */
	private static final String ARG_PARAM2 = "param2";

	// TODO: Rename and change types of parameters
	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;

	private ListView lsvFavoritos;
	/**
	 * Created by the first MostrarCancionesListView call for a view; it holds both the songs and
	 * the set of checked positions that the action-mode and button handlers read, so those
	 * handlers assume a view has been built.
	 */
	private CancionesFavoritosAdapter adapterCanciones;



	private ImageButton btnReproducirTodo;

	private AlertDialog.Builder alert;
	private TextView infoFavoritos;
	/**
	 * Kept when the contextual mode starts so the play-all button can close it.
	 */
	private android.view.ActionMode mActionMode;
	/**
	 * Empty song row inflated for each view and attached to the list as a non-selectable footer.
	 */
	private View footerView;

	/**
	 * The host activity, cast in onAttach; every play request goes through it.
	 */
	OnHeadlineSelectedListener mCallback;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment favoritosFragment.
	 */
	// TODO: Rename and change types and number of parameters
	public static favoritosFragment newInstance(String param1, String param2) {
		favoritosFragment fragment = new favoritosFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public favoritosFragment() {
		// Required empty public constructor
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putAll(outState);
		// Stores the adapter's current songs under "Canciones" so onActivityCreated can show them
		// again after the fragment is recreated.
		outState.putParcelableArrayList("Canciones", adapterCanciones.getAllValues());



	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Bundle b=getArguments();
		// getArguments() is non-null only when the fragment was built through newInstance;
		// otherwise this line throws a NullPointerException.
		b.putParcelableArrayList("Canciones", adapterCanciones.getAllValues());
		// The next view gets an adapter of its own screen: this one holds the old one.
		adapterCanciones = null;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// On a fresh start there is no saved state, and the list shown is the one onCreateView
		// read from the database.
		if (savedInstanceState!=null) {

			ArrayList<Cancion> cAux= savedInstanceState.getParcelableArrayList("Canciones");
			// onCreateView has already filled the adapter from the database; clear=true replaces
			// that content with the saved songs.
			MostrarCancionesListView(cAux,true);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);

		}

		// The instance survives configuration changes, so the arguments bundle is reused rather
		// than rebuilt; each new view gets a new adapter.
		setRetainInstance(true);


	}
	private void updateListView() {
		FavoritosBD fbd= new FavoritosBD(getActivity().getApplicationContext());
		ArrayList<Cancion> cancionesAux =fbd.recuperarCANCIONES();

		// One-time cleanup: while the preference flag is false, every stored song whose
		// getServer() is 1 is deleted by id. The flag is then set so later calls skip this block,
		// the list is re-read and an analytics event is sent.
		if (!Preferencias.getFavDelete(getContext())) {
			for (int i=0; i < cancionesAux.size(); i++) {
				if (cancionesAux.get(i).getServer() == 1) {
					fbd.borrarCANCION(cancionesAux.get(i).getId());
				}
			}

			Preferencias.setFavDelete(getContext(), true);
			cancionesAux = fbd.recuperarCANCIONES();
			Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Favoritos")
					.setAction("BorrarAntiguasGoear")
					.setLabel("")
					.build());
		}


		// Redraws only when the adapter exists and its count differs from the database count, or
		// when the database is empty. For example, 5 shown and 4 stored triggers a redraw, but 5
		// and 5 does not, even if a song changed.
		if ((adapterCanciones!=null && (adapterCanciones.getCount()!=cancionesAux.size()))||(cancionesAux.size()==0))
		{
			MostrarCancionesListView(cancionesAux,true);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// isVisible() is false while the fragment has no attached view, which skips updateListView
		// because it touches views.
		if (isVisible() && isVisibleToUser){

			updateListView();

			((AnalyticsApp) getActivity().getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER).setScreenName("FavoritosFragment");

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		final ViewGroup rootView= (ViewGroup) inflater.inflate(R.layout.fragment_favoritos, container,false);
		// Must run before MostrarCancionesListView, which uses lsvFavoritos, infoFavoritos and
		// footerView.
		InitializeComponent(rootView);


		alert = new AlertDialog.Builder(getActivity());

		// Declared final because the delete handler of the action mode captures it.
		final FavoritosBD fbd= new FavoritosBD(getActivity().getApplicationContext());

		final ArrayList<Cancion> cancionesAux =fbd.recuperarCANCIONES();

		// adapterCanciones is null here on first creation or after onDestroyView, so this call
		// builds a fresh adapter for the new view.
		MostrarCancionesListView(cancionesAux,true);

		lsvFavoritos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

				// Flips row i to the opposite of what the adapter records as selected; returning
				// false reports the long press as not consumed.
				lsvFavoritos.setItemChecked(i, !adapterCanciones.isPositionChecked(i));

				return false;
			}
		});

		//Click force to play song.
		lsvFavoritos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A single tap plays only the tapped song, with newSearch false.
				Cancion cAux = adapterCanciones.getItem(position);
				ArrayList<Cancion> cancionesAux = new ArrayList<Cancion>();
				cancionesAux.add(cAux);

				mCallback.onCancionFavoriteSelected(cancionesAux, false);

				Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder()
								.setCategory("Favoritos")
								.setAction("Click")
								.setLabel("Reproducir cancion")
								.build()
				);
			}
		});
		lsvFavoritos.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener(){

			// Number of checked rows, used only for the title; onCreateActionMode resets it to 0.
			private int nr = 0;


			@Override
			public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
				// Mirrors the list's check state into the adapter's selection set, which the menu
				// actions and play button read.
				if (b) {
					nr++;
					adapterCanciones.setNewSelection(i, b);
				} else {
					nr--;
					adapterCanciones.removeSelection(i);
				}

				// Singular title for one row, plural otherwise: 1 gives "1 seleccionada", 2 gives
				// "2 seleccionadas".
				if (nr == 1){
					actionMode.setTitle(nr+" seleccionada");
				}else
					actionMode.setTitle(nr+" seleccionadas");
			}

			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				nr=0;
				actionMode.getMenuInflater().inflate(R.menu.menu_items_favoritos, menu);
				mActionMode=actionMode;

				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				// Returning false tells the framework the menu was not changed.
				return false;
			}

			@Override
			public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {

				Set<Integer> positions;
				final Tracker t =((AnalyticsApp)getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
				ArrayList<Cancion> cancionesRemoveAux;

				switch (menuItem.getItemId()){

					//Borrar canción(es).
					case R.id.item_delete:

						nr = 0;

						// For each checked position, the song is announced in a toast, deleted
						// from the database by id and logged.
						positions = adapterCanciones.getCurrentCheckedPosition();
						for (Integer pos: positions)
						{
							Toast.makeText(getActivity().getApplicationContext(),adapterCanciones.getItem(pos).getTitulo() +" " + getResources().getText(R.string.borrada),Toast.LENGTH_SHORT).show();
							fbd.borrarCANCION(adapterCanciones.getItem(pos).getId());
							t.send(new HitBuilders.EventBuilder()
											.setCategory("Favoritos")
											.setAction("Borrar")
											.setLabel("Cancion")
											.build()
							);

						}


						// Songs are gathered before any removal, because removing by position one
						// by one would shift later rows: with rows 1 and 3 checked, removing row 1
						// first would move the old row 3 to position 2.
						cancionesRemoveAux= new ArrayList<>();
						for (Integer pos: positions)
						{
							cancionesRemoveAux.add(adapterCanciones.getItem(pos));
						}


						for (Cancion cRemove: cancionesRemoveAux)
							adapterCanciones.remove(cRemove);


						adapterCanciones.clearSelection();
						adapterCanciones.notifyDataSetChanged();
						actionMode.finish();


						// After removal the adapter count usually matches the database, so this
						// mainly redraws when the list became empty and the info text must show.
						updateListView();

						break;

					case R.id.item_play:
						// With nothing checked this branch does nothing and leaves the mode open;
						// otherwise the chosen songs also replace miMediaPlayer.cancionesStatics
						// before going to the host.
						Set<Integer> positions2 = adapterCanciones.getCurrentCheckedPosition();
						if (positions2.size()>0) {
							ArrayList<Cancion> cancionesAux = new ArrayList<Cancion>();
							for (Integer pos : positions2) {
								cancionesAux.add(adapterCanciones.getItem(pos));
							}

							miMediaPlayer.cancionesStatics=cancionesAux;
							adapterCanciones.clearSelection();
							adapterCanciones.notifyDataSetChanged();
							actionMode.finish();


							mCallback.onCancionFavoriteSelected(cancionesAux, false);

							t.send(new HitBuilders.EventBuilder()
											.setCategory("Favoritos")
											.setAction("Click")
											.setLabel("Reproducir_Seleccion")
											.build()

							);
						}
						break;

					//Compartir canción(es).
					case R.id.item_share:
					{
						Set<Integer> positions3 = adapterCanciones.getCurrentCheckedPosition();
						Cancion cShared=null;
						if (positions3.size()>0) {
							// The first position the set yields supplies only the title used as
							// the analytics label.
							cShared=adapterCanciones.getItem(positions3.iterator().next());
						}
						if (cShared!=null){
							SocialShare SS =new SocialShare(getActivity());
							ArrayList<Cancion> cancionesAux = new ArrayList<Cancion>();
							Set<Integer> positionsSharedSelected = adapterCanciones.getCurrentCheckedPosition();
							for (Integer pos : positionsSharedSelected) {
								// Changes each selected Cancion returned by getItem before the
								// list goes to SocialShare.
								adapterCanciones.getItem(pos).setTrackType("");
								cancionesAux.add(adapterCanciones.getItem(pos));
							}
							SS.LanzarActionSend(cancionesAux);

							t.send(new HitBuilders.EventBuilder()
											.setCategory("Compartir")
											.setAction("FavoritosFragment")
											.setLabel(cShared.getTitulo())
											.build()
							);

						}
						// The mode closes even when nothing was selected to share.
						actionMode.finish();
					}
					break;

				}
				return false;
			}


			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
				// Clearing the selection here means the play button sees no checked rows after the
				// mode ends.
				adapterCanciones.clearSelection();
			}

		});




		btnReproducirTodo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked rows take priority; with none checked every song plays; with an empty
				// list only a toast is shown. The action mode is closed in every case.
				Set<Integer> seleccion= adapterCanciones.getCurrentCheckedPosition();
				final Tracker t=((AnalyticsApp)getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);

				if (seleccion.size()>0)
				{
					ArrayList<Cancion> cancionesAux = new ArrayList<Cancion>();
					for (Integer pos: seleccion) {
						cancionesAux.add(adapterCanciones.getItem(pos));
					}

					miMediaPlayer.cancionesStatics=cancionesAux;
					adapterCanciones.clearSelection();
					adapterCanciones.notifyDataSetChanged();

					mCallback.onCancionFavoriteSelected(cancionesAux, false);

					t.send(new HitBuilders.EventBuilder()
							.setCategory("Favoritos")
							.setAction("Click")
							.setLabel("Reproducir_Todo")
							.build());
				}
				else
				if (adapterCanciones.getCount()>0) {
					// Unlike the selection branch, this path does not update
					// miMediaPlayer.cancionesStatics.
					mCallback.onCancionFavoriteSelected(adapterCanciones.getAllValues(),false);

					t.send(new HitBuilders.EventBuilder()
					.setCategory("ReproducirCancionesFavoritos")
					.setAction("click")
					.setLabel("ReproducirTodo")
					.build());

				}
				else
					Toast.makeText(getActivity().getApplicationContext(),getResources().getText(R.string.favoritos_no_hay_canciones),Toast.LENGTH_SHORT).show();

				if (mActionMode!=null)
					mActionMode.finish();
			}
		});

		return rootView;
	}

	private void MostrarCancionesListView(ArrayList<Cancion> canciones,boolean clear)
	{
		// A null list is treated like an empty one: the info text shows and the list hides.
		if (canciones!=null){

			if (canciones.size()==0){
				infoFavoritos.setVisibility(View.VISIBLE);
				lsvFavoritos.setVisibility(View.GONE);
			}
			else{
				infoFavoritos.setVisibility(View.GONE);
				lsvFavoritos.setVisibility(View.VISIBLE);
			}

			// Adding the footer before setAdapter and removing it just after makes the list wrap
			// the adapter for footers, which older Android versions require before a footer can be
			// added later.
			if (adapterCanciones==null) {
				adapterCanciones= new CancionesFavoritosAdapter(getActivity(), canciones);

				lsvFavoritos.addFooterView(footerView, null, false);
				lsvFavoritos.setFooterDividersEnabled(false);
				lsvFavoritos.setAdapter(adapterCanciones);
				lsvFavoritos.removeFooterView(footerView);
				lsvFavoritos.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

			}
			else
			if (clear){
				adapterCanciones.clear();
				adapterCanciones.addAll(canciones);

				lsvFavoritos.addFooterView(footerView, null, false);
				lsvFavoritos.setAdapter(adapterCanciones);
				lsvFavoritos.removeFooterView(footerView);
				lsvFavoritos.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			}
			else
			{
				adapterCanciones.addAll(canciones);

				lsvFavoritos.addFooterView(footerView,null,false);
				lsvFavoritos.setAdapter(adapterCanciones);
				lsvFavoritos.removeFooterView(footerView);
				lsvFavoritos.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			}

			// Removes any footer left from an earlier call before adding it again, so repeated
			// calls keep one footer at the end.
			if (lsvFavoritos.getFooterViewsCount()>0)
				lsvFavoritos.removeFooterView(footerView);

			lsvFavoritos.addFooterView(footerView, null, false);
		}
		else
		{
			infoFavoritos.setVisibility(View.VISIBLE);
			lsvFavoritos.setVisibility(View.GONE);
		}
	}

	// TODO: Rename method, update argument and hook method into UI event
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement OnHeadlineSelectedListener, or attaching fails with a
			// ClassCastException naming the activity.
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
	}

	/**
	 * Interface through which an interaction in this fragment can be
	 * communicated to the containing activity.
	 */
	public interface OnFragmentInteractionListener {
		// TODO: Update argument type and name
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * The host receives the songs to play; every call in this fragment passes newSearch false.
	 */
	public interface OnHeadlineSelectedListener {
		void onCancionFavoriteSelected(ArrayList<Cancion> canciones, boolean newSearch);
	}
	/**
	 * Looks up the views and inflates the footer, which needs AbsListView.LayoutParams because it
	 * becomes a list child.
	 */
	private void InitializeComponent(ViewGroup viewGroup)
	{
		lsvFavoritos= (ListView)viewGroup.findViewById(R.id.lsvFavoritos);
		btnReproducirTodo=(ImageButton)viewGroup.findViewById(R.id.btnReproducirTodo);
		alert= new AlertDialog.Builder(getActivity().getApplicationContext());
		infoFavoritos=(TextView)viewGroup.findViewById(R.id.infoFavoritos);

		//Footer View
		footerView= getLayoutInflater(null).inflate(R.layout.item_cancion_empty, null);
		footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
	}


}
