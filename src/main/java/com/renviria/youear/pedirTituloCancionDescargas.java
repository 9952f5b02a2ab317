/*
 * Shows a screen where the user checks or edits the title and artist of a song passed in the
 * launching intent, and previews the target file path as they type. Tapping the save action checks
 * connectivity, then the storage permission, then waits one second and starts a background task
 * chosen by the song's server value. Those tasks report back through the callback methods this
 * activity implements. The shared song object is changed along the way (file name, media URL)
 * before it goes to DownloadMusicFromInternet, whose result either closes the screen or shows a
 * failure toast. An AdMob or Tappx interstitial is loaded depending on a stored preference.
 */
package com.renviria.youear;

import Modelo.Cancion;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import asyncTasks.DownloadMusicFromInternet;
import asyncTasks.GetMp3FromLocation;
import asyncTasks.ObtenerMp3GoEar;
import asyncTasks.ObtenerMp3Youtube;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tappx.sdk.android.TappxBanner;
import com.tappx.sdk.android.TappxInterstitial;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import utils.Connectivity;
import utils.Preferencias;
import utils.Utils;

/**
 * Serves as the delegate for four background task types, so every task result lands in one of the
 * callback methods at the end of this class.
 */
public class pedirTituloCancionDescargas extends ActionBarActivity implements DownloadMusicFromInternet.AsyncResponse, ObtenerMp3GoEar.AsyncResponse, ObtenerMp3Youtube.AsyncResponse, GetMp3FromLocation.AsyncResponse {

    private DownloadMusicFromInternet DMFI;
    private ObtenerMp3GoEar obtenerMp3GoEar;
    private ObtenerMp3Youtube obtenerMp3Youtube;
    private GetMp3FromLocation getMp3FromLocation;
    /**
     * Song received as the "cancion" extra; stays null if the extra is missing, and then tryDown
     * starts nothing.
     */
    private Cancion cSelec = null;
    private EditText Titulo, Grupo;
    /**
     * Shows the path the download will be saved under, rebuilt whenever either edit field changes.
     */
    private TextView InfoPath;
    private final String TAPPX_KEY = "YOUR_TAPPX_KEY";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    private InterstitialAd mInterstitialAd;
    TappxBanner banner;
    /**
     * Only used in the success analytics action; while it holds its initial value that action
     * reads "descarga ok intentos: 3".
     */
    private int nIntentos = 3;
    private TappxInterstitial adInterstitial = null;
    private ProgressDialog pd = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedir_titulo_cancion_descargas);
        // Preference value 2 selects Tappx; with auto-show on, the interstitial appears as soon as
        // loading finishes, with no further call.
        if(Preferencias.getServeradv(getApplicationContext()) == 2) {
            adInterstitial = new TappxInterstitial(this, TAPPX_KEY);
            adInterstitial.setAutoShowWhenReady(true);
            adInterstitial.loadAd();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The extra has to be read before rellenarInfoView below, which fills the fields from it.
        if (getIntent() != null)
            cSelec = getIntent().getParcelableExtra("cancion");

        // Binds the views; it must run before rellenarInfoView and the InfoPath text, which would
        // otherwise hit null views.
        InitializeComponent();
        Tracker t = ((AnalyticsApp) getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
        t.setScreenName("PedirTituloCancionActivity");

        if (cSelec != null) {
            rellenarInfoView(cSelec);
        }
        // With title "Song" and group "Band" the preview is the external storage root followed by
        // /DCIM/youear/Song-Band.mp3; the raw field text is used here, without the character
        // cleaning applied in tryDown.
        InfoPath.setText(Environment.getExternalStorageDirectory().getPath() + "/DCIM/youear/" + Titulo.getText() + "-" + Grupo.getText() + ".mp3");

        Titulo.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Each watcher rebuilds the whole path from the edited text plus the other field's
            // current text, so the preview never goes stale.
            public void afterTextChanged(Editable s) {
                InfoPath.setText(Environment.getExternalStorageDirectory().getPath() + "/DCIM/youear/" + s + "-" + Grupo.getText() + ".mp3");
            }

        });
        Grupo.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {


            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                InfoPath.setText(Environment.getExternalStorageDirectory().getPath() + "/DCIM/youear/" + Titulo.getText() + "-" + s + ".mp3");
            }

        });

        // Preference value 1 selects AdMob; the listener shows the ad from onAdLoaded, so it
        // appears once without a user action.
        if (Preferencias.getServeradv(getApplicationContext()) == 1) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(Preferencias.getAdmobinterstitial(this));
            requestNewInterstitial();
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    loadInterstitalAd();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClosed() {

                }
            });
        }
        // Only for server 2: fires a GET at a conversion page built from the song id as soon as
        // the screen opens, before the user presses save, and ignores the outcome.
        if (cSelec != null && cSelec.getServer() == 2) {
            HttpGetVoid HGV = new HttpGetVoid();

            // On Honeycomb and later the thread pool executor lets this request run in parallel
            // with other AsyncTasks instead of queuing behind them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                HGV.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"http://embed.yt-mp3.com/watch?v="+ cSelec.getId()+ "&f=mp3");
            } else {
                HGV.execute("http://embed.yt-mp3.com/watch?v="+ cSelec.getId()+ "&f=mp3");
            }

        }


    }
    /**
     * Builds the AdMob request with a test device registered, then starts loading into
     * mInterstitialAd.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the AdMob interstitial only if it has finished loading; otherwise it just logs.
     */
    private void loadInterstitalAd() {
        if (mInterstitialAd.isLoaded()) {

            mInterstitialAd.show();

        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    // Fires a GET request at the given URL and ignores the response
    public class HttpGetVoid extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... urls) {

            Connection(urls[0]);
            return null;
        }

        /**
         * Opens and connects the connection; any exception is printed and swallowed, and the empty
         * initial string is returned either way, which doInBackground discards.
         */
        private String Connection(final String urlGetCookie) {
            String SetCookie = "";

            BufferedReader reader = null;
            try {
                // Defined URL  where to send data
                URL url = new URL(urlGetCookie);

                // Send GET request

                HttpURLConnection conn1 = (HttpURLConnection) url.openConnection();
                conn1.setRequestMethod("GET");
                conn1.connect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

            }
            return SetCookie;
        }
    }
    @Override
    public void onDestroy() {
        // The Tappx interstitial exists only when preference value 2 was set, hence the null
        // check.
        if (adInterstitial != null)
            adInterstitial.destroy();
        super.onDestroy();
    }

