/*
 * Resolves a downloadable audio URL for a video id on a background thread while a progress dialog
 * is shown, then hands the URL to a callback. onPreExecute shows the dialog, doInBackground runs
 * getYtMp3 on params[0], and onPostExecute dismisses the dialog and calls the delegate; the
 * dialog's cancel button instead calls the delegate's cancel hook and cancels the task. getYtMp3
 * reads a key from a converter page and then polls a status endpoint, with isCancelled() as the
 * way out. The other resolvers follow the same scrape, redirect and poll pattern against other
 * pages. The delegate is called without a null check, so it must be assigned before execute() is
 * called.
 */
package asyncTasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renviria.youear.CONSTANTES;
import com.renviria.youear.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String parameter is the video id and the String result is the resolved URL, or an empty
 * string when nothing could be parsed.
 */
public class GetMp3FromLocation extends AsyncTask<String, String, String> {
    /**
     * Set to true in onPreExecute and back to false in onPostExecute, so callers can tell whether
     * a run has started and not yet delivered its result.
     */
    public boolean getting = false;
    public int progressDown = 0;
    /**
     * Receives either the result or the cancel notice; it is used from the UI thread in both
     * cases.
     */
    public AsyncResponse delegate = null;
    /**
     * Used for the dialog, string resources and the main looper; the debug branch in getYtMp3
     * casts it to Activity, so it must be an Activity when CONSTANTES.DEBUG is on.
     */
    private final Context mContext;
    private JSONArray CancionesJson = null;
    private JSONObject CancionJson = null;
    private ProgressDialog pDialog;


    /**
     * GetMp3FromLocationResult gets the URL, possibly empty; GetMp3FromLocationCanceled is called
     * only from the dialog's cancel button, before the task is cancelled.
     */
    public interface AsyncResponse {
        void GetMp3FromLocationResult(String results);

        void GetMp3FromLocationCanceled();
    }

