/*
 * Drives the player screen: it keeps a playlist in a list adapter, shows the current song's art,
 * title, elapsed time and buffering, and hands playback to a bound service whose media player it
 * reads through getMediaPlayerForService. A song reaches playback from a row tap, the skip
 * buttons, a completion broadcast, a restored list or a pending scheme list, through setSong,
 * prepararCancion or prepararCanciones. These store the index and song on the static
 * miMediaPlayer, refresh the UI, and start a GetMp4Yt lookup whose callback passes the found URL
 * to the service's Play. The playlist is saved as Gson JSON in shared preferences on onStop and
 * read back when the view is rebuilt, and the repeat and shuffle flags live in the same
 * preferences file. Because the player and several flags are static and the instance is retained,
 * they outlive any one view, and each onCreateView wires its listeners again.
 */
package com.renviria.youear;

import Descargas.DescargasBD;

import Favoritos.FavoritosBD;

import Modelo.Cancion;

import CynoRo.CynoRo_2;

import ProxySoundCloud.ProxySoundCloud_2;

import Services.SocialShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import asyncTasks.GetConfig;
import asyncTasks.GetMp3FromLocation;
import asyncTasks.GetMp4Yt;
import asyncTasks.ObtenerMp3GoEar;
import asyncTasks.ObtenerMp3Youtube;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import utils.Connectivity;
import utils.Preferencias;
import utils.SaveImg;
import utils.Utils;

/**
 * Implements four async callback interfaces; each result method gets a resolved audio location as
 * a string, where an empty string is handled as a failure, and each canceled method is left empty.
 */
public class reproductorFragment extends Fragment implements GetMp4Yt.AsyncResponse, ObtenerMp3GoEar.AsyncResponse, ObtenerMp3Youtube.AsyncResponse, GetMp3FromLocation.AsyncResponse {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    private Boolean reproduciendoOnline = true;
    private boolean firstSong = false;

    public static final String PREFS_NAME = "DATOSINICIO";
    public static final String ISREPEAT = "REPEAT";
    public static final String ISSHUFFLE = "SHUFFLE";
    public static final String CANCIONESREPSAVE = "CANCIONESLISTVIEWREPRODUCTOR";

    private static final String TRAZAGOEAR = "trazaGoear";

    /**
     * Static and created once, so the selected index, selected song, prepared flag, elapsed and
     * final time, and buffer percent survive fragment re-creation and are shared by every view
     * this fragment builds.
     */
    private static final miMediaPlayer mediaPlayer  = new miMediaPlayer();
    public static Boolean errorServersMp4 = false;


    /**
     * Runs updateSeekBarTime on the main thread, so the ticker may touch views directly.
     */
    private Handler durationHandler = new Handler();
    private int lastPosition = 0;
    /**
     * Reset to -1 by every prepararCancion call.
     */
    private int lastTryPosition = -1;
    /**
     * Static so the queue-or-replace choice made in prepararCanciones, while no view exists yet,
     * is still available when onCreateView runs later.
     */
    private static boolean encolarDescargas = false;

    private String mParam1;
    private String mParam2;

    private Context mContext;
    // UI Elementos
    private ViewGroup rootView;
    private ImageView imgCancion;
    private TextView songName;
    private TextView duration;
    private SeekBar seekbar;
    private ImageButton mediaRew;
    private ImageButton mediaFF;
    private ImageButton mediaPlay;
    private TextView tvBuffering;
    private ImageButton btnDown;
    private ImageButton btnFav;
    private ImageButton btnShare;
    private ImageButton btnRepeat;
    private ImageButton btnShuffle;
    private ListView lsvReproductor;
    private ProxySoundCloud_2 psc;
    private ObtenerMp3GoEar obtenerMp3GoEar;
    private ObtenerMp3Youtube obtenerMp3Youtube;
    private GetMp3FromLocation getMp3FromLocationYoutube;
    private GetMp4Yt getMp4Yt;
    private CynoRo_2 cynoRo;
    private ProgressDialog pDialog2;

    private boolean doGetMp3 = false;
    float historicX = Float.NaN, historicY = Float.NaN;
    int TRIGGER_DELTA = 60;

    private OnFragmentInteractionListener mListener;

    // Adapter Canciones
    private CancionesReproductorAdapter adapterCanciones;
    private boolean reproducirCanciones = true;
    private boolean fallaOffline=false;
    private AlertDialog.Builder alert;

    private View footerView;

    /**
     * Static because the long-press handler stores the row here and the dialog's OK handler reads
     * it only after the user answers.
     */
    private static int positionToRemove = 0;

    private DescargasBD DBD = null;
    private FavoritosBD FBD = null;
    /**
     * Set by prepararCanciones when a downloads list arrives before the view exists; onCreateView
     * then shows cancionesDescargas instead of the saved list and clears the flag.
     */
    private boolean viewNull = false;
    private ArrayList<Cancion> cancionesDescargas = new ArrayList<Cancion>();

    //Service
    private static boolean serviceStarted = false;

    private boolean errorMp3Goear = false;
    private boolean errorMediaPlayer = false;
    private boolean goEarOnline = false;
    private boolean isBuffering = false;

    private final String CLASSNAME = "REPRODUCTOR" + "Fragment";

    private FirebaseAnalytics mFirebaseAnalytics;