/**
 * Starts a download only once storage permission is held: if it is missing, it logs an analytics
 * event and asks for it, and the answer arrives in onRequestPermissionsResult.
 */
private void permissionCheck() {
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

        Tracker t = ((AnalyticsApp) getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Descargas")
                .setAction("NoTienePermisos")
                .setLabel(Locale.getDefault().getCountry())
                .build());
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }

    } else {
        // Holding the permission already: tryDown runs on the main thread after a 1000 ms delay,
        // the same delay used after a fresh grant.
        final Handler handler0 = new Handler();
        handler0.postDelayed(new Runnable() {
            @Override
            public void run() {
                tryDown();
            }
        }, 1000);
    }
}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {

                // An empty result array, as returned when the request is interrupted, is treated
                // the same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Tracker t = ((AnalyticsApp) getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Descargas")
                            .setAction("HaAceptadoPermisos")
                            .setLabel(Locale.getDefault().getCountry())
                            .build());
                    final Handler handler0 = new Handler();
                    handler0.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tryDown();
                        }
                    }, 1000);
                } else {
                    Tracker t = ((AnalyticsApp) getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Descargas")
                            .setAction("HaRechazadoPermisos")
                            .setLabel(Locale.getDefault().getCountry())
                            .build());
                    // After a denial nothing is started; the toast is shown and the user can press
                    // save again.
                    Toast.makeText(getApplicationContext(),getResources().getText(R.string.rp_error_mp3), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Binds the two edit fields and the path label, and starts loading the banner ad in the
     * layout.
     */
    private void InitializeComponent() {
        Titulo = ((EditText) findViewById(R.id.edtTituloGuardar));
        Grupo = ((EditText) findViewById(R.id.edtGrupoGuardar));
        InfoPath = (TextView) findViewById(R.id.tvInfoPath);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mAdView.loadAd(adRequest);
    }

    /**
     * Cleans title and group with Utils before showing them; the null checks make this do nothing
     * if the views have not been bound yet.
     */
    private void rellenarInfoView(Cancion c) {
        String ctitulo = Utils.QuitarCaracteresEspeciales(c.getTitulo());
        String cgroup = Utils.QuitarCaracteresEspeciales(c.getGrupo());
        if (Titulo != null)
            Titulo.setText(ctitulo);
        if (Grupo != null)
            Grupo.setText(cgroup);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pedir_titulo_cancion_descargas, menu);
        return true;
    }

    /**
     * Chooses the route by server value: 1 runs ObtenerMp3GoEar on the song, 2 runs
     * GetMp3FromLocation on the song id, and 0 downloads directly. Any other value, or a null
     * song, starts nothing.
     */
    private void tryDown() {
        if (cSelec != null)
            if (cSelec.getServer() == 1) {
                obtenerMp3GoEar = new ObtenerMp3GoEar(this);
                obtenerMp3GoEar.delegate = this;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    obtenerMp3GoEar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cSelec);
                } else {
                    obtenerMp3GoEar.execute(cSelec);
                }
            } else if (cSelec.getServer() == 2) {
                getMp3FromLocation = new GetMp3FromLocation(this);
                getMp3FromLocation.delegate = this;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    getMp3FromLocation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cSelec.getId());
                } else {
                    getMp3FromLocation.execute(cSelec.getId());
                }

            } else if (cSelec.getServer() == 0) {
                DMFI = new DownloadMusicFromInternet(this);
                DMFI.delegate = this;
                // Only this direct route cleans the field text before building the file name, so
                // the edited fields "Song" and "Band" give "Song-Band.mp3".
                String ctitulo = Utils.QuitarCaracteresEspeciales(Titulo.getText().toString());
                String cgroup = Utils.QuitarCaracteresEspeciales(Grupo.getText().toString());
                cSelec.setFile(ctitulo + "-" + cgroup + ".mp3");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    DMFI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cSelec);
                } else {
                    DMFI.execute(cSelec);
                }
            }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save action starts the download flow; any other item, including the home-up arrow,
        // closes the screen.
        if (item.getItemId() == R.id.action_guardar) {
            // Without a connection only a toast is shown, and no analytics event or permission
            // request is made.
            if (Connectivity.isConnected(getApplicationContext())) {
                Tracker t = ((AnalyticsApp) getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Descargas")
                        .setAction("BtnDescarga")
                        .setLabel(Locale.getDefault().getCountry())
                        .build());
                permissionCheck();
            } else {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getText(R.string.noConnection), Toast.LENGTH_LONG).show();
            }

        } else {
            this.finish();
        }
        return true;
    }


    @Override
    public void descargaFinalizada(Boolean downOk) {
        // On failure the screen stays open so the user can retry; only a successful download
        // closes it.
        if (!downOk) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getText(R.string.descargas_failed), Toast.LENGTH_LONG).show();
            Tracker t = ((AnalyticsApp) getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Descargas")
                    .setAction("Fallo descarga")
                    .setLabel("")
                    .build());

        } else {
            Tracker t = ((AnalyticsApp) getApplicationContext()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Descargas")
                    .setAction("descarga ok intentos: " + String.valueOf(nIntentos))
                    .setLabel(Locale.getDefault().getCountry())
                    .build());
            this.finish();
        }

    }

    @Override
    public void mp3Encontrado(String mp3Url) {
        // Builds the file name from the raw field text, stores the found URL on the song, and
        // starts the download, which reports back through descargaFinalizada.
        DMFI = new DownloadMusicFromInternet(this);
        DMFI.delegate = this;
        cSelec.setFile(Titulo.getText() + "-" + Grupo.getText() + ".mp3");
        cSelec.setVideoUrl(mp3Url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DMFI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cSelec);
        } else {
            DMFI.execute(cSelec);
        }
    }

    @Override
    public void descargaCancelada() {
        this.finish();
    }

    @Override
    public void mp3EncontradoYoutube(String mp3Url) {
        // Same steps as mp3Encontrado, for the URL delivered through the other lookup callback.
        DMFI = new DownloadMusicFromInternet(this);
        DMFI.delegate = this;
        cSelec.setFile(Titulo.getText() + "-" + Grupo.getText() + ".mp3");
        cSelec.setVideoUrl(mp3Url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DMFI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cSelec);
        } else {
            DMFI.execute(cSelec);
        }
    }

    @Override
    public void descargaCanceladaYouyube() {
        this.finish();
    }
    @Override
    public void GetMp3FromLocationResult(String output) {
        // Opens the returned URL in an external viewer; NEW_TASK is needed because the activity is
        // started from the application context rather than from this activity.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(output));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(browserIntent);
    }

    @Override
    public void GetMp3FromLocationCanceled() {

    }
}
