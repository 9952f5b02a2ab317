/*
 * Runs one HTTP GET on a background thread with the Apache client and returns the response body as
 * a string, showing a modal progress dialog with a cancel button meanwhile. The body, or null
 * after a caught failure, goes to the delegate's resultGetString in onPostExecute. A cancel press
 * calls the delegate's cancel instead.
 */
package asyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.renviria.youear.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import utils.Utils;

public class HttpGetStringAsync extends AsyncTask<String, Void,String> {



    private ProgressDialog pDialog;

    /**
     * Must be set before execute, because the cancel button and onPostExecute call it without a
     * null check.
     */
    public AsyncResponseHttpGetStringAsync delegate = null;

    private final Context mContext;

    public  HttpGetStringAsync(Context c){
        mContext=c;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        pDialog =new ProgressDialog(mContext);
        pDialog.setCancelable(false);
        pDialog.setMessage(mContext.getResources().getString(R.string.buscando));
        pDialog.setCancelable(false);
        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After cancel(true) the AsyncTask framework skips onPostExecute, so
                // resultGetString is not delivered for this run.
                delegate.cancel();
                cancel(true);
                dialog.cancel();
            }
        });
        pDialog.show();
    }

    @Override
    protected void onPostExecute(String json) {
        if (pDialog != null) pDialog.dismiss();
        delegate.resultGetString(json);

    }

    @Override
    protected String doInBackground(String... uri) {

        String uriString=uri[0];
        // null on a failure, so the delegate can tell an error from an empty body.
        String jsonStringResponse=null;

        // A new client is created for each call. Shutting down its connection manager in finally
        // releases its connections both on success and after each caught failure.
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet request = new HttpGet(uriString);
            HttpResponse response = httpclient.execute(request);
            InputStream is =  response.getEntity().getContent();
            jsonStringResponse = Utils.convertToString(is);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return  jsonStringResponse;
    }


    public interface AsyncResponseHttpGetStringAsync {
        void resultGetString(String result);
        void cancel();
    }
}
