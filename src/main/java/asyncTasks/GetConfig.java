/*
 * Fetches a remote JSON configuration over HTTP in the background and copies its fields into
 * Preferencias so other code can read them later. getConfig opens the connection, reads the whole
 * body as one string through convertToString, parses it and saves each value. doInBackground
 * returns nothing and no callback is made. Every failure is only logged, leaving the stored
 * preferences unchanged.
 */
package asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renviria.youear.CONSTANTES;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Preferencias;

public class GetConfig extends AsyncTask<Void, Void, Void> {
    private final Context mContext;

    public GetConfig(Context context) {
        this.mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        getConfig();
        return null;
    }

    private void getConfig(){
        String urlJson = "https://appconfig.example/configyouyt.json";
        HttpURLConnection huc;
        InputStream is = null;
        try {
            huc = (HttpURLConnection) (new URL(urlJson).openConnection());
            try {

                is = new BufferedInputStream(huc.getInputStream());

                String json = convertToString(is);

                JSONObject ConfigJson = new JSONObject(json);

                // All eleven keys are read before any save, so a missing or wrongly typed key
                // throws JSONException before Preferencias is touched and no partial update
                // happens.
                Boolean getmp3 = ConfigJson.getBoolean("getmp3");
                Boolean getmp3UptoDown = ConfigJson.getBoolean("getmp3UptoDown");
                Integer tiempoTappx = ConfigJson.getInt("tiempotappx");
                Integer serverMp4 = ConfigJson.getInt("servermp4");
                Boolean admobOrTappx = ConfigJson.getBoolean("admobOrTappx");
                Boolean mostraryouearmusica = ConfigJson.getBoolean("mostraryouearmusica");
                Integer serveradv = ConfigJson.getInt("serveradv");
                Boolean longpressdownavailable = ConfigJson.getBoolean("longpressdownavailable");
                String admobbanner = ConfigJson.getString("admobbanner");
                String admobinterstitial = ConfigJson.getString("admobinterstitial");
                String tappxinterstitial = ConfigJson.getString("tappxinterstitial");

                // Only one of the two mp3 flags is stored, chosen by the CONSTANTES.FORUPTODOWN
                // constant; the other is read but discarded.
                if (CONSTANTES.FORUPTODOWN)
                {
                    Preferencias.setDoGetMp3(mContext, getmp3UptoDown);
                }
                else {
                    Preferencias.setDoGetMp3(mContext, getmp3);
                }
                Preferencias.setTiempoIntersitialTappx(mContext, tiempoTappx);
                Preferencias.saveServerMp4(mContext, serverMp4);
                Preferencias.setadmobOrTappx(mContext, admobOrTappx);
                Preferencias.setMostraryouearmusica(mContext, mostraryouearmusica);
                Preferencias.setServeradv(mContext, serveradv);
                Preferencias.setLongpressdownavailable(mContext, longpressdownavailable);
                Preferencias.setTappxinterstitial(mContext, tappxinterstitial);
                Preferencias.setAdmobbanner(mContext, admobbanner);
                Preferencias.setAdmobinterstitial(mContext, admobinterstitial);
            } catch (JSONException je) {
                je.printStackTrace();
            } finally {
                // The inner finally disconnects even after a JSON error. The stream is closed by
                // the outer finally, which also runs when openConnection fails while is is still
                // null.
                huc.disconnect();
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    private String convertToString(InputStream inputStream) throws IOException{
        StringBuilder builder = new StringBuilder();
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        // readLine strips line terminators, so lines are concatenated directly; for JSON this only
        // removes whitespace between tokens.
        while ((line = bufferedreader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }
}
