/*
 * Resolves the direct audio address for a song on a background thread. doInBackground builds a
 * request from the song's id and turns off automatic redirect following. When the server answers
 * 301, 302 or 303, it returns that response's Location header. Any other status, or any network
 * failure, yields an empty string, which is what onPostExecute receives.
 */
package asyncTasks;

import Modelo.Cancion;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ObtenerMp3OkGoEar extends AsyncTask<Cancion, String, String> {


    private ProgressDialog pDialog;
    public boolean descargando=false;

    public interface AsyncResponse {
        void descargaFinalizada(String file_url);
        void descargaCancelada();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }




    @Override
    protected String doInBackground(Cancion... c) {
        // Only the first song passed to execute is read.
        String url="http://www.goear.com/action/sound/get/"+c[0].getId();
        String urlOk="";

        InputStream is = null;
        try {
            java.net.URL urlO = new URL(url);
            HttpURLConnection huc = (HttpURLConnection) urlO.openConnection();
            // Redirect following is turned off so that the 3xx response itself, with its Location
            // header, reaches this code rather than the target's response.
            huc.setInstanceFollowRedirects(false);
            boolean redirect = false;
            // normally, 3xx is redirect
            int status = huc.getResponseCode();
            // A 200 leaves urlOk empty. Only 301, 302 and 303 count as a redirect, and every other
            // non-200 status is just logged.
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
                Log.v("doInBackground", "Server returned HTTP "
                        + huc.getResponseCode() + " "
                        + huc.getResponseMessage());
            }
            if (redirect) {
                urlOk = huc.getHeaderField("Location");
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // The result is empty when no redirect was seen or when an exception was caught.
        return urlOk;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    @Override
    protected void onPostExecute(String file_url) {

        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

}