    public GetMp3FromLocation(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        getting = true;
        pDialog = new ProgressDialog(mContext);
        // Not cancelable, so the back key cannot close the dialog; only the negative button below
        // or onPostExecute ends it.
        pDialog.setCancelable(false);
        pDialog.setMessage(mContext.getResources().getString(R.string.string_get_song));
        pDialog.setCancelable(false);
        // The delegate is told first, then cancel(true) interrupts the worker thread: a
        // Thread.sleep in the polling loop throws, the generic catch swallows it, and the loop
        // condition sees isCancelled() and stops. onPostExecute is then skipped by AsyncTask.
        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                delegate.GetMp3FromLocationCanceled();
                cancel(true);
                dialogInterface.cancel();
            }
        });
        pDialog.show();
    }


    @Override
    protected String doInBackground(String... params) {
        // Only the first parameter is read; executing with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        String result = getYtMp3(params[0]);
        return result;
    }

    /**
     * Fetches the page for the id and cuts out one playback URL that follows the fixed prefix. The
     * text after that prefix, up to the next double quote, is appended to the prefix. On a network
     * error, or with fewer than two matches, the bare prefix is returned, so the result is never
     * empty.
     */
    private String getYtpakMp4(String Id) {
        String urlJson = "https://www.ytpak.com/?component=video&task=view&id=" + Id;
        String stringRedirector = "https://redirector.googlevideo.com/videoplayback";
        String urlSecondPart = "";
        URL url = null;
        try {
            url = new URL(urlJson);
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            try {
                InputStream in = new BufferedInputStream(huc.getInputStream());

                String jsonContent2 = convertToString(in);

                // Pick one of the playback URL fragments found in the page
                String[] videoplaybacksSplit = jsonContent2.split(stringRedirector);
                // The split length is one more than the number of matches in the page. With three
                // matches in the text the length is 4, so the second branch takes index 2, the
                // text after the second match.
                if (videoplaybacksSplit.length > 4) {
                    urlSecondPart = videoplaybacksSplit[3].split("\"")[0];
                } else if (videoplaybacksSplit.length > 3) {
                    urlSecondPart = videoplaybacksSplit[2].split("\"")[0];
                } else if (videoplaybacksSplit.length > 2) {
                    urlSecondPart = videoplaybacksSplit[1].split("\"")[0];
                }
            } finally {
                huc.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String url2 = stringRedirector + urlSecondPart;
        Log.v("fromlocation", "getmp4");
        return url2;
    }

    /**
     * Two phases: read a key from the watch page, then repeatedly request the fetch endpoint with
     * that key until it reports completion or an error. Returns the last URL parsed from a
     * response, or an empty string if none parsed.
     */
    private String getYtMp3(String Id) {
        String result = "";
        String resultUrl = "";
        String myUrl = "http://embed.yt-mp3.com/watch?v=" + Id + "&f=mp3";
        String myUrl3 = "http://embed.yt-mp3.com/fetch?v=" + Id + "&referrer=&apikey=";
        Log.v("peticiones", "from mp3");

        Boolean ok = false;
        URL url = null;
        try {
            url = new URL(myUrl);
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            try {
                InputStream in = new BufferedInputStream(huc.getInputStream());

                // Read the api key embedded in the page
                String jsonContent2 = convertToString(in);
                // The key is the text between "apikey":" and the next double quote. If the marker
                // is absent, result stays empty and the fetch URL ends with apikey= and nothing
                // after it.
                String[] apikeySplit = jsonContent2.split("\"apikey\":\"");
                if (apikeySplit.length > 1) {
                    result = apikeySplit[1].split("\"")[0];
                }
            } finally {
                huc.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Poll until the conversion is finished
        while (!ok && !isCancelled()) {
            try {
                String jsonContent2 = doHttpUrlConnectionAction(myUrl3 + result);
                // Matching uses a lowercased copy, but the parsing below splits the original text,
                // so its markers are case-sensitive.
                if (jsonContent2.toLowerCase().contains("\"status\":\"error\"")) {
                    ok = true;
                }
                if (jsonContent2.toLowerCase().contains("\"status\":\"timeout\"")) {
                    ok = false;
                    Thread.sleep(2000, 0);
                    Log.v("statusMp3", "being converted");
                }
                if (jsonContent2.toLowerCase().contains("\"progress\":100")) {
                    ok = true;
                } else if (!ok) {
                    // an error status ends the polling
                    ok = false;
                    Thread.sleep(3000, 0);
                    Log.v("statusMp3", "being converted");
                }
                // A response without "progress" or "expires_in" throws here or below. The empty
                // catch swallows it, and the loop repeats while ok is still false; a failed
                // request ends the polling.
                System.out.println(jsonContent2.split("progress")[1].substring(0, 5));
                if(jsonContent2.toLowerCase().contains("\"status\":\"ok\"")){
                    System.out.println("Status ok");
                }

                String urlPart = jsonContent2.split("expires_in")[1].split("\",\"video_url")[0];
                String[] split = urlPart.split("url\":\"");
                resultUrl = "http:" + split[1];
            } catch (IOException e) {
                // doHttpUrlConnectionAction rethrows every failure. Network errors stop the loop
                // here; parse errors and interrupted sleeps fall to the next catch, and the loop
                // condition decides.
                ok = true;
            } catch (Exception e) {
            }
        }

        if (CONSTANTES.DEBUG) {
            // This cast throws ClassCastException if the context is not an Activity.
            View decorView = ((Activity) mContext).getWindow().getDecorView();
            View rootView = decorView.findViewById(android.R.id.content);
            Snackbar.make(rootView, "from mp3", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

        }

        return resultUrl;
    }


    /**
     * Two independent paths: a WebView on the UI thread loads the page and passes its HTML to
     * LoadListener, while this thread makes two plain requests. The return value comes only from
     * the second request: the Location header of a 301, 302 or 303 response, otherwise an empty
     * string.
     */
    private String getYt2mp3(String idYoutube) {
        String result = "";
        String referer = "https://www.yt-download.org/api-console/audio/" + idYoutube;
        String redirectorUrl = "https://www.yt-download.org/api-console/audio/" + idYoutube;

        try {
            // The WebView must be created and used on the main thread, so its setup is posted to
            // the main looper and this method does not wait for it.
            Handler uiHandler = new Handler(mContext.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebView myWebView = new WebView(mContext);
                    myWebView.getSettings().setJavaScriptEnabled(true);

                    // The name HTMLOUT must match the window.HTMLOUT object used by the script
                    // injected in onPageFinished.
                    myWebView.addJavascriptInterface(new LoadListener(), "HTMLOUT");

                    myWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {

                        }
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // When the page finishes loading, the whole document markup, wrapped
                            // in an html tag, is sent to processHTML.
                            view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                        }
                    });

                    myWebView.loadUrl(redirectorUrl);
                }
            });

        } catch (Exception e) {
            Log.v("","");
        }

        URL url = null;
        String cookie = "";
        try {
            url = new URL(redirectorUrl);
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            // With redirects disabled, the 3xx response itself is returned, so its headers stay
            // readable.
            huc.setInstanceFollowRedirects(false);
            huc.setRequestProperty("Accept-Language", "en");
            huc.setRequestProperty("referer", referer);
            huc.connect();
            // This first request exists only to capture the Set-Cookie header, which is sent back
            // on the second request.
            cookie = huc.getHeaderField("set-Cookie");
            huc.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        try {
            url = new URL(redirectorUrl);
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            huc.setInstanceFollowRedirects(false);
            huc.setRequestProperty("Accept-Language", "en");
            huc.setRequestProperty("referer", referer);
            if (cookie != "") {
                huc.setRequestProperty("Cookie", cookie);
            }
            int status = huc.getResponseCode();
            boolean redirect = false;
            // Any status other than 200 is logged, but only 301, 302 and 303 set the result. For
            // example, 302 returns the Location header verbatim, while 404 or 200 leave it empty.
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
                Log.v("doInBackground", "Server returned HTTP " + huc.getResponseCode() + " " + huc.getResponseMessage());
            }
            if (redirect == true) {
                result = huc.getHeaderField("Location");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Scrapes a download link from the page, then resolves one redirect, then polls the link until
     * the reply no longer says it is being converted. Returns the final link, or an empty string
     * if no link was found in the page.
     */
    private String getYoutubeinmp3(String Id) {
        final String url = "http://www.youtubeinmp3.com/download/?video=https://www.youtube.com/watch?v=";
        String myUrl = url + Id;
        String result = "";
        InputStream is = null;
        Boolean ok = false;
        URL url2 = null;
        // result was just set to empty, so this block always runs.
        if (result.equals("")) {
            try {
                url2 = new URL(myUrl);
                HttpURLConnection huc = (HttpURLConnection) url2.openConnection();
                try {
                    InputStream in = new BufferedInputStream(huc.getInputStream());

                    // Extract the download link from the page
                    String jsonContent2 = convertToString(in);
                    // The link is the text after /download/get/ up to the next "> pair, appended
                    // to a fixed absolute prefix.
                    String[] resultDownGet = jsonContent2.split("/download/get/");
                    if (resultDownGet.length > 1) {
                        String[] resultadoS = resultDownGet[1].split("\">");
                        result = "http://www.youtubeinmp3.com/download/get/" + resultadoS[0];
                    }
                } finally {
                    huc.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!result.equals("")) {
            URL downloadUrl = null;
            try {
                // Create a connection.
                downloadUrl = new URL(result);
                is = downloadUrl.openStream();

                HttpURLConnection huc = (HttpURLConnection) downloadUrl.openConnection();
                try {
                    // This must be set before getResponseCode, which performs the connection.
                    huc.setInstanceFollowRedirects(false);
                    boolean redirect = false;
                    int status = huc.getResponseCode();

                    if (status != HttpURLConnection.HTTP_OK)
                        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                || status == HttpURLConnection.HTTP_MOVED_PERM
                                || status == HttpURLConnection.HTTP_SEE_OTHER)
                            redirect = true;

                    if (redirect == true) {
                        String newUrl = huc.getHeaderField("Location");
                        result = "http:" + newUrl;
                    }
                } finally {
                    huc.disconnect();
                }
            } catch (MalformedURLException mue) {
                mue.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ioe) {
                    // just going to ignore this one
                }
            }

            // Poll until the conversion is finished
            while (!ok) {
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpGet request = new HttpGet(result);
                    Log.v("urlOk", result);
                    InputStream responseStream = null;
                    HttpResponse response = httpclient.execute(request);
                    responseStream = response.getEntity().getContent();

                    // Only about the first 100 characters are read, so the marker text must appear
                    // at the start of the body.
                    String jsonContent = convertToStringLimit(responseStream);
                    if (jsonContent.contains("being converted")) {
                        ok = false;
                        Thread.sleep(1000, 0);
                        Log.v("statusMp3", "being converted");
                    } else {
                        ok = true;
                    }


                } catch (ClientProtocolException e) {
                    ok = true;
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ok = true;
                }


            }
        }
        return result;
    }

    /**
     * Sends urlParameters as a form-encoded POST body and returns the response, or null on any
     * exception; the connection is disconnected on every path. writeBytes keeps only the low byte
     * of each char, so the parameters need to be ASCII already encoded for a form.
     */
    public static String excutePost(String targetURL, String urlParameters) {
        URL url;
        HttpURLConnection connection = null;
        try {
            //Create connection
            url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");


            connection.setRequestProperty("Content-Language", "en-US");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream (
                    connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            //Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            while((line = rd.readLine()) != null) {
                response.append(line);
                // Each line ends with a carriage return, so a body "a\nb" comes back as "a\rb\r".
                response.append('\r');
            }
            rd.close();
            return response.toString();

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {

            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Performs a GET with a 15 second read timeout and returns the body with each line ending in a
     * newline. Each failure is printed and rethrown unchanged, so callers can tell IOException
     * apart from other errors; the reader is closed in finally.
     */
    private String doHttpUrlConnectionAction(String desiredUrl) throws Exception {

        URL url = null;
        BufferedReader reader = null;
        StringBuilder stringBuilder;

        try {
            // create the HttpURLConnection
            try {
                url = new URL(desiredUrl);
            }catch(Exception ex){
                ex.printStackTrace();
                throw ex;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // just want to do an HTTP GET here
                connection.setRequestProperty("Referrer", "no-referrer-when-downgrade");
                connection.setRequestMethod("GET");

                // give it 15 seconds to respond
                connection.setReadTimeout(15 * 1000);
                connection.connect();

                // read the output from the server
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                stringBuilder = new StringBuilder();

            }catch(Exception ex){
                ex.printStackTrace();
                throw ex;
            }

            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                return stringBuilder.toString();
            }catch(Exception ex){
                ex.printStackTrace();
                throw ex;
            }

        } finally {
            // close the reader; this can throw an exception too, so
            // wrap it in another try/catch block.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String results) {
        // AsyncTask runs this on the UI thread only when the task was not cancelled; results may
        // be an empty string.
        getting = false;
        if (pDialog != null) {
            // dismiss the progress dialog
            pDialog.dismiss();
        }
        // Pass the result back to the delegate
        delegate.GetMp3FromLocationResult(results);
    }

    /**
     * readLine strips line endings and none are added back, so "a\nb" becomes "ab"; a marker split
     * across lines in the source still matches after joining.
     */
    private String convertToString(InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        String line = "";
        while ((line = br.readLine()) != null)
            sb.append(line);

        return sb.toString();
    }

    /**
     * The length is checked only after each readLine, so the result can pass 100 characters. For
     * example, 90 characters followed by a 50-character line give 140, and the next line read is
     * then dropped.
     */
    private String convertToStringLimit(InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        String line = "";
        while (((line = br.readLine()) != null) && (sb.length() < 100))
            sb.append(line);

        return sb.toString();
    }

    /**
     * Registered on the WebView as HTMLOUT; the WebView calls processHTML from its own background
     * thread, not the UI thread, and the method only logs the markup.
     */
    public class LoadListener {
        @JavascriptInterface
        public void processHTML(String html) {
            Log.e("result", html);
            //html will contain the HTML code wrapped in an <html> tag
        }
    }
}
