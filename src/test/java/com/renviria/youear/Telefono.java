/*
 * The stack of ActivityControllers in pila stands for the screens, and its last entry is the one
 * on top. Every user step ends in Procesar, which idles the main looper and keeps launching
 * started screens, answering permission requests and closing finished screens until a round
 * changes nothing; it then draws a frame and logs new toasts. What happens is appended to a text
 * log that Eventos hands out and empties. Views are found by walking the shown view tree of the
 * dialog on top, or else of the top screen. The constructor resets the app's statics, so each new
 * instance starts from the same state.
 */
package com.renviria.youear;

import static org.robolectric.Shadows.shadowOf;

import Modelo.Cancion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import utils.Preferencias;

/**
 * Plays the phone's part for the app under Robolectric: starts it as the launcher would, binds
 * FloatingViewService, lets the MediaPlayer play any URL or file as long as its bytes last,
 * answers permission requests, runs the screens the app starts and delivers their results, and
 * performs the steps a user could make. After each
 * step it can tell what the screen shows and what happened (toasts, dialogs, notifications,
 * started intents). Shared by the tests and the start command (Launcher).
 */
public class Telefono {

    public final Application app = RuntimeEnvironment.getApplication();
    public final FloatingViewService servicio;
    /**
     * Screens from bottom to top; the last one is the one the user sees and the one steps act on.
     */
    private final List<ActivityController<? extends Activity>> pila = new ArrayList<>();
    /**
     * One entry per app screen pushed by LanzarIniciadas: the stack index of the screen that
     * started it, and its request code, or -1 when no result was asked for. CerrarTerminadas pops
     * one entry per closed screen.
     */
    private final List<int[]> peticiones = new ArrayList<>();
    /**
     * Log of toasts, permissions, intents and closed screens, emptied each time Eventos reads it.
     */
    private final StringBuilder eventos = new StringBuilder();
    private final List<Intent> iniciados = new ArrayList<>();
    private boolean permitir = true;
    /**
     * How many of the shadow's shown toasts have already been logged; toasts past this index are
     * new.
     */
    private int toastsVistos = 0;
    /**
     * The permission request answered last, compared by identity so the same request is never
     * answered twice.
     */
    private Object ultimaPeticion;

