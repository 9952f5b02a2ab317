/*
 * Runs a search through a CynoRo_2 proxy off the main thread and hands the resulting Cancion list
 * to a listener. doInBackground passes the first string parameter, and the second parsed as an
 * int, to the proxy's Buscar. Any exception turns the result into null, and onPostExecute then
 * picks the error callback instead of the success one.
 */
package asyncTasks;

import Modelo.Cancion;

import CynoRo.CynoRo_2;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public class BuscarGoEarAsyncTask extends AsyncTask<String, Void, ArrayList<Cancion>> {

    private boolean Buscando = false;

    /**
     * Must be set before execute(), because onPostExecute calls it with no null check.
     */
    public BuscarGoEarAsyncResponse delegate = null;
    ProgressDialog pd;

    public BuscarGoEarAsyncTask()
    {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ArrayList<Cancion> Canciones) {
        super.onPostExecute(Canciones);
        if (Canciones == null) delegate.busquedaGoEarCanceladaOError();
        else delegate.busquedaGoEarFinalizada(Canciones);
        Buscando = false;
    }

    @Override
    protected ArrayList<Cancion> doInBackground(String... params) {

        ArrayList<Cancion> CancionesAux=new ArrayList<Cancion>();

        try {
            CynoRo_2 proxy = new CynoRo_2();
            CancionesAux = proxy.Buscar(params[0],Integer.parseInt(params[1]));

        } catch (Exception e) {
            Log.v("Exception", String.valueOf(e.getMessage()));
            CancionesAux = null;
        }

        return CancionesAux;
    }

    public interface BuscarGoEarAsyncResponse {
        void busquedaGoEarFinalizada(ArrayList<Cancion> Canciones);
        void busquedaGoEarCanceladaOError();
    }
}