    public reproductorFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment reproductorFragment.
     */
    public static reproductorFragment newInstance(String param1, String param2) {
        reproductorFragment fragment = new reproductorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        Log.v("reproductorFragment","newInstance");
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs an attached activity, so this runs in onCreate rather than at field
        // initialisation.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        mContext = getActivity().getApplicationContext();

        // Fetches remote configuration at most once per day number: with a saved day of 14 and a
        // current day of 15 the task runs and 15 is stored, and a second onCreate on day 15 skips
        // it.
        int day = Utils.getIntDay();
        int daySave = Preferencias.getDiaConfig(getContext());
        boolean llamarWS = daySave < day;

        if (llamarWS)
        {
            GetConfig getConfig = new GetConfig(getActivity());
            // From Honeycomb on, plain execute runs tasks one after another on a single background
            // thread, so the thread pool lets this fetch run beside the other tasks the fragment
            // starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getConfig.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getConfig.execute();
            }
            // Stored as soon as the task is launched, not when it succeeds, so a failed fetch is
            // not retried until the day number grows.
            Preferencias.saveDiaConfig(getContext(), Utils.getIntDay());
        }
    }

    /**
     * Moves songs left in ScreenSlidePagerActivity.hayCancionScheme into a fresh list and plays
     * them with encolar false, which replaces the playlist and starts its first song. Nulling the
     * static field afterwards stops the next onResume from playing the same list again.
     */
    private void lanzarCancionScheme()
    {
        if (ScreenSlidePagerActivity.hayCancionScheme != null)
        {
            ArrayList<Cancion> cancionesAux = new ArrayList<Cancion>();
            for(int i = 0; i<ScreenSlidePagerActivity.hayCancionScheme.size(); i++)
            {
                cancionesAux.add(ScreenSlidePagerActivity.hayCancionScheme.get(i));
            }

            prepararCanciones(cancionesAux, false,false, false);
            ScreenSlidePagerActivity.hayCancionScheme = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(CLASSNAME,"onStop");
        // With no adapter yet an empty list is saved, which overwrites any playlist stored
        // earlier.
        if (adapterCanciones != null)
            saveCancionesReproductorPreferences( adapterCanciones.getAllValues());
         else
            saveCancionesReproductorPreferences( new ArrayList<Cancion>());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(CLASSNAME,"onResume");

        // Keeping the filter in mIntent also marks the receiver as registered, which onPause
        // checks before unregistering.
        LocalBroadcastManager.getInstance(mContext).registerReceiver((broadcastReceiver),
                mIntent = new IntentFilter("NOW")
        );

        // Both databases are created lazily here, in onStart and in the icon methods, since the
        // icon refresh and PrepararCancionOnline read them.
        if (DBD == null) DBD = new DescargasBD(getActivity().getApplicationContext());
        if (FBD == null) FBD = new FavoritosBD(getActivity().getApplicationContext());
        // The download and favourite icons are recomputed because the database rows may have
        // changed while the fragment was paused.
        if (mediaPlayer != null && mediaPlayer.getCancionSeleccionada() != null) {
            try {
                establecerIconoDown(mediaPlayer.getCancionSeleccionada());
                establecerIconoFav(mediaPlayer.getCancionSeleccionada());
            } catch (Exception ex) {
                Log.v(CLASSNAME, ex.getMessage());
            }
        }
        establecerIconoRepeat();
        establecerIconoShuffle();

        // Runs last so the databases and icons are ready before a pending scheme list is prepared.
        lanzarCancionScheme();
    }

    /**
     * Same steps as setSong except that lastPosition is left unchanged.
     */
    private void setCancionLsvReproductor( int position)
    {
        adapterCanciones.clearSelection();
        adapterCanciones.setNewSelection(position, true );
        mediaPlayer.setIndice(position);
        prepararCancion(adapterCanciones.getItem(position));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.v(CLASSNAME,"onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(CLASSNAME,"onPause");
        // Nulling mIntent after unregistering keeps a second onPause from unregistering a receiver
        // that is no longer registered.
        if (mIntent != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver
            );
            mIntent = null;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(CLASSNAME,"onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(CLASSNAME,"onStart");
        if (DBD == null) DBD = new DescargasBD(getActivity().getApplicationContext());
        if (FBD == null) FBD = new FavoritosBD(getActivity().getApplicationContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Copies the service player's position into the shared player, moves the seekbar, and prints
     * elapsed and total time as mm:ss. For 125000 ms, toMinutes gives 2 and toSeconds gives 125,
     * so seconds are 125 - 120 = 5 and the text is 02:05. It reposts itself every 100 ms only
     * while a service player exists; resetUIReproductor removes it.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            // Get current position
            if (getMediaPlayerForService() != null) {
                mediaPlayer.setTimeElapsed(getMediaPlayerForService().getCurrentPosition());
                seekbar.setProgress((int) mediaPlayer.getTimeElapsed());

                // The maximum is reapplied on every tick because the final time is known only
                // after onPrepared or a broadcast sets it.
                seekbar.setMax((int) mediaPlayer.getFinalTime());

                // Elapsed / total time
                duration.setText("" + String.format("%02d:%02d / %02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) mediaPlayer.getTimeElapsed()), TimeUnit.MILLISECONDS.toSeconds((long) mediaPlayer.getTimeElapsed()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) mediaPlayer.getTimeElapsed())),
                        TimeUnit.MILLISECONDS.toMinutes((long) mediaPlayer.getFinalTime()), TimeUnit.MILLISECONDS.toSeconds((long) mediaPlayer.getFinalTime()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) mediaPlayer.getFinalTime()))));
                // Repeat yourself that again in 100 miliseconds
                durationHandler.postDelayed(this, 100);
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_reproductor, container, false);

        InitializeComponent(rootView);
        Log.v(CLASSNAME,"onCreateView");

        // Retaining the instance keeps the fields, adapter and flags across a configuration
        // change; only the views are inflated again.
        setRetainInstance(true);

        // Normally restores the playlist saved by onStop. A null result, when nothing was saved,
        // leaves the list empty because MostrarCancionesListView ignores null.
        if(!viewNull) {
            ArrayList<Cancion> cancionesAux = getCancionesPreferences();
            MostrarCancionesListView(cancionesAux, true);
        }
        else
        {
            // For a stashed downloads list, clear is the opposite of encolarDescargas: queuing
            // appends to the current list, otherwise the list is replaced and its first song is
            // prepared.
            MostrarCancionesListView(cancionesDescargas, !encolarDescargas);

            if (!encolarDescargas)
                prepararCancion(cancionesDescargas.get(0));
        }
        // Cleared so the next view rebuild restores from preferences again.
        viewNull = false;
        alert = new AlertDialog.Builder(getActivity());

        return rootView;
    }

    /**
     * Wires every button, list and player listener for a freshly inflated view. The player is
     * static, so each new view replaces the previous prepared, buffering and error listeners. The
     * remove dialog keeps the tapped row in the static positionToRemove because the answer
     * arrives later. Removing a row other than the playing one steps the index back through
     * anteriorCancion when the row was above it. Removing the playing row prepares the song that
     * slides into its place, or wraps through siguienteCancion when it was the last row, or stops
     * when the list empties. A Play press while the service isn't ready shows a wait toast when a
     * song is selected and firstSong is false. Otherwise it prepares position 0.
     */
    private void InitializeComponent(ViewGroup rootView) {

        psc = new ProxySoundCloud_2();
        cynoRo = new CynoRo_2();

        imgCancion = (ImageView) rootView.findViewById(R.id.imgCancion);
        songName = (TextView) rootView.findViewById(R.id.songName);
        duration = (TextView) rootView.findViewById(R.id.songDuration);

        seekbar = (SeekBar) rootView.findViewById(R.id.seekBar);
        mediaRew = (ImageButton) rootView.findViewById(R.id.media_rew);
        mediaFF = (ImageButton) rootView.findViewById(R.id.media_ff);
        mediaPlay = (ImageButton) rootView.findViewById(R.id.media_play);
        tvBuffering = (TextView) rootView.findViewById(R.id.buffering);
        btnDown = (ImageButton) rootView.findViewById(R.id.btnDesc);
        btnFav = (ImageButton) rootView.findViewById(R.id.btnFav);
        btnShare = (ImageButton) rootView.findViewById(R.id.btnShare);
        btnRepeat = (ImageButton) rootView.findViewById(R.id.btnRepeat);
        btnShuffle = (ImageButton) rootView.findViewById(R.id.btnShuffle);
        lsvReproductor = (ListView) rootView.findViewById(R.id.lsvCancionesReproductor);

        footerView = getLayoutInflater(null).inflate(R.layout.item_admob, null);
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        btnRepeat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getIsRepeat()) {
                    btnRepeat.setImageResource(R.drawable.ic_repeat_grey600_36dp);
                    setIsRepeat(false);
                } else {
                    btnRepeat.setImageResource(R.drawable.ic_repeat_black_36dp);
                    setIsRepeat(true);

                    Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Reproductor")
                            .setAction("Click")
                            .setLabel("repetir cancion")
                            .build());
                }
            }
        });

        btnShuffle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getIsShuffle()) {
                    btnShuffle.setImageResource(R.drawable.ic_shuffle_grey600_36dp);
                    setIsShuffle(false);
                } else {
                    btnShuffle.setImageResource(R.drawable.ic_shuffle_black_36dp);
                    setIsShuffle(true);
                    cancionesEscuchadas.add(mediaPlayer.getIndice());
                    Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Reproductor")
                            .setAction("Click")
                            .setLabel("shuffle")
                            .build());
                }
            }
        });

        lsvReproductor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                startServiceFloating();
                setSong(position);
            }
        });

        lsvReproductor.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                positionToRemove = i;

                AlertDialog.Builder alert = new AlertDialog.Builder(
                        getActivity());

                alert.setTitle(mContext.getResources().getString(R.string.aviso));
                alert.setMessage(mContext.getResources().getString(R.string.rp_quitar_cancion_pregunta));

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);

                        if (adapterCanciones.getCount() > positionToRemove && mediaPlayer.getCancionSeleccionada() != null && mediaPlayer.getCancionSeleccionada().getId() != adapterCanciones.getItem(positionToRemove).getId()) {
                            adapterCanciones.remove(adapterCanciones.getItem(positionToRemove));
                            if (mediaPlayer.getIndice() > positionToRemove
                                    ) {
                                int anteriorCancion = mediaPlayer.anteriorCancion();
                                adapterCanciones.clearSelection();
                                adapterCanciones.setNewSelection(anteriorCancion, true);
                            }
                            adapterCanciones.notifyDataSetChanged();

                        } else {
                            if (adapterCanciones.getCount() > positionToRemove) {
                                adapterCanciones.remove(adapterCanciones.getItem(positionToRemove));
                                adapterCanciones.clearSelection();
                                Log.v(CLASSNAME, "Quitar cancion, siguienteCancion: " + String.valueOf(positionToRemove));
                                adapterCanciones.setNewSelection(positionToRemove, true);
                                adapterCanciones.notifyDataSetChanged();

                                if (adapterCanciones.getCount() == 0)
                                    prepararCancion(null);
                                else if (positionToRemove < adapterCanciones.getCount())
                                    prepararCancion(adapterCanciones.getItem(positionToRemove));
                                else if (positionToRemove == adapterCanciones.getCount()) {
                                    int siguienteCancion = siguienteCancion();
                                    adapterCanciones.setNewSelection(siguienteCancion, true);
                                    adapterCanciones.notifyDataSetChanged();

                                    prepararCancion(adapterCanciones.getItem(siguienteCancion));
                                }
                            }
                        }
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Reproductor")
                                .setAction("LongClick")
                                .setLabel("Quita cancion reproductor")
                                .build());
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.

                    }
                });

                alert.show();

                return true;

            }
        });

        imgCancion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean algunaCancion = false;
                for (int i = 0; i < adapterCanciones.getCount(); i++) {
                    Cancion f = FBD.recuperarCANCION(adapterCanciones.getItem(i).getId());
                    if (f == null) {
                        FBD.insertarCANCIONOBJ(adapterCanciones.getItem(i));
                        algunaCancion = true;
                    }
                }

                if (algunaCancion)
                    Toast.makeText(mContext, "Se ha añadido toda la lista de reproducción a favoritos", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        mediaRew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No list yet, or an empty one: there is no song to step to.
                if (adapterCanciones == null || adapterCanciones.getCount() == 0) return;
                int positionSongRepr = anteriorCancion();
                setSong(positionSongRepr);
            }
        });

        mediaFF.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        mediaFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapterCanciones == null || adapterCanciones.getCount() == 0) return;
                int positionSongRepr = siguienteCancion();
                setSong(positionSongRepr);
            }
        });

        mediaPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startServiceFloating();
                if (ScreenSlidePagerActivity.mService != null && ScreenSlidePagerActivity.mService.isPreparada()) {
                    if (!getMediaPlayerForService().isPlaying()) {
                        lsvReproductor.smoothScrollToPosition(mediaPlayer.getIndice());
                        ScreenSlidePagerActivity.mService.Start();
                        seekbar.setProgress((int) mediaPlayer.getTimeElapsed());
                        seekbar.setMax((int) mediaPlayer.getFinalTime());
                        // Updating progress bar
                        durationHandler.postDelayed(updateSeekBarTime, 100);
                        mediaPlay.setImageResource(R.drawable.ic_media_pause_cercle_big);

                        Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Reproductor")
                                .setAction("Click")
                                .setLabel("Play")
                                .build());

                        String s = mediaPlayer.getCancionSeleccionada() != null ? mediaPlayer.getCancionSeleccionada().getTitulo() : "";
                        String textNotif = getResources().getString(R.string.sonando) + " " + s;
                        ScreenSlidePagerActivity.CreateNotification(mContext, getResources().getString(R.string.app_name), textNotif);

                    } else {
                        mediaPlay.setImageResource(R.drawable.ic_media_play_cercle_big);
                        Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Reproductor")
                                .setAction("Click")
                                .setLabel("Pause")
                                .build());
                        ScreenSlidePagerActivity.mService.Pause();
                        mediaPlayer.pause();
                        ScreenSlidePagerActivity.CreateNotification(mContext, getResources().getString(R.string.app_name), getResources().getString(R.string.pausa));
                    }
                } else {
                    if (mediaPlayer.getCancionSeleccionada() != null && !firstSong) {
                        Random r = new Random();

                        if (r.nextBoolean())
                            Toast.makeText(getActivity(), "Esperaaa que la canción no esta preparada!", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), "Esperaaa ansias!! que eres un ansias!!", Toast.LENGTH_SHORT).show();
                        mediaPlay.setImageResource(R.drawable.ic_media_play_cercle_big);
                    } else {
                        if (adapterCanciones.getCount() > 0) {
                            adapterCanciones.clearSelection();
                            int position = 0;
                            adapterCanciones.setNewSelection(position, true);
                            mediaPlayer.setIndice(position);

                            prepararCancion(adapterCanciones.getItem(position));
                            firstSong = false;
                        }
                    }
                }
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.v(CLASSNAME, "mp.setOnPreparedListener");
                mediaPlayer.setPreparada(true);
                mediaPlayer.setFinalTime(mediaPlayer.getDuration());

                seekbar.setIndeterminate(false);
                errorMediaPlayer = false;
                isBuffering = false;
                String s = mediaPlayer.getCancionSeleccionada() != null ? mediaPlayer.getCancionSeleccionada().getTitulo() : "";
                String textNotif = getResources().getString(R.string.sonando) + " " + s;
                ScreenSlidePagerActivity.CreateNotification(mContext, getResources().getString(R.string.app_name), textNotif);
                PressButtonStartPauseSong();

            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mediaPlayer.setPercentBuffer(percent);
                if (adapterCanciones.getCount() != 0) {
                    tvBuffering.setVisibility(View.VISIBLE);

                    if(percent < 100)
                        setTvBuffering("Buffering " + String.valueOf(percent) + "%");
                    else if (mediaPlayer.isPreparada())
                        setTvBuffering("Buffer " + String.valueOf(percent) + "%");

                    if (percent == 100) {
                        tvBuffering.setVisibility(View.GONE);
                    }
                    isBuffering = true;
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.v(CLASSNAME, "mp.onError what: " + String.valueOf(what) + " extra: " + String.valueOf(extra));
                Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Reproductor")
                        .setAction("setOnErrorListener")
                        .setLabel(String.valueOf(what) + "-" + String.valueOf(extra) + "- API:" + String.valueOf(CONSTANTES.SDK_VERSION))
                        .build());

                seekbar.setIndeterminate(false);
                errorMediaPlayer = true;
                return false;
            }
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && getMediaPlayerForService() != null)
                    getMediaPlayerForService().seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        btnDown.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (Preferencias.getLongpressdownavailable(mContext))
                {
                    if (Connectivity.isConnected(getContext())) {
                        if (mediaPlayer != null && mediaPlayer.getCancionSeleccionada() != null) {
                            if (mediaPlayer.getCancionSeleccionada().getFile() != null && mediaPlayer.getCancionSeleccionada().getFile() != "")
                                Toast.makeText(mContext, mediaPlayer.getCancionSeleccionada().getTitulo() + " " + mContext.getResources().getText(R.string.descargas_ya_descargada), Toast.LENGTH_SHORT).show();
                            else {
                                Intent i = new Intent(v.getContext(), pedirTituloCancionDescargas.class);

                                // Inicializando un paquete extra para empaquetar el valor String
                                Bundle bCancion = new Bundle();
                                bCancion.putParcelable("cancion", mediaPlayer.getCancionSeleccionada());

                                i.putExtras(bCancion);
                                v.getContext().startActivity(i);

                                Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                                t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Reproductor")
                                        .setAction("LongClick")
                                        .setLabel("Descarga")
                                        .build());
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), getContext().getResources().getText(R.string.noConnection), Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            }
        });

        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mediaPlayer.getCancionSeleccionada() != null) {
                    String titulo = mediaPlayer.getCancionSeleccionada().getTitulo();

                    if (titulo.length() >= 7 && mediaPlayer.getCancionSeleccionada().getTitulo().substring(0, 6).contains("Top"))
                        titulo = mediaPlayer.getCancionSeleccionada().getTitulo().substring(7);

                    String labelAnalitycs = "Busca mp3 google";
                    String url = "https://www.google.es/search?q=" + titulo.replace("&", "y").replace(" ", "+") + " mp3";

                    if (Preferencias.getMostraryouearmusica(mContext))
                    {
                        url = "http://youear.uptodown.com/android";
                        labelAnalitycs = "enlace uptodown";
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(browserIntent);

                    Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Reproductor")
                            .setAction("Descarga")
                            .setLabel(labelAnalitycs)
                            .build());
                }
            }
        });

        btnFav.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean algunaCancion = false;
                for (int i = 0; i < adapterCanciones.getCount(); i++) {
                    Cancion f = FBD.recuperarCANCION(adapterCanciones.getItem(i).getId());
                    if (f == null) {
                        FBD.insertarCANCIONOBJ(adapterCanciones.getItem(i));
                        algunaCancion = true;
                    }
                }

                if (algunaCancion) {
                    Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Reproductor")
                            .setAction("LongClick")
                            .setLabel("lista canciones a favoritos")
                            .build());
                    Toast.makeText(mContext, mContext.getResources().getText(R.string.rp_added_favorites), Toast.LENGTH_SHORT).show();

                    if (DBD == null) DBD = new DescargasBD(getActivity().getApplicationContext());
                    if (FBD == null) FBD = new FavoritosBD(getActivity().getApplicationContext());
                    if (mediaPlayer != null && mediaPlayer.getCancionSeleccionada() != null) {
                        try {
                            establecerIconoDown(mediaPlayer.getCancionSeleccionada());
                            establecerIconoFav(mediaPlayer.getCancionSeleccionada());
                        } catch (Exception ex) {
                            Log.v(CLASSNAME, "mp.setOnLongClickListener " + ex.getMessage());
                        }
                    }
                }
                return true;
            }
        });

        btnFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null && mediaPlayer.getCancionSeleccionada() != null) {
                    Log.v(CLASSNAME, "btnFav " + mediaPlayer.getCancionSeleccionada().getId());
                    Cancion f = FBD.recuperarCANCION(mediaPlayer.getCancionSeleccionada().getId());

                    if (f == null) {
                        mediaPlayer.getCancionSeleccionada().setFavorito(true);
                        FBD.insertarCANCIONOBJ(mediaPlayer.getCancionSeleccionada());
                        Toast.makeText(v.getContext(), getResources().getString(R.string.add_favorito), Toast.LENGTH_SHORT).show();

                        establecerIconoFav(mediaPlayer.getCancionSeleccionada());
                        Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Reproductor")
                                .setAction("Click")
                                .setLabel("Añade Favorito")
                                .build());
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                getActivity());
                        alert.setTitle("Aviso");
                        alert.setMessage("¿Quitar canción de favoritos?");

                        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mediaPlayer.getCancionSeleccionada().setFavorito(false);
                                FBD.borrarCANCION(mediaPlayer.getCancionSeleccionada().getId());

                                establecerIconoFav(mediaPlayer.getCancionSeleccionada());

                                Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                                t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Reproductor")
                                        .setAction("Click")
                                        .setLabel("Quita favorito")
                                        .build());
                            }
                        });

                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                            }
                        });

                        alert.show();
                    }
                }
            }
        });

        btnShare.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Compartir todas las canciones del listview
                SocialShare SS = new SocialShare(getActivity());
                SS.LanzarActionSend(adapterCanciones.getAllValues());

                Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Compartir")
                        .setAction("LongClickRepro")
                        .setLabel("compartir lista canciones")
                        .build());

                return true;
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mediaPlayer.getCancionSeleccionada() != null) {
                    Cancion c = mediaPlayer.getCancionSeleccionada();

                    if (c != null) {
                        SocialShare SS = new SocialShare(getActivity());
                        ArrayList<Cancion> cancionesAux = new ArrayList<Cancion>();
                        cancionesAux.add(c);
                        SS.LanzarActionSend(cancionesAux);

                        Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Compartir")
                                .setAction("Reproductor_click")
                                .setLabel(c.getTitulo())
                                .build());

                        Toast.makeText(getActivity(), getResources().getText(R.string.rp_si_mantienes), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

    } //end InitializeComponent

    /**
     * Indexes already played in shuffle mode. getCancionRandom avoids them until every index has
     * been used, and switching shuffle on adds the current index so it is not drawn first.
     */
    Set<Integer> cancionesEscuchadas = new HashSet<>();

    /**
     * The index is stored on the shared player before prepararCancion so that siguienteCancion and
     * anteriorCancion step from the row now selected.
     */
    private void setSong(int i )
    {
        lastPosition = i;
        adapterCanciones.clearSelection();
        adapterCanciones.setNewSelection(i, true);
        mediaPlayer.setIndice(i);
        prepararCancion(adapterCanciones.getItem(i));
    }

    /**
     * commit writes synchronously, so getIsRepeat sees the new value right away.
     */
    private void setIsRepeat(boolean valueRepeat) {
        // Save status for Repeat
        SharedPreferences sp = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ISREPEAT, valueRepeat);
        editor.commit();
    }

    private void setIsShuffle(boolean value) {
        // Save status for Shuffle
        SharedPreferences sp = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ISSHUFFLE, value);
        editor.commit();
    }

    /**
     * Returns false when the key has never been written.
     */
    private boolean getIsRepeat() {
        // Load saved status for Repeat
        SharedPreferences sp = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean backupRepeat = false;
        if (sp.contains(ISREPEAT))
            backupRepeat = sp.getBoolean(ISREPEAT, false);

        return backupRepeat;
    }

    private boolean getIsShuffle() {
        // Load saved status for Shuffle
        SharedPreferences sp = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean backupShuffle = false;
        if (sp.contains(ISSHUFFLE))
            backupShuffle = sp.getBoolean(ISSHUFFLE, false);

        return backupShuffle;
    }

    /**
     * Returns null, not an empty list, when no playlist was ever saved. Arrays.asList returns a
     * fixed-size view, so it is copied into an ArrayList the adapter can add to and remove from.
     */
    public ArrayList<Cancion> getCancionesPreferences() {
        ArrayList<Cancion> list = null;
        ArrayList<Cancion> canciones = new ArrayList<Cancion>();

        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings.contains(CANCIONESREPSAVE)) {
            String jsonCanciones = settings.getString(CANCIONESREPSAVE, null);
            Gson gson = new Gson();
            Cancion[] cancionesArray = gson.fromJson(jsonCanciones, Cancion[].class);
            List<Cancion> cancionesList = Arrays.asList(cancionesArray);
            canciones = new ArrayList<Cancion>(cancionesList);
            list = canciones;

            Log.v(CLASSNAME, "Se va a intentar obtener las canciones de un fichero");
        }

        return list;
    }

    /**
     * The whole list is stored as one JSON string under CANCIONESREPSAVE, replacing the earlier
     * one; a serialisation error is only logged.
     */
    public void saveCancionesReproductorPreferences(ArrayList<Cancion> canciones) {

        Log.v(CLASSNAME, "Se va a intentar guardar las canciones del reproductor en un fichero");
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        try {
            Gson gson = new Gson();
            String jsonCanciones = gson.toJson(canciones);
            editor.putString(CANCIONESREPSAVE, jsonCanciones);

            editor.commit();
        } catch (Exception e) {
            Log.v(CLASSNAME, "Error: " + e.getMessage());
        }

        Log.v(CLASSNAME, "Se han guardado las canciones en un fichero");
    }

    /**
     * Called from onPrepared. If the service reports prepared it flips the service player between
     * playing and paused, updates the button and notification, then syncs the seekbar and
     * schedules the ticker.
     */
    private void PressButtonStartPauseSong() {
        if (ScreenSlidePagerActivity.mService.isPreparada ()) {
            if (getMediaPlayerForService().isPlaying()) {
                getMediaPlayerForService().pause();

                mediaPlay.setImageResource(R.drawable.ic_media_play_cercle_big);
                ScreenSlidePagerActivity.CreateNotification(mContext, getResources().getString(R.string.app_name), getResources().getString(R.string.pausa));
            } else {
                getMediaPlayerForService().start();
                mediaPlay.setImageResource(R.drawable.ic_media_pause_cercle_big);
            }

            mediaPlayer.setTimeElapsed(getMediaPlayerForService().getCurrentPosition());
            seekbar.setProgress((int) mediaPlayer.getTimeElapsed());

            seekbar.setMax((int) mediaPlayer.getFinalTime());
            durationHandler.postDelayed(updateSeekBarTime, 100);
        }
    }

    /**
     * Used when no song is selected: stops the ticker, shows the empty artwork and texts, resets
     * the icons through their null branches, and marks the shared player unprepared with a buffer
     * of 0.
     */
    private void resetUIReproductor(Cancion c) {
        imgCancion.setImageResource(R.drawable.nodata);
        songName.setText(getResources().getText(R.string.rp_no_hay_cancion));
        durationHandler.removeCallbacks(updateSeekBarTime);
        duration.setText("00:00 / 00:00");
        tvBuffering.setText("");

        establecerIconoDown(c);
        establecerIconoFav(c);
        seekbar.setProgress(0);
        seekbar.setIndeterminate(false);
        mediaPlay.setImageResource(R.drawable.ic_media_play_cercle_big);
        mediaPlayer.setPreparada(false);
        mediaPlayer.setPercentBuffer(0);
    }

    /**
     * Looks up the song's id in the favourites database: no row or a row not marked favourite
     * shows the enable image, otherwise the disabled image. Returns the stored row, or null when c
     * is null or the shared player has no selected song, and in the latter case the icon is left
     * as it was.
     */
    private Cancion establecerIconoFav(Cancion c) {
        if (c != null) {
            if (FBD == null) {
                Log.v(CLASSNAME, "establecerIconoDown FBD == null");
                FBD = new FavoritosBD(getActivity().getApplicationContext());
            }

            if (FBD != null && mediaPlayer.getCancionSeleccionada() != null) {
                Cancion cancion = FBD.recuperarCANCION(c.getId());

                if (cancion == null || !cancion.getFavorito()) {
                    btnFav.setImageResource(Cancion.getFavoriteImageEnable());
                } else {
                    btnFav.setImageResource(Cancion.getFavoriteImageDisabled());
                }
                return cancion;
            }
        }
        else {
            btnFav.setImageResource(Cancion.getFavoriteImageEnable());
        }
        return null;
    }

    /**
     * A downloads row with a non-empty file path shows the disabled download image and copies the
     * path onto the shared player's selected song; otherwise that song's file is set to empty. The
     * path goes onto the selected song rather than onto c, which is the song the shown callers
     * pass.
     */
    private void establecerIconoDown(Cancion c) {
        if (c != null) {
            if (DBD == null) {
                Log.v(CLASSNAME, "establecerIconoDown DBD == null");
                DBD = new DescargasBD(getActivity().getApplicationContext());
            }

            if (DBD != null && mediaPlayer.getCancionSeleccionada() != null) {

                Cancion cBD = DBD.recuperarCANCION(c.getId());
                if (cBD != null && cBD.getFile() != null && cBD.getFile() != "")
                {
                    btnDown.setImageResource(Cancion.getDownImageDisable());
                    // The download long-press reads this file value to decide whether the song
                    // counts as already downloaded.
                    mediaPlayer.getCancionSeleccionada().setFile(cBD.getFile());
                }
                else {
                    btnDown.setImageResource(Cancion.getDownImageEnable());
                    mediaPlayer.getCancionSeleccionada().setFile("");
                }
            }
        }
        else {
            btnDown.setImageResource(Cancion.getDownImageEnable());
        }
    }

    /**
     * Brings the repeat icon in line with the saved preference; onResume calls it because the view
     * may be newer than the stored value.
     */
    public void establecerIconoRepeat() {
        if (!getIsRepeat())
            btnRepeat.setImageResource(R.drawable.ic_repeat_grey600_36dp);
        else
            btnRepeat.setImageResource(R.drawable.ic_repeat_black_36dp);
    }

    public void establecerIconoShuffle() {
        if (!getIsShuffle())
            btnShuffle.setImageResource(R.drawable.ic_shuffle_grey600_36dp);
        else
            btnShuffle.setImageResource(R.drawable.ic_shuffle_black_36dp);

    }

    private void setTvBuffering(String info) {
        tvBuffering.setText(info);
    }

    // PreparaCancion AUXCANCIONES PROXY YOUTUBE
    @Override
    public void mp3EncontradoYoutube(String mp3Ok) {
        fallaOffline = false;
        if (!mp3Ok.equals("")) {
            Log.v(CLASSNAME, "mp3Encontrado: " + mp3Ok);
            Uri url = Uri.parse(mp3Ok);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(getActivity(), url);
                Log.v(CLASSNAME, "setDataSource");
            } catch (IllegalArgumentException e) {
                Log.v(CLASSNAME, "mp3Encontrado (setDataSource)(IllegalArgumentException): " + e.getMessage());
                errorMp3Goear = true;
            } catch (SecurityException e) {
                Log.v(TRAZAGOEAR, "mp3Encontrado (setDataSource)(SecurityException): " + e.getMessage());
                errorMp3Goear = true;
            } catch (IllegalStateException e) {
                Log.v(TRAZAGOEAR, "mp3Encontrado (setDataSource)(IllegalStateException): " + e.getMessage());
                errorMp3Goear = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // PrepareAsync lanza el onPrepared
            try {
                // Runs even when setDataSource threw, and an IllegalStateException from it is
                // caught and flagged the same way.
                mediaPlayer.prepareAsync();
                Log.v(TRAZAGOEAR, "prepareAsync ");
            } catch (IllegalStateException e) {
                Log.v(TRAZAGOEAR, "mp3Encontrado (PrepareAsync) (IllegalStateException): " + e.getMessage());
                errorMp3Goear = true;
            }
        } else {
            Toast.makeText(getActivity(), getResources().getText(R.string.rp_error_mp3), Toast.LENGTH_LONG).show();
            Log.v(TRAZAGOEAR, "mp3Encontrado es vacío ");

            Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Reproductor")
                    .setAction("Error")
                    .setLabel("mp3 vacío: Youtube")
                    .build());
        }
    }

    @Override
    public void descargaCanceladaYouyube() {

    }

    // PreparaCancion AUXCANCIONES OFFLINE
    @Override
    public void GetMp3FromLocationResult(String mp3Ok) {
        fallaOffline = false;
        if (!mp3Ok.equals("")) {
            Log.v(TRAZAGOEAR, "mp3Encontrado: " + mp3Ok);
            Uri url = Uri.parse(mp3Ok);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(getActivity(), url);
                Log.v(TRAZAGOEAR, "setDataSource");
            } catch (IllegalArgumentException e) {
                Log.v(TRAZAGOEAR, "mp3Encontrado (setDataSource)(IllegalArgumentException): " + e.getMessage());
                errorMp3Goear = true;
            } catch (SecurityException e) {
                Log.v(TRAZAGOEAR, "mp3Encontrado (setDataSource)(SecurityException): " + e.getMessage());
                errorMp3Goear = true;
            } catch (IllegalStateException e) {
                Log.v(TRAZAGOEAR, "mp3Encontrado (setDataSource)(IllegalStateException): " + e.getMessage());
                errorMp3Goear = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // PrepareAsync lanza el onPrepared
            try {
                mediaPlayer.prepareAsync();
                Log.v(TRAZAGOEAR, "prepareAsync ");
            } catch (IllegalStateException e) {
                Log.v(TRAZAGOEAR, "mp3Encontrado (PrepareAsync) (IllegalStateException): " + e.getMessage());
                errorMp3Goear = true;
            }
        } else {
            Toast.makeText(getActivity(), getResources().getText(R.string.rp_error_mp3), Toast.LENGTH_LONG).show();
            Log.v(TRAZAGOEAR, "mp3Encontrado es vacío ");

            Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Reproductor")
                    .setAction("Error")
                    .setLabel("mp3 vacío: Youtube")
                    .build());
        }
    }

    @Override
    public void GetMp3FromLocationCanceled() {

    }


    /**
     * A null song stops the service player, when it is connected.
     */
    public void prepararCancion(final Cancion auxCancion) {
        lastTryPosition = -1;
        if (auxCancion != null) {

            // The seekbar stays indeterminate until onPrepared or a broadcast clears it.
            seekbar.setProgress(0);
            seekbar.setIndeterminate(true);
            // The song is stored on the shared player before setCancionReproductor because
            // establecerIconoDown and establecerIconoFav act on the selected song.
            mediaPlayer.setCancionSeleccionada(auxCancion);
            setCancionReproductor(auxCancion);
            PrepararCancionOnline(auxCancion);
        } else {
            if (mediaPlayer != null) {
                if (getMediaPlayerForService() != null) getMediaPlayerForService().stop();
                setCancionReproductor(null);
                mediaPlayer.setCancionSeleccionada(null);
            }
        }
    }

    /**
     * When the caller asks to wait for the view and the songs come from downloads, the list and
     * queue flag are only stashed for onCreateView. Otherwise an empty list is ignored. When
     * queuing with a song already selected, the songs are appended; in every other case the first
     * song is played through the service and the list is replaced.
     */
    public void prepararCanciones(final ArrayList<Cancion> canciones, final boolean encolar, boolean esperarRootView, boolean fromDescargas) {
        if (esperarRootView && fromDescargas)
        {
            viewNull = true;
            cancionesDescargas = canciones;
            encolarDescargas = encolar;
        }
        else {
            if (canciones.size() > 0) {
                Cancion caux = canciones.get(0);

                if (encolar && mediaPlayer.getCancionSeleccionada() != null) {
                    MostrarCancionesListView(canciones, false);
                } else {
                    if (seekbar == null)
                        Log.v(CLASSNAME, "Prepararcanciones: seekbar==null");
                    else
                        Log.v(CLASSNAME, "Prepararcanciones: seekbar!=null");

                    ReproducirCancionService(caux,canciones);
                }
            }
        }
    }

    /**
     * The pager calls this as pages change; isVisible also requires the fragment to be added with
     * its view shown, so the current song is redrawn only for the page actually on screen.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible() && isVisibleToUser) {
            setFirstSongPlayer();

            Tracker mTracker = ((AnalyticsApp) getActivity().getApplication()).getTracker(
                    AnalyticsApp.TrackerName.APP_TRACKER);
            mTracker.setScreenName("ReproductorFragment");
        }
    }

    /**
     * Redraws the song at the shared player's index without preparing it. Setting firstSong makes
     * the next Play press, while the service is not ready, prepare row 0 instead of showing the
     * wait toast: with index 3 restored, that press plays row 0.
     */
    private void setFirstSongPlayer() {
        if (mediaPlayer != null && adapterCanciones != null && adapterCanciones.getCount() > 0) {
            firstSong = true;
            int position = mediaPlayer.getIndice();
            adapterCanciones.setNewSelection(position, true);

            Cancion c = adapterCanciones.getItem(position);
            mediaPlayer.setCancionSeleccionada(adapterCanciones.getItem(position));

            setCancionReproductor(c);

            DownloadImageAsyncTask downImgAsync = new DownloadImageAsyncTask();
            String imgOk = "";
            // The larger image link is preferred. A cached bitmap is shown at once, otherwise the
            // image is downloaded in the background, and with no link a placeholder is chosen by
            // view height; if getView is null the exception is swallowed and the image stays
            // unchanged.
            if (c.getImg500() != null) imgOk = c.getImg500();
            else imgOk = c.getImg();

            if (imgOk != null) {
                Bitmap bitmapImage = SaveImg.getImgCache(c);
                if (bitmapImage != null)
                    imgCancion.setImageBitmap(bitmapImage);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    downImgAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            imgOk, c);
                } else {
                    downImgAsync.execute(imgOk, c);
                }
            }
            else {
                try {
                    if (getView().getHeight() < CONSTANTES.HEIGHT_SMALL_SCREEN)
                        imgCancion.setImageResource(R.drawable.nodata_small);
                    else
                        imgCancion.setImageResource(R.drawable.nodata);
                }
                catch (Exception ex){}
            }

            String grupo = c.getGrupo();

            if (grupo == null) grupo = "";
            songName.setText(c.getTitulo() + " - " + grupo);
            duration.setText("00:00 / " + c.getDuracion());
            establecerIconoDown(c);
            establecerIconoFav(c);
        }
    }


    /**
     * Does nothing for a null list or before a view exists. The first call builds the adapter and
     * shows the current song; later calls either replace the contents or append them and highlight
     * the shared index again.
     */
    private void MostrarCancionesListView(ArrayList<Cancion> canciones, boolean clear)
    {
        if (canciones != null && rootView != null) {
            if (adapterCanciones == null) {
                adapterCanciones = new CancionesReproductorAdapter(getActivity(), canciones);

                // Before KitKat, ListView accepts footers only before setAdapter, so the footer is
                // added first and then removed again.
                lsvReproductor.addFooterView(footerView, null, false);
                lsvReproductor.setFooterDividersEnabled(false);

                lsvReproductor.setAdapter(adapterCanciones);

                lsvReproductor.removeFooterView(footerView);

                setFirstSongPlayer();
            } else {
                if (clear) {
                    adapterCanciones.clear();
                    adapterCanciones.addAll(canciones);

                    lsvReproductor.addFooterView(footerView, null, false);
                    lsvReproductor.setAdapter(adapterCanciones);
                    lsvReproductor.removeFooterView(footerView);
                } else {
                    adapterCanciones.addAll(canciones);

                    lsvReproductor.addFooterView(footerView, null, false);
                    lsvReproductor.setAdapter(adapterCanciones);
                    lsvReproductor.removeFooterView(footerView);
                    adapterCanciones.clearSelection();

                    int position = mediaPlayer.getIndice();
                    adapterCanciones.setNewSelection(position, true);
                }
            }


            // Removing any attached copy before adding keeps footerView attached once at the
            // bottom of the list.
            if (lsvReproductor.getFooterViewsCount() > 0)
                lsvReproductor.removeFooterView(footerView);

            lsvReproductor.addFooterView(footerView, null, false);
        }
    }

    /**
     * Logs a Firebase event with the title, then draws the artwork, title with group, and duration
     * the same way setFirstSongPlayer does. A null song resets the player UI.
     */
    private void setCancionReproductor(Cancion c) {
        if (c != null) {
            Bundle params = new Bundle();
            params.putString("SetCancion", c.getTitulo());
            mFirebaseAnalytics.logEvent("Reproductor", params);

            DownloadImageAsyncTask downImgAsync = new DownloadImageAsyncTask();
            String imgOk = "";
            if (c.getImg500() != null) imgOk = c.getImg500();
            else imgOk = c.getImg();

            if (imgOk != null) Log.v(CLASSNAME, "imgCancion: " + imgOk);
            if (imgOk != null) {
                Bitmap bitmapImage = SaveImg.getImgCache(c);
                if (bitmapImage != null)
                    imgCancion.setImageBitmap(bitmapImage);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    downImgAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            imgOk, c);
                } else {
                    downImgAsync.execute(imgOk, c);
                }
            } else {
                try {
                    if (getView().getHeight() < CONSTANTES.HEIGHT_SMALL_SCREEN)
                        imgCancion.setImageResource(R.drawable.nodata_small);
                    else
                        imgCancion.setImageResource(R.drawable.nodata);
                }
                catch (Exception ex){}
            }

            String grupo = c.getGrupo();

            if (grupo == null) grupo = "";
            songName.setText(c.getTitulo() + " - " + grupo);
            duration.setText("00:00 / " + c.getDuracion());
            establecerIconoDown(c);
            establecerIconoFav(c);
        }
        else
            resetUIReproductor(c);
    }

    /**
     * Clears the shared player's state and UI, resets the player, copies the downloaded file path
     * from the database onto the song, and when connected starts GetMp4Yt with the song id,
     * provided settings.canPlayOrDown allows it. The URL then arrives in GetMp4YtnResult and goes
     * to the service.
     */
    private void PrepararCancionOnline(Cancion c) {
        Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);

        getMp4Yt = new GetMp4Yt(getActivity());
        getMp4Yt.delegate = this;

        mediaPlayer.setPreparada(false);
        mediaPlayer.setPercentBuffer(0);
        mediaPlay.setImageResource(R.drawable.ic_media_play_cercle_big);
        tvBuffering.setVisibility(View.GONE);

        if (mediaPlayer != null) mediaPlayer.reset();

        // Needs DBD, which onStart and onResume create before any song can be chosen.
        Cancion cBD = DBD.recuperarCANCION(c.getId());
        if (cBD != null) c.setFile(cBD.getFile());

        if (Connectivity.isConnected(getContext())) {
            if (settings.canPlayOrDown(getActivity())) {
                reproduciendoOnline = true;

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Reproductor")
                        .setAction("Online")
                        .setLabel("Youtube_ServerMp4_" + Preferencias.getServerMp4(getContext()).toString())
                        .build());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getMp4Yt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c.getId());
                } else {
                    getMp4Yt.execute(c.getId());
                }
            }
        } else {
            Toast.makeText(getContext(), getContext().getResources().getText(R.string.noConnection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same load-and-prepare flow as the other result callbacks, and it also sets goEarOnline.
     */
    @Override
    public void mp3Encontrado(String mp3Ok) {
        fallaOffline = false;
        goEarOnline = true;
        if (!mp3Ok.equals("")) {
            Log.v(CLASSNAME, "mp3Encontrado: " + mp3Ok);
            Uri url = Uri.parse(mp3Ok);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(getActivity(), url);
                Log.v(CLASSNAME, "setDataSource");
            } catch (IllegalArgumentException e) {
                Log.v(CLASSNAME, "mp3Encontrado (setDataSource)(IllegalArgumentException): " + e.getMessage());
                errorMp3Goear = true;
            } catch (SecurityException e) {
                Log.v(CLASSNAME, "mp3Encontrado (setDataSource)(SecurityException): " + e.getMessage());
                errorMp3Goear = true;
            } catch (IllegalStateException e) {
                Log.v(CLASSNAME, "mp3Encontrado (setDataSource)(IllegalStateException): " + e.getMessage());
                errorMp3Goear = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // PrepareAsync lanza el onPrepared
            try {
                mediaPlayer.prepareAsync();
                Log.v(CLASSNAME, "prepareAsync ");
            } catch (IllegalStateException e) {
                Log.v(CLASSNAME, "mp3Encontrado (PrepareAsync) (IllegalStateException): " + e.getMessage());
                errorMp3Goear = true;
            }
        } else {
            Toast.makeText(getActivity(), getResources().getText(R.string.rp_error_mp3), Toast.LENGTH_LONG).show();
            Log.v(CLASSNAME, "mp3Encontrado es vacío ");

            Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Reproductor")
                    .setAction("Error")
                    .setLabel("mp3 vacío: Goear")
                    .build());
        }
    }

    /**
     * Reports false when no service is bound.
     */
    public boolean isPlayingMediplayer() {
        return getMediaPlayerForService() != null ? getMediaPlayerForService().isPlaying() : false;
    }

    @Override
    public void descargaCancelada() {

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener, otherwise attaching throws
     * with the activity's name in the message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        Log.v(CLASSNAME, "onDetach");
    }

    /**
     * params[0] must be the image URL as a String and params[1] the Cancion. The bitmap is
     * downloaded and cached through SaveImg in the background, and onPostExecute shows it on the
     * main thread; a failed download or an undecodable stream yields null and a placeholder sized
     * by view height.
     */
    private class DownloadImageAsyncTask extends AsyncTask<Object, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bmpAux;
            try {
                //params comes from the execute() call: params[0] is the url.
                URL imageURL = new URL((String) params[0]);
                Cancion cancion = (Cancion) params[1];


                InputStream in = imageURL.openStream();
                bmpAux = BitmapFactory.decodeStream(in);
                in.close();

                if (cancion != null && bmpAux != null) {
                    if (SaveImg.SaveImgCache(cancion,bmpAux))
                        Log.v("GuardaImages", "OK");
                    else
                        Log.v("GuardaImages", "KO");
                }

            } catch (IOException e) {
                Log.e("error", "Downloading Image Failed");
                bmpAux = null;
            }
            return bmpAux;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                try {
                    if (getView() != null) {
                        if (getView().getHeight() < CONSTANTES.HEIGHT_SMALL_SCREEN)
                            imgCancion.setImageResource(R.drawable.nodata_small);
                        else
                            imgCancion.setImageResource(R.drawable.nodata);
                    }
                }
                catch (Exception ex){}
            }
            else
                imgCancion.setImageBitmap(result);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Draws random rows until one is unplayed or every row has been played. With 3 rows and {0,2}
     * played, it draws until 1 comes up and the set becomes {0,1,2}. On the next call the full set
     * ends the loop after one draw, say 2, then the set is cleared and restarted as {2}. nextInt
     * needs a count above zero.
     */
    private int getCancionRandom()
    {
        Random r = new Random();
        int result;
        do {
            result = r.nextInt(adapterCanciones.getCount());
        } while (cancionesEscuchadas.contains(result) && cancionesEscuchadas.size() < adapterCanciones.getCount());

        if (cancionesEscuchadas.size() >= adapterCanciones.getCount())
            cancionesEscuchadas.clear();

        cancionesEscuchadas.add(result);
        return result;
    }

    /**
     * Without shuffle, returns the next row and wraps past the end: with 5 rows, index 4 becomes 5
     * and then 0. With shuffle, the random row is used as it is. The list scrolls to the result.
     */
    public int siguienteCancion() {
        int index;
        //Gen random
        if (!getIsShuffle())
            index = mediaPlayer.getIndice();
        else
            index = getCancionRandom();


        if (!getIsShuffle() && index < adapterCanciones.getCount())
            index++;
        if (index >= adapterCanciones.getCount())
            index = 0;

        lsvReproductor.smoothScrollToPosition(index);

        return index;
    }

    /**
     * Steps back one row and wraps from the first to the last: with 5 rows, index 0 becomes 5 and
     * then 4. With an empty list it returns 0. Shuffle is ignored.
     */
    public int anteriorCancion() {
        int index = mediaPlayer.getIndice();
        if (index <= 0)
            index = adapterCanciones.getCount();
        if (index > 0)
            index--;

        lsvReproductor.smoothScrollToPosition(index);
        return index;
    }

    public int posicionActualCancion() {
        return mediaPlayer.getIndice();
    }


    /**
     * Non-null exactly while broadcastReceiver is registered.
     */
    private IntentFilter mIntent;
    private BroadcastReceiver statusReceiver;
    /**
     * Receives local broadcasts with action NOW. Each one refreshes the play icon, which also
     * schedules the ticker, copies the service player's duration and clears the indeterminate
     * seekbar. It then checks the state extra: "0" stops the service and "onCompletion" moves on
     * through siguienteCancion.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getMediaPlayerForService() != null) {
                String state = intent.getStringExtra("state");
                EstablecerIconoPlayPauseReproductor();

                mediaPlayer.setFinalTime(getMediaPlayerForService().getDuration());
                seekbar.setIndeterminate(false);

                // Service stopped
                if (state == "0")
                    stopServiceFloating();

                if (state == "onCompletion")
                    setSong(siguienteCancion());

            }
        }
    };

    /**
     * Unbinds only when the activity's flag shows a binding, stops the service, and clears
     * serviceStarted so the next play binds again.
     */
    private void stopServiceFloating() {
        // Unbind from the service
        if (ScreenSlidePagerActivity.mBound) {
            getActivity().unbindService(ScreenSlidePagerActivity.mConnection);
            ScreenSlidePagerActivity.mBound = false;
        }

        ScreenSlidePagerActivity.mService.stopSelf();

        serviceStarted = false;
    }

    /**
     * serviceStarted is set right after the bind thread starts, before the connection exists.
     * Until ScreenSlidePagerActivity.mService is non-null, getMediaPlayerForService returns null,
     * so the ticker, seekbar and receiver skip their work and Play takes its not-ready branch.
     */
    private void startServiceFloating() {
        //Service
        if(!serviceStarted) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    getActivity().bindService(new Intent(mContext, FloatingViewService.class), ScreenSlidePagerActivity.mConnection, Context.BIND_AUTO_CREATE);
                    }
                });
            thread.start();
            serviceStarted = true;
        }
    }

    /**
     * Null when no service is connected; every caller here checks for it before using the player.
     */
    private MediaPlayer getMediaPlayerForService() {
        return (ScreenSlidePagerActivity.mService != null) ? ScreenSlidePagerActivity.mService.getmMediaPlayer() : null;
    }

    /**
     * Binds the service and starts the URL lookup for the first song before the list is replaced,
     * then stores that song at index 0, redraws it, replaces the playlist and highlights row 0.
     */
    private void ReproducirCancionService(Cancion caux, ArrayList<Cancion> canciones) {

        startServiceFloating();
        EstablecerIconoPlayPauseReproductor();

        ObtenerUrlMp4Async(caux);

        mediaPlayer.setCancionSeleccionada(caux);
        mediaPlayer.setIndice(0);

        setCancionReproductor(caux);
        MostrarCancionesListView(canciones, true);
        adapterCanciones.clearSelection();
        adapterCanciones.setNewSelection(0, true );
    }

    private void EstablecerIconoPlayPauseReproductor() {
        if (getMediaPlayerForService() != null) {
            if (getMediaPlayerForService().isPlaying()) {
                mediaPlay.setImageResource(R.drawable.ic_media_pause_cercle_big);
            }
            else {
                mediaPlay.setImageResource(R.drawable.ic_media_play_cercle_big);
            }
        }
        // Posted even with no service, and the ticker then stops after one run because it reposts
        // only while a service player exists.
        durationHandler.postDelayed(updateSeekBarTime, 100);
    }

    /**
     * Starts the same lookup as PrepararCancionOnline, but leaves the shared player's state alone
     * and skips the downloaded-file lookup.
     */
    private void ObtenerUrlMp4Async(Cancion caux) {
        getMp4Yt = new GetMp4Yt(getActivity());
        getMp4Yt.delegate = this;

        Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);

        if (Connectivity.isConnected(getContext())) {
            if (settings.canPlayOrDown(getActivity())) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Reproductor")
                        .setAction("Online")
                        .setLabel("Youtube_ServerMp4_" + Preferencias.getServerMp4(getContext()).toString())
                        .build());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getMp4Yt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, caux.getId());
                } else {
                    getMp4Yt.execute(caux.getId());
                }
            }
        } else {
            Toast.makeText(getContext(), getContext().getResources().getText(R.string.noConnection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A non-empty URL goes to the service's Play and is dropped when no service is bound; an empty
     * one shows an error toast and sends an analytics event.
     */
    @Override
    public void GetMp4YtnResult(String mp3Ok) {
        if (!mp3Ok.equals("")) {
            if (ScreenSlidePagerActivity.mService != null)
                ScreenSlidePagerActivity.mService.Play(mp3Ok);
        } else {
            Toast.makeText(getActivity(), getResources().getText(R.string.rp_error_mp3), Toast.LENGTH_LONG).show();
            Log.v(TRAZAGOEAR, "mp3Encontrado es vacío ");

            Tracker t = ((AnalyticsApp) getActivity().getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Reproductor")
                    .setAction("Error")
                    .setLabel("mp3 vacío: YYoutube")
                    .build());
        }
    }

    @Override
    public void GetMp4YtCanceled() {

    }
}
