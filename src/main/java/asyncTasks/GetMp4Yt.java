/*
 * Resolves a playable video stream URL for a video id on a background thread while a modal
 * progress dialog with a cancel button is shown. doInBackground reads the stored server choice.
 * With value 1 it fetches a session cookie, downloads a video page with that cookie and cuts a
 * stream address out of the HTML. With value 2 it asks a media host for a redirect and takes its
 * Location header. Any other value, or an empty result from the first route, falls through to the
 * redirect route; the result reaches the delegate in onPostExecute.
 */
package asyncTasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.renviria.youear.CONSTANTES;
import com.renviria.youear.R;
import com.renviria.youear.reproductorFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import utils.Connectivity;
import utils.Preferencias;

public class GetMp4Yt extends AsyncTask<String, String, String> {


    private ProgressDialog pDialog;
    /**
     * Set to true in onPreExecute and cleared only in onPostExecute, so callers can poll it to see
     * whether a lookup is under way.
     */
    public boolean getting=false;
    /**
     * Must be set before execute, because the cancel button and onPostExecute both call it without
     * a null check.
     */
    public AsyncResponse delegate = null;

    /**
     * Filled by getCookieFromConnection and sent with the page request in
     * doHttpUrlConnectionAction, so the cookie call has to run first; it becomes null when the
     * response carries no Set-Cookie header.
     */
    private  String cookie="";

    private final Context mContext;