    public Telefono() {
        // Off, as on a phone's user build: the app leaves cursors open, which is only reported.
        dalvik.system.CloseGuard.setEnabled(false);
        ReiniciarEstaticos();
        // Every data source the MediaPlayer opens gets its duration from DuracionMs, so playback
        // lasts exactly as long as the source's bytes.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DuracionMs(ds), 200));
        // One service instance is created here, and bindService for its component returns this
        // instance's binder, so the app's screens talk to this servicio.
        servicio = Robolectric.buildService(FloatingViewService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FloatingViewService.class), servicio.onBind(new Intent()));
        // A phone starts with an active wifi network until Conexion changes it.
        Conexion("wifi");
    }

    /** A source's length as the decoder reads it from its bytes: the stub servers' audio holds 100 a second. */
    private static int DuracionMs(DataSource ds) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String fuente = (String) f.get(ds);
            // A file of 3000 bytes gives 30000 ms, that is 30 s; File.length() is 0 for a missing
            // file, so a missing file plays for 0 ms.
            if (!fuente.startsWith("http")) return (int) (new File(Uri.parse(fuente).getPath()).length() * 10);
            HttpURLConnection c = Seguir(fuente);
            // Any final answer other than 200 counts as no audio and gives 0 ms.
            long bytes = c.getResponseCode() == 200 ? c.getContentLengthLong() : 0;
            c.disconnect();
            return (int) (bytes * 10);
        } catch (ReflectiveOperationException | IOException e) {
            return 0;
        }
    }

    /** The app's statics outlive a test in Robolectric's class loader; a new phone starts clean. */
    private static void ReiniciarEstaticos() {
        ScreenSlidePagerActivity.mService = null;
        ScreenSlidePagerActivity.mBound = false;
        ScreenSlidePagerActivity.hayCancionScheme = null;
        reproductorFragment.errorServersMp4 = false;
        miMediaPlayer.cancionesStatics = new ArrayList<Cancion>();
        Preferencias.CookieGoear = "";
        try {
            // Clearing the LocalBroadcastManager singleton drops receivers registered by an
            // earlier test's screens; the next getInstance builds a fresh one.
            Field lbm = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            lbm.set(null, null);
            Field f = reproductorFragment.class.getDeclaredField("serviceStarted");
            f.setAccessible(true);
            f.set(null, false);
            // The static player is reused rather than replaced, so its selected song, index and
            // song list are emptied in place.
            f = reproductorFragment.class.getDeclaredField("mediaPlayer");
            f.setAccessible(true);
            miMediaPlayer mp = (miMediaPlayer) f.get(null);
            mp.setCancionSeleccionada(null);
            mp.setIndice(0);
            mp.setCanciones(new ArrayList<Cancion>());
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field stops the test here instead of leaving the last test's
            // state behind.
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ start and screens

    public ScreenSlidePagerActivity Arrancar() {
        // The same action, category and component a launcher sends for the app's icon.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, ScreenSlidePagerActivity.class));
        return Arrancar(intent);
    }

    public ScreenSlidePagerActivity Arrancar(Intent intent) {
        // setup() takes the screen through create, start, resume and making it visible.
        pila.add(Robolectric.buildActivity(ScreenSlidePagerActivity.class, intent).setup());
        // Runs the work posted during start-up before the caller looks at the screen.
        Procesar();
        return Principal();
    }

    public ScreenSlidePagerActivity Principal() {
        // Searches from the bottom, so the main screen is found even while other screens lie above
        // it; null after Apagar.
        for (ActivityController<? extends Activity> c : pila)
            if (c.get() instanceof ScreenSlidePagerActivity) return (ScreenSlidePagerActivity) c.get();
        return null;
    }

    public Activity Arriba() {
        return pila.isEmpty() ? null : pila.get(pila.size() - 1).get();
    }

    /** Runs what the last step left for the main thread, the screens it started and its requests. */
    public void Procesar() {
        // At most 20 rounds; the single | runs all three handlers in every round. For example, a
        // step that finishes a screen whose parent then starts another needs one round to close
        // it, a second to launch the new one, and a third that changes nothing and ends the loop.
        for (int vuelta = 0; vuelta < 20; vuelta++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean cambio = LanzarIniciadas() | ResponderPermisos() | CerrarTerminadas();
            if (!cambio) break;
        }
        // Drawing and toast logging happen once, after the screens have settled.
        Dibujar();
        RecogerToasts();
    }

    private Bitmap pantalla;

    /** A frame of the screen, as the phone draws them; scrolls and animations move on in it. */
    private void Dibujar() {
        if (Arriba() == null) return;
        View decor = Arriba().getWindow().getDecorView();
        // A decor view that has not been laid out yet has zero size and cannot be drawn.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return;
        // The bitmap is reused while the size holds; a new one is made when the size changes, as
        // after Girar.
        if (pantalla == null || pantalla.getWidth() != decor.getWidth() || pantalla.getHeight() != decor.getHeight())
            pantalla = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(pantalla));
    }

    private boolean LanzarIniciadas() {
        boolean cambio = false;
        Intent intent;
        // Drains every activity start the app has recorded since the last round.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            cambio = true;
            // Starts made for a result also go into a second queue. The request code is taken only
            // when that queue's head is this same Intent object, and it is then popped too, so
            // both queues stay in step.
            ShadowActivity.IntentForResult conResultado = shadowOf(app).peekNextStartedActivityForResult();
            int requestCode = -1;
            if (conResultado != null && conResultado.intent == intent) {
                shadowOf(app).getNextStartedActivityForResult();
                requestCode = conResultado.requestCode;
            }
            iniciados.add(intent);
            eventos.append("intent: ").append(Describir(intent)).append('\n');
            ComponentName c = intent.getComponent();
            // Only the app's own screens other than the main one are built; outside intents and
            // restarts of the main screen are only logged and kept in iniciados.
            if (c != null && c.getPackageName().equals(app.getPackageName()) && !c.getClassName().endsWith("ScreenSlidePagerActivity")) {
                try {
                    Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
                    // The screen below is paused before the new one resumes, in the order the
                    // system uses.
                    if (!pila.isEmpty()) pila.get(pila.size() - 1).pause();
                    // The parent index is the current top, taken before the push; with only the
                    // main screen on the stack, the entry is {0, requestCode}.
                    peticiones.add(new int[]{pila.size() - 1, requestCode});
                    pila.add(Robolectric.buildActivity(cls, intent).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return cambio;
    }

    /** Answers the newest permission request as the user would. */
    private boolean ResponderPermisos() {
        Activity a = Arriba();
        if (a == null) return false;
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        // The shadow keeps returning the last request it got, so only a request not yet seen is
        // answered.
        if (p == null || p == ultimaPeticion) return false;
        ultimaPeticion = p;
        int[] resultados = new int[p.requestedPermissions.length];
        // Granting in the shadow application makes later permission checks succeed; a denial
        // leaves earlier grants in place.
        if (permitir) shadowOf(app).grantPermissions(p.requestedPermissions);
        java.util.Arrays.fill(resultados, permitir ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        eventos.append("permiso ").append(String.join(",", p.requestedPermissions)).append(permitir ? ": concedido\n" : ": denegado\n");
        // Back the way the system answers, so the screen may ask again later.
        Intent respuesta = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", p.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", resultados);
        // This who tag is the one Activity uses for permission answers, so dispatch ends in
        // onRequestPermissionsResult with the names and results above.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", p.requestCode, Activity.RESULT_OK, respuesta);
        return true;
    }

    /** A finished screen closes; its result goes to the one that asked for it. */
    private boolean CerrarTerminadas() {
        boolean cambio = false;
        // Loops while the top is finishing, so a chain of screens that finished together closes in
        // one call.
        while (!pila.isEmpty() && Arriba().isFinishing()) {
            cambio = true;
            ActivityController<? extends Activity> hija = pila.remove(pila.size() - 1);
            Activity a = hija.get();
            eventos.append("cerrada: ").append(a.getClass().getSimpleName()).append('\n');
            hija.pause().stop().destroy();
            // Pops the entry made when this screen was pushed; a screen started by Arrancar has no
            // entry.
            int[] peticion = peticiones.isEmpty() ? null : peticiones.remove(peticiones.size() - 1);
            // When the last screen closes there is no parent to resume or to tell.
            if (pila.isEmpty()) continue;
            ActivityController<? extends Activity> padre = pila.get(pila.size() - 1);
            // receiveResult looks up the request by the intent the parent started, which is the
            // child's own intent, and passes on the child's result code and data.
            if (peticion != null && peticion[1] >= 0) {
                shadowOf(padre.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            // The parent gets the result before it resumes, as onActivityResult comes before
            // onResume.
            padre.resume();
        }
        return cambio;
    }

    private void RecogerToasts() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsVistos < toasts.size(); toastsVistos++) {
            eventos.append("toast: ").append(TextoToast(toasts.get(toastsVistos))).append('\n');
        }
    }

    public static String TextoToast(Toast t) {
        try {
            // Reads each toast's own text from its shadow; the fallback can only give the text of
            // the latest toast.
            Field f = ShadowToast.class.getDeclaredField("text");
            f.setAccessible(true);
            return String.valueOf(f.get(Shadow.extract(t)));
        } catch (ReflectiveOperationException e) {
            return ShadowToast.getTextOfLatestToast();
        }
    }

    // ------------------------------------------------------------------ the user's steps

    public void Tocar(String objetivo) {
        View v = Buscar(objetivo);
        // A row of a ListView is tapped through the list, so the list's item-click listener runs,
        // as it does for a finger on the row.
        if (v.getParent() instanceof ListView) {
            ListView lista = (ListView) v.getParent();
            int n = lista.getPositionForView(v);
            lista.performItemClick(v, n, lista.getItemIdAtPosition(n));
        } else {
            v.performClick();
        }
        Procesar();
    }

    public void TocarLargo(String objetivo) {
        Buscar(objetivo).performLongClick();
        Procesar();
    }

    public void Fila(int n, boolean largo) {
        ListView lista = ListaVisible();
        View fila = VistaFila(lista, n);
        if (largo) {
            try {
                // performLongPress is private in AbsListView; calling it runs what holding the row
                // runs, either the item long-click listener or the list's choice mode.
                Method m = AbsListView.class.getDeclaredMethod("performLongPress", View.class, int.class, long.class);
                m.setAccessible(true);
                m.invoke(lista, fila, n, lista.getItemIdAtPosition(n));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else {
            lista.performItemClick(fila, n, lista.getItemIdAtPosition(n));
        }
        Procesar();
    }

    /** Chooses the entry with this text in a spinner. */
    public void Elegir(String id, String texto) {
        android.widget.AdapterView<?> lista = (android.widget.AdapterView<?>) Buscar(id);
        for (int i = 0; i < lista.getCount(); i++) {
            // Matches each item's string form without regard to case; when several entries match,
            // the last one stays selected, and no match leaves the selection as it was.
            if (texto.equalsIgnoreCase(String.valueOf(lista.getItemAtPosition(i)))) lista.setSelection(i);
        }
        Procesar();
    }

    /** A search on the search page: server, words, search button, results. */
    public void BuscarEn(String servidor, String texto) {
        // The page is shown first because Buscar only finds views that are on screen.
        Pagina("Buscar");
        Elegir("spnServidor", servidor);
        Escribir("edtBuscar", texto);
        Tocar("btnBuscar");
        // The search results load in the background, so the step waits for them.
        Esperar();
    }

    public reproductorFragment Reproductor() {
        // Null when no reproductorFragment is attached to the main screen.
        for (android.support.v4.app.Fragment f : Principal().getSupportFragmentManager().getFragments())
            if (f instanceof reproductorFragment) return (reproductorFragment) f;
        return null;
    }

    public String Notificacion() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12345);
        // Null when nothing is posted under that id, for example after the notification is
        // cancelled.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    public String Texto(String id) {
        return ((TextView) Buscar(id)).getText().toString();
    }

    public void Escribir(String id, String texto) {
        ((EditText) Buscar(id)).setText(texto);
        Procesar();
    }

    /** An item of the open selection mode's menu, or else of the screen's options menu. */
    public void Menu(String titulo) {
        ActionMode modo = ModoSeleccion();
        if (modo != null) {
            // Items of a selection mode go through its menu, so the mode's callback handles them.
            MenuItem item = ItemPorTitulo(modo.getMenu(), titulo);
            modo.getMenu().performIdentifierAction(item.getItemId(), 0);
        } else {
            Activity a = Arriba();
            // The options menu is built fresh from onCreateOptionsMenu on each call, and the
            // matching item is handed to onOptionsItemSelected.
            RoboMenu menu = new RoboMenu(a);
            a.onCreateOptionsMenu(menu);
            a.onOptionsItemSelected(ItemPorTitulo(menu, titulo));
        }
        Procesar();
    }

    /** A button or a list item (a context menu's too) of the dialog on top. */
    public void Dialogo(String texto) {
        Dialog d = DialogoVisible();
        if (d == null) throw new IllegalStateException("no hay diálogo");
        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            // Buttons are tried in positive, negative, neutral order; only a shown button whose
            // text matches without regard to case is clicked.
            for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (ad.getButton(b) != null && ad.getButton(b).isShown() && texto.equalsIgnoreCase(ad.getButton(b).getText().toString())) {
                    ad.getButton(b).performClick();
                    Procesar();
                    return;
                }
            }
            ListView lista = ad.getListView();
            for (int i = 0; lista != null && i < lista.getCount(); i++) {
                // List entries must match exactly, case included, unlike the buttons above.
                if (texto.equals(String.valueOf(lista.getItemAtPosition(i)))) {
                    lista.performItemClick(VistaFila(lista, i), i, lista.getItemIdAtPosition(i));
                    Procesar();
                    return;
                }
            }
        }
        // Reached for a dialog that is not an AlertDialog too, since only AlertDialogs are
        // searched.
        throw new IllegalStateException("el diálogo no tiene \"" + texto + "\"");
    }

    public void Barra(int ms) {
        SeekBar barra = (SeekBar) Buscar("seekBar");
        // setProgress clamps to the bar's maximum, so the value read back is the one reported;
        // with a maximum of 1000, Barra(5000) reports 1000.
        barra.setProgress(ms);
        // The listener is called again with fromUser true, as a drag by the user reports it.
        shadowOf(barra).getOnSeekBarChangeListener().onProgressChanged(barra, barra.getProgress(), true);
        Procesar();
    }

    public void Pagina(String titulo) {
        ViewPager pager = (ViewPager) Principal().findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // false switches pages without animation, so the page is current at once.
            if (titulo.equalsIgnoreCase(String.valueOf(pager.getAdapter().getPageTitle(i)))) pager.setCurrentItem(i, false);
        }
        Procesar();
    }

    /** Opens a link as the browser would: redirects followed, then a VIEW intent the app may take. */
    public void Abrir(String url) throws IOException {
        // Only http and https links are fetched; any other link is taken as given.
        HttpURLConnection c = url.startsWith("http") ? Seguir(url) : null;
        // A redirect whose Location is not http or https ends the following and becomes the
        // destination; otherwise the last URL fetched is the destination.
        String destino = c == null ? url : c.getHeaderField("Location") != null ? c.getHeaderField("Location") : c.getURL().toString();
        if (c != null) c.disconnect();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destino)).addCategory(Intent.CATEGORY_BROWSABLE);
        eventos.append("navegador abre: ").append(destino).append('\n');
        // Resolves against the intent filters the app declares; when none matches, no screen is
        // opened.
        if (app.getPackageManager().resolveActivity(intent, 0) == null) {
            eventos.append("ninguna app abre el enlace\n");
            return;
        }
        intent.setComponent(new ComponentName(app, ScreenSlidePagerActivity.class));
        // With no main screen on the stack, the link starts the app cold.
        if (Principal() == null) {
            Arrancar(intent);
            return;
        }
        while (!(Arriba() instanceof ScreenSlidePagerActivity)) Arriba().finish();
        Procesar();
        // As the system delivers it to a running singleTask screen: paused, new intent, resumed.
        pila.get(pila.size() - 1).pause().newIntent(intent).resume();
        Procesar();
    }

    /** The last answer of a link, its redirects followed across http and https as a browser's or a player's. */
    private static HttpURLConnection Seguir(String url) throws IOException {
        HttpURLConnection c = null;
        // At most 10 requests; the loop stops on an answer that is not a redirect or on a Location
        // that is not http or https.
        for (int i = 0; i < 10 && url != null && url.startsWith("http"); i++) {
            if (c != null) c.disconnect();
            c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand because HttpURLConnection does not follow a redirect
            // that switches between http and https.
            c.setInstanceFollowRedirects(false);
            // Integer division sends every 3xx code to 3, so 301 and 302 both count as redirects;
            // the last connection is returned open and the caller disconnects it.
            url = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
        }
        return c;
    }

    public void Conexion(String modo) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // "off" leaves no active network, "wifi" gives wifi, and any other word gives a mobile
        // network.
        NetworkInfo info = modo.equals("off") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                modo.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    public void Permisos(boolean si) {
        // Applies only to requests answered from now on; permissions granted before stay granted.
        permitir = si;
    }

    public void Atras() {
        // Called directly on the top screen; when it finishes, Procesar closes it and resumes the
        // one below.
        Arriba().onBackPressed();
        Procesar();
    }

    /** The app's screens are closed and started again; its data stays. */
    public void Reiniciar() {
        Apagar();
        // The pending entries held indexes into the old stack, so they are cleared; the statics
        // are not reset, so the app's data and state carry over.
        peticiones.clear();
        eventos.append("app reiniciada\n");
        Arrancar();
    }

    /** The phone is turned: the screen on top is made again, as on a change of configuration. */
    public void Girar() {
        // Only the top screen is rebuilt; the screens below keep their instances.
        pila.get(pila.size() - 1).recreate();
        Procesar();
    }

    /** The phone is switched off: the app's screens close. */
    public void Apagar() {
        while (!pila.isEmpty()) pila.remove(pila.size() - 1).pause().stop().destroy();
        // Runs what the screens posted while they were being destroyed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Until background work has ended and the main thread has nothing due for a while. */
    public void Esperar() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A real-time cap of 60 s, so a task that never ends cannot hang the run.
        long fin = System.currentTimeMillis() + 60000;
        int quietas = 0;
        // Needs 15 quiet rounds in a row, each moving the main clock on by 100 ms, so at least 1.5
        // s of looper time with nothing running. A busy round resets the count and sleeps 20 ms of
        // real time so the background threads can progress.
        while (quietas < 15 && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Procesar();
            boolean ocupado = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quietas = ocupado ? 0 : quietas + 1;
            if (ocupado) Dormir(20);
        }
    }

    /** Lets the clock run, as the songs play. */
    public void Tiempo(int segundos) {
        // Ten steps of 100 ms per second; Tiempo(3) makes 30 steps, and Procesar after each one
        // handles the screens and dialogs the playback brings up.
        for (int i = 0; i < segundos * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Procesar();
        }
    }

    private static void Dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Puts the interrupt flag back so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ what the phone shows

    /** Toasts, permission answers, screens and intents since the last call. */
    public String Eventos() {
        // Collects toasts first so ones shown outside Procesar are included; the log is then
        // emptied, so each event is returned only once.
        RecogerToasts();
        String s = eventos.toString();
        eventos.setLength(0);
        return s;
    }

    public List<Intent> Iniciados() {
        // The live list, never cleared, holding every intent started since this phone was built.
        return iniciados;
    }

    public String Pantalla() {
        StringBuilder s = new StringBuilder();
        Activity a = Arriba();
        if (a == null) return "(ninguna pantalla)\n";
        s.append("== ").append(a.getClass().getSimpleName()).append(": ").append(a.getTitle()).append('\n');
        ActionMode modo = ModoSeleccion();
        if (modo != null) s.append("[selección: ").append(modo.getTitle()).append("]\n");
        Textos(a.getWindow().getDecorView(), s);
        Dialog d = DialogoVisible();
        if (d != null) {
            s.append("-- diálogo:\n");
            Textos(d.getWindow().getDecorView(), s);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            s.append("notificación: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return s.toString();
    }

    private void Textos(View v, StringBuilder s) {
        // Views that are not shown or lie wholly outside the visible area are skipped, together
        // with their children.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String texto = t.getText().toString().trim();
            // An empty field shows its hint in parentheses, so the field still appears in the
            // text.
            if (texto.isEmpty() && t instanceof EditText && t.getHint() != null) texto = "(" + t.getHint() + ")";
            // Newlines become spaces so each text takes exactly one line.
            if (!texto.isEmpty()) s.append(t instanceof EditText ? "[campo] " : "").append(texto.replace('\n', ' ')).append('\n');
        } else if (v instanceof ImageView && v.getId() != View.NO_ID && ((ImageView) v).getDrawable() != null) {
            int res = Imagen((ImageView) v);
            // A drawable that is not one of the app's own is shown as "imagen".
            s.append('[').append(Nombre(v.getId())).append(": ").append(res != 0 ? app.getResources().getResourceEntryName(res) : "imagen").append("]\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) Textos(g.getChildAt(i), s);
        }
    }

    /** The app's drawable an ImageView shows (found by its shared state), 0 for anything else. */
    public int Imagen(ImageView v) {
        // Built on first use by loading every R.drawable entry; a drawable loaded from the same
        // resource shares its ConstantState, which lets a view's drawable be traced back to its
        // id.
        if (drawables == null) {
            drawables = new java.util.HashMap<>();
            for (Field f : R.drawable.class.getFields()) {
                try {
                    int id = f.getInt(null);
                    android.graphics.drawable.Drawable.ConstantState estado = app.getDrawable(id).getConstantState();
                    if (estado != null) drawables.put(estado, id);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // a library drawable this phone can't draw: not one of the app's own
                }
            }
        }
        Integer id = drawables.get(v.getDrawable().getConstantState());
        // 0 when the view's drawable shares no state with any of the app's drawables.
        return id == null ? 0 : id;
    }

    /** The app's drawables by their shared state, loaded once. */
    private java.util.Map<android.graphics.drawable.Drawable.ConstantState, Integer> drawables;

    /** The screen, and the dialog on top of it, as a PNG. */
    public void Captura(File archivo) throws IOException {
        View decor = Arriba().getWindow().getDecorView();
        // At least 1×1, because Bitmap.createBitmap rejects a size of zero.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // A new bitmap is transparent, so it is painted white before the screen is drawn on it.
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        Dialog d = DialogoVisible();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.drawARGB(120, 0, 0, 0);
            canvas.save();
            // Centres the dialog; on a screen 480 wide, a dialog 300 wide is shifted 90 to the
            // right.
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        archivo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ------------------------------------------------------------------ finding things

    /** By id name, by "id@row" inside a row of the list on screen, or by the text it shows. */
    public View Buscar(String objetivo) {
        if (objetivo.contains("@")) {
            String[] p = objetivo.split("@");
            // "btn@2" finds the view with id btn inside row 2 of the first list on screen,
            // scrolling that row into view first.
            View v = VistaFila(ListaVisible(), Integer.parseInt(p[1])).findViewById(Id(p[0]));
            if (v != null && v.isShown() && v.getGlobalVisibleRect(new Rect())) return v;
            throw new IllegalStateException("no se ve \"" + objetivo + "\"");
        }
        // An open dialog takes the place of the screen, so only the dialog's views can be found
        // while it shows.
        View raiz = DialogoVisible() != null ? DialogoVisible().getWindow().getDecorView() : Arriba().getWindow().getDecorView();
        int id = Id(objetivo);
        List<View> vistas = new ArrayList<>();
        Todas(raiz, vistas);
        // A match by id wins over a match by text; an unknown id name gives 0 and skips straight
        // to the text search.
        for (View v : vistas) if (id != 0 && v.getId() == id) return v;
        for (View v : vistas) if (v instanceof TextView && objetivo.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
        throw new IllegalStateException("no se ve \"" + objetivo + "\"");
    }

    private void Todas(View v, List<View> vistas) {
        // Parents are added before their children, so the first match in the list is the first one
        // in tree order.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        vistas.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) Todas(((ViewGroup) v).getChildAt(i), vistas);
        }
    }

    public ListView ListaVisible() {
        List<View> vistas = new ArrayList<>();
        Todas(Arriba().getWindow().getDecorView(), vistas);
        for (View v : vistas) if (v instanceof ListView) return (ListView) v;
        throw new IllegalStateException("no hay lista en pantalla");
    }

    /** Row N as the user reaches it: a row the list holds and takes taps on, scrolled into view. */
    private View VistaFila(ListView lista, int n) {
        // Rows outside the adapter, and rows the adapter reports as disabled, are refused.
        if (n < 0 || n >= lista.getCount() || !lista.getAdapter().isEnabled(n)) throw new IllegalStateException("no hay fila " + n);
        // Children are indexed from the first visible row; with row 5 first on screen, row 7 is
        // child 2.
        View fila = lista.getChildAt(n - lista.getFirstVisiblePosition());
        if (fila == null) {
            // For a row off screen, setSelection scrolls to it, and the measure and layout at the
            // list's current size create its view at once rather than on the next layout pass.
            lista.setSelection(n);
            lista.measure(View.MeasureSpec.makeMeasureSpec(lista.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(lista.getHeight(), View.MeasureSpec.EXACTLY));
            lista.layout(lista.getLeft(), lista.getTop(), lista.getRight(), lista.getBottom());
            fila = lista.getChildAt(n - lista.getFirstVisiblePosition());
        }
        return fila;
    }

    private ActionMode ModoSeleccion() {
        if (Arriba() == null) return null;
        try {
            List<View> vistas = new ArrayList<>();
            Todas(Arriba().getWindow().getDecorView(), vistas);
            // This private field holds the list's action mode while its multi-choice selection
            // mode is open.
            Field f = AbsListView.class.getDeclaredField("mChoiceActionMode");
            f.setAccessible(true);
            for (View v : vistas) {
                if (v instanceof AbsListView && f.get(v) != null) return (ActionMode) f.get(v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private Dialog DialogoVisible() {
        List<Dialog> dialogos = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog and skips those already dismissed.
        for (int i = dialogos.size() - 1; i >= 0; i--) if (dialogos.get(i).isShowing()) return dialogos.get(i);
        return null;
    }

    private static MenuItem ItemPorTitulo(Menu menu, String titulo) {
        for (int i = 0; i < menu.size(); i++) {
            // Matches without regard to case, and the first match wins.
            if (titulo.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        }
        throw new IllegalStateException("el menú no tiene \"" + titulo + "\"");
    }

    private int Id(String nombre) {
        int id = app.getResources().getIdentifier(nombre, "id", app.getPackageName());
        // Falls back to the platform's ids, so names such as "button1" find an AlertDialog's
        // positive button.
        return id != 0 ? id : app.getResources().getIdentifier(nombre, "id", "android");
    }

    private String Nombre(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            // An id with no entry name is shown as its number.
            return String.valueOf(id);
        }
    }

    public static String Describir(Intent intent) {
        StringBuilder s = new StringBuilder();
        if (intent.getAction() != null) s.append(intent.getAction()).append(' ');
        if (intent.getData() != null) s.append(intent.getData()).append(' ');
        if (intent.getComponent() != null) s.append(intent.getComponent().getShortClassName()).append(' ');
        Intent dentro = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // An intent wrapped inside another, as in a chooser, is described in brackets after its
        // outer one.
        if (dentro != null) s.append("[").append(Describir(dentro)).append("] ");
        // Newlines in the shared text become '/' so the whole description stays on one line.
        if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) s.append("texto: ").append(intent.getStringExtra(Intent.EXTRA_TEXT).replace('\n', '/'));
        Cancion c = intent.getParcelableExtra("cancion");
        if (c != null) s.append("cancion: ").append(c.getTitulo()).append(" (server ").append(c.getServer()).append(')');
        return s.toString().trim();
    }
}
