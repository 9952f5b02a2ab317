/*
 * Obtains a song's stream address from two requests to the same action URL built from the Cancion
 * id, on a background thread under a modal progress dialog with a cancel button. The first request
 * only collects the Set-Cookie header. The second sends the same referer and language headers plus
 * that cookie with redirects disabled, and keeps the Location of a 301, 302 or 303 reply. That
 * address, or "" when no redirect comes, reaches the delegate's mp3Encontrado; a cancel press
 * calls descargaCancelada instead.
 */
package asyncTasks;

import Modelo.Cancion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ObtenerMp3GoEar extends AsyncTask<Cancion, String, String> {

    private ProgressDialog pDialog;
    /**
     * Must be set before execute, because the cancel button and onPostExecute call it without
     * checking for null.
     */
    public AsyncResponse delegate = null;

    private final Context mContext;

    public ObtenerMp3GoEar(Context c){
        mContext=c;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        pDialog =new ProgressDialog(mContext);
        pDialog.setCancelable(false);
        pDialog.setMessage("Obteniendo cancion");
        pDialog.setCancelable(false);
        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Once cancel(true) runs, the framework skips onPostExecute, so mp3Encontrado is
                // not called for a cancelled run.
                delegate.descargaCancelada();
                cancel(true);
                dialog.cancel();
            }
        });
        pDialog.show();
    }


    @Override
    protected void onProgressUpdate(String... params) {
    }

    @Override
    protected String doInBackground(Cancion... can) {


        // Only the first Cancion passed to execute is used; its id builds both the referer page
        // address and the action URL.
        String refer="http://m.goear.com/listen/"+can[0].getId();
        String getUrl="http://m.goear.com/action/sound/get/"+can[0].getId();

        String cookie="";

        // Primera peticion para obtener la cookie

        InputStream is = null;

        HttpURLConnection urlConnection = null;

        String urlOk="";

        try{

            URL url = new URL(getUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are off in both requests, so a redirect reply is not followed and its
            // headers stay readable here.
            urlConnection.setInstanceFollowRedirects(false);

            urlConnection.setRequestProperty("Accept-Language","en");
            urlConnection.setRequestProperty("referer", refer);

            urlConnection.connect();

            // A failure in this first request is printed and leaves cookie at its initial value;
            // the second request still runs.
            cookie=urlConnection.getHeaderField("set-Cookie");

            urlConnection.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            try {
                if(is!=null){
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }



        // Segunda peticion para obtener la redireccion


        try{

            URL url = new URL(getUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(false);

            boolean redir=false;

            urlConnection.setRequestProperty("Accept-Language", "en");

            urlConnection.setRequestProperty("referer", refer);

            // The value taken from the first response is sent back with the same referer and
            // language headers, so the second request carries whatever cookie state the first one
            // received.
            if(cookie!=""){

                urlConnection.setRequestProperty("Cookie", cookie);

            }

            int response=urlConnection.getResponseCode();


            // A 200 reply is treated like a failure and urlOk stays "", because only a redirect's
            // Location is taken as the song address.
            if(response!=HttpURLConnection.HTTP_OK){
                if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM
                        || response == HttpURLConnection.HTTP_SEE_OTHER) redir = true;
                Log.v("doInBackground","Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
            }

            if (redir) {
                // getHeaderField returns null when the redirect has no Location header, and that
                // null is what the delegate then receives.
                urlOk = urlConnection.getHeaderField("Location");
            }
            urlConnection.disconnect();



        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            try {
                if(is!=null){
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }



        return urlOk;



    }



    /**
     * Runs on the UI thread only for a run that was not cancelled, closing the dialog before
     * handing over the address.
     */
    @Override
    protected void onPostExecute(String mp3Ok) {
        if (pDialog != null) pDialog.dismiss();
        delegate.mp3Encontrado(mp3Ok);
    }


    private String convertToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;

        br = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * mp3Encontrado receives the address, "" or null from a finished run; descargaCancelada is
     * called on the UI thread when the cancel button is pressed.
     */
    public interface AsyncResponse {
        void mp3Encontrado(String result);
        void descargaCancelada();
    }
}
