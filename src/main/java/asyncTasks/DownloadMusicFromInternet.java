/*
 * Downloads one Cancion's audio to external storage while a modal horizontal progress dialog is
 * shown, then records the song in DescargasBD. onPreExecute builds the dialog. doInBackground
 * picks the source URL by server code, follows one redirect, streams bytes into /DCIM/youear/ and
 * updates progress. onPostExecute dismisses the dialog and reports the Boolean outcome to
 * delegate. Only the first Cancion passed to execute() is used. The descargando flag is set in
 * onPreExecute and cleared in onPostExecute or on a caught URL or I/O error.
 */
package asyncTasks;

import Descargas.DescargasBD;

import Modelo.Cancion;

import CynoRo.CynoRo_2;

import ProxySoundCloud.ProxySoundCloud_2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.renviria.youear.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadMusicFromInternet extends AsyncTask<Cancion, String, Boolean>{
    private final Context mContext;
    public boolean descargando = false;
    private ProgressDialog pDialog;
    public int progressDown = 0;
    private final ProxySoundCloud_2 psc = new ProxySoundCloud_2();
    private final CynoRo_2 cynoRo = new CynoRo_2();
    public AsyncResponse delegate = null;
    private DescargasBD dbd;

    public DownloadMusicFromInternet(Context context) {
        this.mContext = context;
        dbd = new DescargasBD(mContext);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        descargando = true;
        Log.v("DownSong", "onPreExecute: Descargando");

        pDialog = new ProgressDialog(mContext);
        pDialog.setIndeterminate(false);
        pDialog.setMessage(mContext.getResources().getString(R.string.descargas_descargando));
        pDialog.setMax(100);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setCancelable(false);
        // Cancel informs the delegate first, then cancel(true) interrupts the background thread.
        // The read loop checks isCancelled(), and when it exits that way the partial file is
        // deleted below. After cancellation AsyncTask does not run onPostExecute, so
        // descargaFinalizada is not called.
        pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delegate.descargaCancelada();
                DownloadMusicFromInternet.this.cancel(true);
                dialog.cancel();
            }
        });

        pDialog.show();

    }

    @Override
    protected Boolean doInBackground(Cancion... c) {
        Boolean downOk = false;
        boolean descargas = false;
        InputStream is = null;
        try
        {
            Cancion cAux = c[0];
            URL url = new URL("http://www.google.es");

            // Server codes 1 and 2 download the Cancion's video URL directly, code 0 asks the
            // SoundCloud proxy for an mp3 URL by song id, and any other code keeps the initial
            // URL.
            if (cAux.getServer() == 1 || cAux.getServer() == 2)
            {
                url = new URL(cAux.getVideoUrl());
            }
            else if (cAux.getServer() == 0)
            {
                url = new URL(psc.ObtenerMp3(cAux.getId()));
            }

            String nombreFichero = cAux.getFile();

            HttpURLConnection huc;

            is = url.openStream();

            huc = (HttpURLConnection) url.openConnection();
            // Redirects are turned off on this connection so a 301, 302 or 303 reply can be seen
            // and followed by hand below; only one hop is followed.
            huc.setInstanceFollowRedirects(false);

            boolean redirect=false;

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
            if (redirect) {

                // get redirect url from "location" header field
                String newUrl = huc.getHeaderField("Location");
                if (cAux.getServer() == 2)
                {
                    newUrl="http:"+newUrl;
                }

                // open the new connection again
                URL newURL = new URL(newUrl);
                is.close();
                huc.disconnect();
                huc = (HttpURLConnection) newURL.openConnection();
                is = newURL.openStream();
            }

            int size = huc.getContentLength();

            // Downloading needs a known Content-Length, because progress divides by size. A -1
            // length skips the write entirely and the task returns false.
            if (huc != null && size != -1)
            {
                descargas = true;
            }

            if (size == -1)
            {
                Log.v("DownSong", "Size: " + String.valueOf(size));
            }

            if (descargas)
            {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + "/DCIM/youear/");
                dir.mkdirs();

                File file = new File(dir, nombreFichero);
                // Canonical paths keep the file inside dir: a name such as ../x.mp3 resolves
                // outside it and throws IOException, so the task returns false.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                {
                    throw new IOException("Invalid file name: " + nombreFichero);
                }

                FileOutputStream fos = new FileOutputStream(file);

                byte byteBuffer[] = new byte[1024];

                int len1 = 0;

                long total = 0;

                if (is != null)
                {
                    while ((len1 = is.read(byteBuffer)) > 0 && !isCancelled())
                    {
                        total += len1;
                        // total is a long, so total*100 does not overflow for large files; for
                        // example, 512000 of 2048000 bytes gives 25.
                        progressDown = (int) ((total * 100) / size);
                        Log.v("DownSong", "Leyendo datos: " + String.valueOf(progressDown));
                        pDialog.setProgress(progressDown);

                        fos.write(byteBuffer, 0, len1);
                    }
                }

                // Success needs a loop that was not cancelled and progress above zero. An empty
                // body leaves progressDown at 0, so the file is closed and deleted.
                if (fos != null && !isCancelled() && progressDown > 0)
                {
                    fos.close();
                    downOk = true;
                    // The Cancion's file field is replaced by the saved absolute path, then the
                    // record is updated if its id already exists or inserted otherwise.
                    cAux.setFile(file.getAbsolutePath());
                    if (dbd.recuperarCANCION(cAux.getId())!=null)
                    {
                        dbd.modificarCANCIONOBJ(cAux);
                    }
                    else {
                        dbd.insertarCANCIONOBJ(cAux);
                    }
                }
                else
                {
                    downOk = false;
                    fos.close();
                    file.delete();
                }
            }
        }
        catch (MalformedURLException mue) {
            mue.printStackTrace();
            descargando = false;
        }
        catch (IOException ioe)
        {
            // Errors are only logged and downOk stays false, so onPostExecute still dismisses the
            // dialog and reports failure.
            descargando = false;
            ioe.printStackTrace();
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
            }
        }
        return downOk;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        Log.v("DownSong", "onProgressUpdate: " + progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean downOk) {

        descargando = false;
        Log.v("DownSong", "Descargada");
        if (pDialog != null)
            pDialog.dismiss();

        delegate.descargaFinalizada(downOk);
    }

    public interface AsyncResponse {
        void descargaFinalizada(Boolean downOk);
        void descargaCancelada();
    }
}