    public  GetMp4Yt(Context c){
        mContext=c;
    }


    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        getting=true;
        pDialog =new ProgressDialog(mContext);
        pDialog.setCancelable(false);
        pDialog.setMessage(mContext.getResources().getString(R.string.string_get_song));
        pDialog.setCancelable(false);
        // The delegate is told first, then cancel(true) asks the framework to interrupt
        // doInBackground; a cancelled AsyncTask skips onPostExecute, so GetMp4YtnResult is not
        // called after this.
        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delegate.GetMp4YtCanceled();
                cancel(true);
                dialog.cancel();
            }
        });
        pDialog.show();
    }


    @Override
    protected String doInBackground(String... args) {

        String urlOk="";

        // A stored value of 1 selects page scraping and 2 selects the redirect lookup. Any other
        // value leaves urlOk empty, so the fallback below runs.
        if(Preferencias.getServerMp4(mContext)==1){

            String URI = "https://www.ytpak.com/?component=video&task=view&id=" + args[0];
            // The returned string is ignored; what matters is the cookie field, which must be
            // filled before the page request below.
            getCookieFromConnection("https://www.ytpak.com");


            try {
                urlOk = doHttpUrlConnectionAction(URI);
            } catch (Exception e) {
                e.printStackTrace();
            }

           urlOk= getYtpakMp4FromHtml(urlOk);

        }else if(Preferencias.getServerMp4(mContext)==2){

            return  getMp4FromLocation(args[0]);

        }

        // Reached when the scraping route finds nothing or the stored choice is neither 1 nor 2;
        // the value-2 branch has already returned.
        if(urlOk.equals("")){
            urlOk =  getMp4FromLocation(args[0]);
        }

        return urlOk;
    }

    /**
     * Sends a plain GET only to read its Set-Cookie header into the cookie field. An error before
     * the header is read is printed and leaves the field unchanged.
     */
    private String getCookieFromConnection(String urlGetCookie){

        URL url;
        HttpURLConnection urlConnection = null;

        try {
            url = new URL(urlGetCookie);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            urlConnection.connect();
            cookie=urlConnection.getHeaderField("set-cookie");
            urlConnection.disconnect();

        }catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Downloads the body of desiredUrl as text, ending each line with a newline; the request
     * carries a desktop browser User-Agent and the stored cookie. Any failure is printed and
     * rethrown, and the reader is closed in finally whether or not reading succeeded.
     */
    private String doHttpUrlConnectionAction(String desiredUrl) throws Exception
    {
        URL url;
        HttpURLConnection urlConnection = null;
        BufferedReader in = null;
        try{
            url = new URL(desiredUrl);
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        try {
            //open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Referrer","no-referrer-when-downgrade");
            urlConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36");
            urlConnection.addRequestProperty("Cookie",cookie);

            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            //get the inputstream and read the response
            in =  new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            return sb.toString();
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Splits the page HTML on the word videoplayback and picks one segment according to the
     * segment count and whether Wi-Fi is connected. The segment is cut at its first double quote
     * and appended to the redirector base. That base itself ends in videoplayback, so the word
     * removed by the split is restored.
     */
    private String getYtpakMp4FromHtml(String html){

        Log.v("peticiones", "from server aje");

        // The debug Snackbar appears only when CONSTANTES.DEBUG is true, and it casts mContext to
        // Activity, so with that flag on the task needs an Activity context.
        if(CONSTANTES.DEBUG){
            Snackbar.make(((Activity)mContext).getWindow().getDecorView().findViewById(android.R.id.content),"from server aje", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

        String stringRedirector = "https://redirector.googlevideo.com/videoplayback";
        String stringSplitVideoPlayBack = "videoplayback";
        String  urlSecondPart="";
        String urlOk="";

        String[] videoplaybacks=html.split(stringSplitVideoPlayBack);

        if(Connectivity.isConnectedWifi(mContext)){

            // Example: five occurrences with text after the last give six segments. On Wi-Fi the
            // code then takes segment 2 (the text after the second occurrence), and on other
            // networks segment 3. With three or four segments Wi-Fi takes segment 1, and non-Wi-Fi
            // takes 2 for four and 1 for three.
            if(videoplaybacks.length>4){
                urlSecondPart=videoplaybacks[2].split("\"")[0];
            }else if(videoplaybacks.length > 3) {
                urlSecondPart=videoplaybacks[1].split("\"")[0];
            }else if(videoplaybacks.length > 2) {
                urlSecondPart=videoplaybacks[1].split("\"")[0];
            }

        }else {

            if(videoplaybacks.length>4){
                urlSecondPart=videoplaybacks[3].split("\"")[0];
            }else if(videoplaybacks.length > 3) {
                urlSecondPart=videoplaybacks[2].split("\"")[0];
            }else if(videoplaybacks.length > 2) {
                urlSecondPart=videoplaybacks[1].split("\"")[0];
            }
        }

        urlOk=stringRedirector + urlSecondPart;
        // With two or fewer segments, or a segment that begins with a quote, urlSecondPart stays
        // empty. The result is then cleared to "" instead of the bare base, so the caller's
        // fallback check fires.
        if(urlSecondPart.equals(""))urlOk="";

        return urlOk;
    }


    /**
     * Asks a media host for the id's format-18 file with redirects disabled and returns the
     * Location header of a 301, 302 or 303 reply. Any other status or an I/O error leaves "". The
     * header lookup gives null when a redirect has no Location, and either null or "" sets the
     * static errorServersMp4 flag on reproductorFragment before returning.
     */
    private  String  getMp4FromLocation(String id){

        Log.v("peticiones", "from no aje");

        if(CONSTANTES.DEBUG){
            Snackbar.make(((Activity)mContext).getWindow().getDecorView().findViewById(android.R.id.content),"from no aje", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

        InputStream is = null;
        HttpURLConnection urlConnection = null;
        String urlVideo="http://media-host.example/ytgetvideoinfo/getvideo.mp4?videoid="+id+"&format=18";
        String urlOk="";

        try{

            URL url = new URL(urlVideo);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so the redirect target can be read from the Location
            // header instead of being fetched.
            urlConnection.setInstanceFollowRedirects(false);

            boolean redir=false;
            int response=urlConnection.getResponseCode();


            // getResponseCode sends the request; a 200 reply leaves urlOk empty, because only a
            // redirect's Location counts as a result.
            if(response!=HttpURLConnection.HTTP_OK){
                if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM
                        || response == HttpURLConnection.HTTP_SEE_OTHER) redir = true;
                Log.v("doInBackground","Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
            }

            if (redir) {
                urlOk = urlConnection.getHeaderField("Location");
            }



        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            if (urlConnection != null) urlConnection.disconnect();
            try {
                if(is!=null){
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(urlOk==null || urlOk.equals("")){
            reproductorFragment.errorServersMp4=true;
        }



        return urlOk;
    }


    /**
     * Downloads the page without cookie or custom headers and joins its lines with no separator.
     * It then splits on the full redirector base rather than the word videoplayback, choosing the
     * segment by the same count and Wi-Fi rule as getYtpakMp4FromHtml. An empty pick returns ""
     * and stores server choice 2 through Preferencias.saveServerMp4.
     */
    private String  getYtpakMp4(String id){


        URL url;
        HttpURLConnection urlConnection;

        String      url_id="https://www.ytpak.com/?component=video&task=view&id=" + id;
        String      stringRedirector="https://redirector.googlevideo.com/videoplayback";
        String      urlOk="";
        InputStream is = null;
        String fin="";

        try{

            url = new URL(url_id);
            urlConnection = (HttpURLConnection) url.openConnection();

            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String html=convertToString(in);

                String[] videoplaybacks=html.split(stringRedirector);

                if(Connectivity.isConnectedWifi(mContext)){

                    if(videoplaybacks.length>4){
                        fin=videoplaybacks[2].split("\"")[0];
                    }else if(videoplaybacks.length > 3) {
                        fin=videoplaybacks[1].split("\"")[0];
                    }else if(videoplaybacks.length > 2) {
                        fin=videoplaybacks[1].split("\"")[0];
                    }

                }else {

                    if(videoplaybacks.length>4){
                        fin=videoplaybacks[3].split("\"")[0];
                    }else if(videoplaybacks.length > 3) {
                        fin=videoplaybacks[2].split("\"")[0];
                    }else if(videoplaybacks.length > 2) {
                        fin=videoplaybacks[1].split("\"")[0];
                    }
                }

            } finally {
                // This disconnect runs even when reading or splitting throws. The outer catches
                // then print the error, and fin stays "".
                urlConnection.disconnect();
            }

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


        urlOk=stringRedirector + fin;
        if(fin.equals("")){
            urlOk="";
            Preferencias.saveServerMp4(mContext,2);
        }

        return urlOk;
    }



    /**
     * Requests the video page with redirects disabled and a desktop User-Agent, returning the
     * Location of a 301, 302 or 303 reply. A 200 reply or an error gives "". A null or empty
     * result calls Preferencias.setDoGetMp3 with true.
     */
    private String  getYtpakMp4FromLocation(String id){

        InputStream is = null;
        HttpURLConnection urlConnection = null;
        String      url_id="https://www.ytpak.com/?component=video&task=view&id=" + id;
        String  urlOk="";

        try{

            URL url = new URL(url_id);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36");


            boolean redir=false;
            int response=urlConnection.getResponseCode();


            if(response!=HttpURLConnection.HTTP_OK){
                if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM
                        || response == HttpURLConnection.HTTP_SEE_OTHER) redir = true;
                Log.v("doInBackground","Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
            }

            if (redir) {
                urlOk = urlConnection.getHeaderField("Location");
            }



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

        if(urlOk==null || urlOk.equals("")){
            Preferencias.setDoGetMp3(mContext,true);
        }

        return urlOk;
    }




    /**
     * Runs on the UI thread only after a run that was not cancelled. The URL it hands over may be
     * "" or null when every route tried has failed.
     */
    @Override
    protected void onPostExecute(String urlOk) {
        getting=false;
        if (pDialog != null) pDialog.dismiss();
        delegate.GetMp4YtnResult(urlOk);
    }



    /**
     * Reads the stream to its end and concatenates the lines with their line breaks removed, so
     * text split across lines is joined directly.
     */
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
     * GetMp4YtnResult receives the outcome of a completed run, and GetMp4YtCanceled receives the
     * cancel-button press; both arrive on the UI thread.
     */
    public interface AsyncResponse {
        void GetMp4YtnResult(String result);
        void GetMp4YtCanceled();
    }


    /**
     * The JavascriptInterface annotation lets page script call processHTML once an instance is
     * registered with a WebView; the method only logs the HTML it receives.
     */
    public class LoadListener {

        @JavascriptInterface
        public void processHTML(String html) {

            Log.e("result", html);
        }
    }


}
