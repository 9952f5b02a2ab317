package Services;

import Modelo.Cancion;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import asyncTasks.getTinyUrlAsync;

import com.renviria.youear.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import utils.CodeUrl;

/**
 * Shares songs as a link that reopens them in the app: the songs' JSON goes into the link, the
 * link is shortened and sent with the titles through the system's ACTION_SEND chooser.
 */
public class SocialShare implements getTinyUrlAsync.AsyncResponseTinyUrl {

    public static final String PARAM_CANCIONES = "lista";
    /**
     * Scheme and host of the link; ScreenSlidePagerActivity's intent filter opens it.
     */
    public static final String URL_CANCIONES = "musica://canciones?" + PARAM_CANCIONES + "=";

    private final Activity mActivity;
    private ArrayList<Cancion> canciones;
    private String urlLarga;

    public SocialShare(Activity activity) {
        mActivity = activity;
    }

    public void LanzarActionSend(ArrayList<Cancion> canciones) {
        if (canciones == null || canciones.size() == 0) return;
        this.canciones = canciones;
        try {
            urlLarga = URL_CANCIONES + URLEncoder.encode(CodeUrl.getSchemeUrl(canciones), "utf-8");
            getTinyUrlAsync tinyUrl = new getTinyUrlAsync(mActivity);
            tinyUrl.delegate = this;
            tinyUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlLarga);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The long link is sent when shortening gave nothing.
     */
    @Override
    public void urlAcortada(String url) {
        String enlace = (url == null || url.equals("")) ? urlLarga : url;
        StringBuilder texto = new StringBuilder();
        for (Cancion c : canciones) {
            texto.append(c.getTitulo());
            if (c.getGrupo() != null && !c.getGrupo().equals("")) texto.append(" - ").append(c.getGrupo());
            texto.append("\n");
        }
        texto.append(enlace);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getResources().getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, texto.toString());
        mActivity.startActivity(Intent.createChooser(sendIntent, mActivity.getResources().getString(R.string.compartir)));
    }
}
