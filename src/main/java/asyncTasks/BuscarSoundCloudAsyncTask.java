/*
 * Searches through a ProxySoundCloud_2 proxy on a background thread and reports the list of
 * Cancion results to the listener stored in delegate. The two string parameters reach the proxy's
 * Buscar as a string and a parsed int. A bad number, a missing parameter or any proxy exception
 * yields null.
 */
package asyncTasks;

import Modelo.Cancion;

import ProxySoundCloud.ProxySoundCloud_2;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public class BuscarSoundCloudAsyncTask extends AsyncTask<String, Void, ArrayList<Cancion>> {

    private boolean Buscando = false;

    public BuscarSoundCloudAsyncResponse delegate = null;

    public BuscarSoundCloudAsyncTask()
    {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ArrayList<Cancion> Canciones) {
        super.onPostExecute(Canciones);
        // Null means the search failed, so the error callback runs; an empty list still counts as
        // success and goes to the other callback.
        if (Canciones == null) delegate.busquedaSoundCloudCanceladaOError();
        else delegate.busquedaSoundCludFinalizada(Canciones);

    }

    @Override
    protected ArrayList<Cancion> doInBackground(String... params) {

        ArrayList<Cancion> CancionesAux=new ArrayList<Cancion>();
        Log.v("SoundCloudAsyncTask","doInBackground");
        try {
            ProxySoundCloud_2 proxy = new ProxySoundCloud_2();
            CancionesAux = proxy.Buscar(params[0],Integer.parseInt(params[1]));

        } catch (Exception e) {
            Log.v("Exception", String.valueOf(e.getMessage()));
            CancionesAux = null;
        }

        return CancionesAux;
    }

    public interface BuscarSoundCloudAsyncResponse {
        void busquedaSoundCludFinalizada(ArrayList<Cancion> Canciones);
        void busquedaSoundCloudCanceladaOError();
    }
}
