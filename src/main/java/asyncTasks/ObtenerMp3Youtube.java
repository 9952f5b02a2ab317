/*
 * Finds a downloadable MP3 link for a song on a background thread while a non-cancelable progress
 * dialog is shown. doInBackground first asks a conversion service's JSON endpoint for a "link"
 * field. Only if that leaves the result empty does it fetch the service's download page and scrape
 * the first path after "/download/get/"; a 301, 302 or 303 status then replaces that with the
 * Location header. After the dialog is dismissed, the result, possibly empty, goes to
 * delegate.mp3EncontradoYoutube, and the dialog's cancel button reports descargaCanceladaYouyube
 * and cancels the task. GetSongMethod2 and connectUrl are separate helpers for copying a URL's
 * body into a file.
 */
package asyncTasks;

import Modelo.Cancion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.renviria.youear.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObtenerMp3Youtube extends AsyncTask<Cancion, String, String> {

    private ProgressDialog pDialog;
    /**
     * Receives the result and the cancel event. It is dereferenced without a null check in both
     * places, so it must be assigned before execute.
     */
    public AsyncResponse delegate = null;
    private JSONObject CancionJson;
    private JSONArray CancionesJson;
    private final Context mContext;

    public ObtenerMp3Youtube(Context context){
        mContext=context;
    }

    public interface AsyncResponse {

        void mp3EncontradoYoutube(String mp3Ok);

        void descargaCanceladaYouyube();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is built here because onPreExecute runs on the UI thread before
        // doInBackground starts.
        pDialog = new ProgressDialog(mContext);
        pDialog.setCancelable(false);
        pDialog.setMessage(mContext.getResources().getString(R.string.string_get_song));
        pDialog.setCancelable(false);
        pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "CANCEL",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delegate is told first, then cancel(true) interrupts the background
                        // work. A cancelled AsyncTask skips onPostExecute, so mp3EncontradoYoutube
                        // is not called for this run.
                        delegate.descargaCanceladaYouyube();
                        cancel(true);
                        dialog.cancel();

                    }
                });
        pDialog.show();
    }

    @Override
    protected String doInBackground(Cancion... c) {
        // This page address is only the fallback; jsonUrl below is tried first.
        String url="http://www.youtubeinmp3.com/download/?video=https://www.youtube.com/watch?v="+c[0].getId();
        String urlOk = "";
        String jsonUrl="http://www.youtubeinmp3.com/fetch/?format=JSON&video=http://www.youtube.com/watch?v="+c[0].getId();

        InputStream is = null;

        //Call api json to get link
        HttpClient httpClient = new DefaultHttpClient();

        HttpGet httpGet = null;
        try {
            httpGet = new HttpGet(jsonUrl);
            // Any failure in the request, the read, or the JSON parse (including a missing "link"
            // key) leaves urlOk empty, and that sends control to the page-scraping path.
            HttpResponse httpResponse = httpClient.execute(httpGet);

            InputStream inputStream = null;
            String result = null;
            inputStream = httpResponse.getEntity().getContent();

            // Convertimos InputStream a String

            result = convertToString(inputStream);

            CancionJson = new JSONObject(result);
            urlOk=CancionJson.getString("link");

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
           e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The catches do not rethrow, so the client is shut down whether or not the JSON request
        // succeeded.
        httpClient.getConnectionManager().shutdown();
        if(urlOk.equals("")) {


            try {
                java.net.URL urlO = new URL(url);
                HttpURLConnection huc = (HttpURLConnection) urlO.openConnection();

                //Get the web page
                is = new BufferedInputStream(huc.getInputStream());
                String result = convertToString(is);



                String[] resultDownGet = result.split("/download/get/");
                if (resultDownGet.length > 1) {


                    String[] resultUrl = resultDownGet[1].split("\">");
                    urlOk = "http://www.youtubeinmp3.com/download/get/"+resultUrl[0];
                }


                huc.setInstanceFollowRedirects(false);
                boolean redirect = false;
                // normally, 3xx is redirect
                int status = huc.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                    Log.v("doInBackground", "Server returned HTTP "
                            + huc.getResponseCode() + " "
                            + huc.getResponseMessage());
                }
                // A redirect status takes precedence over the scraped link.
                if (redirect) {
                    urlOk = huc.getHeaderField("Location");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The result may be empty; the caller receives it unchanged.
        return urlOk;
    }

    /**
     * Copies the body at url into the file named filename in 2 KB chunks and returns filename on
     * success. Every exception is swallowed and yields an empty string, including the
     * ArithmeticException thrown when a zero content length meets a non-empty body.
     */
    public String GetSongMethod2(String url, String filename) {
        InputStream input = null;
        String path = "";
        try {
            URLConnection connection = connectUrl(url);
            int fileLength = connection.getContentLength();

            long total = 0;
            // download the file
            int count = 0;
            byte buffer[] = new byte[2048];
            input = connection.getInputStream();
            FileOutputStream fos = new FileOutputStream(filename);
            // read returns -1 at end of stream, and the > 0 test also stops the loop on a
            // zero-byte read.
            while ((count = input.read(buffer)) > 0) {
                total += count;
                fos.write(buffer, 0, count);
                int progress = (int) ((total * 100) / fileLength);
            }
            fos.close();
            input.close();
            path = filename;


        } catch (Exception e) {

        }
        return path;
    }

    /**
     * Only opens the connection object; no request is sent until its stream or headers are read. A
     * malformed string raises MalformedURLException, which is an IOException and so is rethrown
     * unchanged.
     */
    public URLConnection connectUrl(String urlString) throws IOException {
        URL website = null;

        try {
            website = new URL(urlString);
        } catch (Exception e) {
            throw e;
        }

        return website.openConnection();

    }

    /**
     * Joins every line with its terminator dropped, so markup split across lines becomes
     * contiguous for the split calls above. The reader uses the platform default charset.
     */
    private String convertToString(InputStream inputStream) throws IOException {

        String result = "";
        StringBuilder stringBuilder = new StringBuilder();
        String lineResult = "";
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        while ((lineResult = bufferedReader.readLine()) != null) {

            stringBuilder.append(lineResult);

        }

        result = stringBuilder.toString();

        return result;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    @Override
    protected void onPostExecute(String mp3Ok) {

        if (pDialog != null) {
            pDialog.dismiss();
        }
        // This call is made even when mp3Ok is empty, so the receiver must treat an empty string
        // as "no link found".
        delegate.mp3EncontradoYoutube(mp3Ok);
    }

}
