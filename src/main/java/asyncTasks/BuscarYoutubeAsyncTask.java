/*
 * Performs a search with a ProxyYoutube_2 proxy in the background and delivers the Cancion list,
 * or a failure signal, to the BuscarYoutubeAsyncResponse stored in delegate on the main thread.
 */
package asyncTasks;

import Modelo.Cancion;

import ProxyYoutube.ProxyYoutube_2;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public class BuscarYoutubeAsyncTask extends AsyncTask<String, Void, ArrayList<Cancion>> {

    private boolean Buscando = false;

    /**
     * Needs to be assigned before execute(), because onPostExecute dereferences it without a null
     * check.
     */
    public BuscarYoutubeAsyncResponse delegate = null;
    ProgressDialog pd;

    public BuscarYoutubeAsyncTask()
    {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ArrayList<Cancion> Canciones) {
        super.onPostExecute(Canciones);
        if (Canciones == null) delegate.busquedaYoutubeCanceladaOError();
        else delegate.busquedaYoutubeFinalizada(Canciones);
        Buscando = false;
    }

    @Override
    protected ArrayList<Cancion> doInBackground(String... params) {

        ArrayList<Cancion> CancionesAux=new ArrayList<Cancion>();

        try {
            ProxyYoutube_2 proxy = new ProxyYoutube_2();
            // Integer.parseInt on params[1] throws on non-numeric text, and like any proxy failure
            // this is caught below and the task returns null; for example, params {"x", "abc"}
            // ends in busquedaYoutubeCanceladaOError.
            CancionesAux = proxy.Buscar(params[0],Integer.parseInt(params[1]));

        } catch (Exception e) {
            Log.v("Exception", String.valueOf(e.getMessage()));
            CancionesAux = null;
        }

        return CancionesAux;
    }

    public interface BuscarYoutubeAsyncResponse {
        void busquedaYoutubeFinalizada(ArrayList<Cancion> Canciones);
        void busquedaYoutubeCanceladaOError();
    }
}
