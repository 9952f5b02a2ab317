/*
 * Shortens a URL through the TinyURL create API on a background thread while a non-cancelable
 * progress dialog with a cancel button is shown. doInBackground percent-encodes the given URL,
 * appends it to the API address, and concatenates the response lines into the short link. On
 * failure it logs the error and returns whatever text was read, usually empty. onPostExecute
 * dismisses the dialog and passes the result to delegate.urlAcortada, so delegate must be set
 * before execute.
 */
package asyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class getTinyUrlAsync extends  AsyncTask<String, Void, String>{

    private static final String LOG_TAG = "TinyUrl";
    private static String T_URL = "http://tinyurl.com/api-create.php?url=";
    private Exception exception;
    public AsyncResponseTinyUrl delegate = null;
    private final Context mContext;
    private ProgressDialog pDialog;
    public getTinyUrlAsync(Context context){
        mContext=context;
    }

    public interface AsyncResponseTinyUrl {

        void urlAcortada(String url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Log.v("DownSong", "onPreExecute: Descargando");
        pDialog = new ProgressDialog(mContext);
        pDialog.setIndeterminate(true);
        pDialog.setMessage("Obteniendo enlace");
        pDialog.setCancelable(false);
        pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "CANCEL",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A cancelled task skips onPostExecute, so urlAcortada is not called and
                        // the dialog is closed here instead.
                        cancel(true);
                        dialog.cancel();

                    }
                });
        pDialog.show();
    }

    @Override
    protected String doInBackground(String... urls) {

        String tinyUrl="";
        // Uri.encode escapes characters such as : / ? = & so the whole address travels as one
        // query value; for example, a?b=1 becomes a%3Fb%3D1.
        String Url = T_URL+ Uri.encode(urls[0]);
        try {
            java.net.URL apiUrl = new URL(Url);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                    apiUrl.openStream()));

            String inputLine;
            while ((inputLine = in.readLine()) != null)
                tinyUrl+=inputLine;
            in.close();
            return tinyUrl;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Can not create an tinyurl link", e);
        }
        return tinyUrl;
    }

    @Override
    protected void onPostExecute(String file_url) {
        pDialog.dismiss();

        delegate.urlAcortada(file_url);
    }
}
