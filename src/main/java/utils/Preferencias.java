/*
 * Stores the app's settings as named values in one private SharedPreferences file, with a static
 * getter and setter per key. Each setter writes with commit(), which writes to storage
 * synchronously on the calling thread, and each getter reads the key only if it exists and
 * otherwise returns a fixed default. One group of methods keeps a search history under numbered
 * keys, newest at slot 0, skipping strings already present. One string field is kept only in
 * memory and never written to the file.
 */
package utils;

import Modelo.ColorSuggestion;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Preferencias {

    /**
     * Each string is the key inside the PREFS_NAME file. Renaming one leaves values already stored
     * under the old key unread. The public ones can also be used directly by other classes.
     */
    public static final String DIAINICIO = "DIAINICIO";
    /**
     * Only a prefix: history keys are built by appending the slot number, giving SUGG0 through
     * SUGG4, plus SUGG5 when the history shifts.
     */
    public static final String SUGGEST = "SUGG";
    public static final String SOLOWIFI = "SOLOWIFI";
    /**
     * Written by both savePreferences and saveServerId, and read by getIdServer.
     */
    public static final String SERVERSELECTEDSAVE = "SERVERSELECTED";
    public static final String INFOINICIO = "INFOINICIO";
    public static final String QUERYSAVE = "QUERYSEARCH";
    /**
     * Stored as a string, not an int, by savePreferences.
     */
    public static final String PAGNUMSAVE = "PAGNUM";
    /**
     * Name of the single preferences file that every method here opens.
     */
    public static final String PREFS_NAME = "DATOSINICIO";
    public static final String COMPARTIDOAPP = "COMPARTIDOAPP";
    public static final String NOINTERSTITIAL = "NOINTERSTITIAL";
    public static final String NODESCARGAS = "NODESCARGAS";
    public static final String FAVOURITEDELETE = "FDELETE";
    public static final String TOP10PLAYED = "TOP10PLAYED";
    public static final String TOP10SHARED = "TOP10SHARED";
    public static final String SAVEDAYCONFIG = "SAVEDAYCONFIG";
    public static final String SAVEDAY = "SAVEDAY";
    public static final String CANCIONESSAVE = "CANCIONESLISTVIEW";
    public static final String SERVERMP4 = "SERVERMP4";
    public static final String GETMP3 = "GETMP3";
    public static final String MILITAPPXINTER = "MILITAPPXINTER";

    //VARIABLE PARA REVISAR SI PONGO ADMOB O TAPPX
    private static final String GETADMOBORTAPPX = "GETADMOBORTAPPX";
    private static final String GETMOSTRARYOUEAR = "GETMOSTRARYOUEAR";
    private static final String LONGPRESSDOWNAVAILABLE = "LONGPRESSDOWNAVAILABLE";

    private static final String SERVERADV = "SERVERADV";

    private static final String TAPPXINTERSTITIAL = "TAPPXINTERSTITIAL";
    private static final String ADMOBBANNER = "ADMOBBANNER";
    private static final String ADMOBINTERSTITIAL = "ADMOBINTERSTITIAL";

    /**
     * Lives only in process memory; nothing here saves it to the preferences file, so it is an
     * empty string again after each process start.
     */
    public static String CookieGoear = "";

    /**
     * commit() blocks until the value is written and returns a success flag, which is not read
     * here. The same write pattern is used by every setter in the class.
     */
    public static void saveDiaConfig(Context mContext, int dia) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SAVEDAYCONFIG, dia);
        editor.commit();
    }

    /**
     * Returns 0 both when nothing was saved and when 0 was saved, so the two cases look the same
     * to a caller.
     */
    public static Integer getDiaConfig(Context mContext) {
        Integer Id;
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Id = 0;
        if (sp.contains(SAVEDAYCONFIG)) {
            // The int is boxed into the Integer result. Both branches assign a number, so the
            // result is never null.
            Id = sp.getInt(SAVEDAYCONFIG, 0);
        }
        return Id;
    }

    /**
     * Any int is accepted, including zero or negative values; no range is checked here or in the
     * getter.
     */
    public static void setTiempoIntersitialTappx(Context mContext, int mili) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(MILITAPPXINTER, mili);
        editor.commit();
    }

    public static Integer getTiempoIntersitialTappx(Context mContext) {
        Integer Id;
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Id = 20000; //POR DEFECTO 20 SEGUNDOS
        if (sp.contains(MILITAPPXINTER)) {
            Id = sp.getInt(MILITAPPXINTER, 20000);
        }
        return Id;
    }

    /**
     * Reads as false until setDoGetMp3 stores a value.
     */
    public static boolean getDoGetMp3(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean doGetMp3 = false;
        if (sp.contains(GETMP3)) {
            doGetMp3 = sp.getBoolean(GETMP3, false);
        }

        return doGetMp3;
    }
    public static void setDoGetMp3(Context mContext, boolean doGetMp3) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(GETMP3, doGetMp3);
        editor.commit();
    }

    public static void saveServerMp4(Context mContext, int server) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SERVERMP4, server);
        editor.commit();
    }

    /**
     * Defaults to 1 when nothing was saved, unlike getIdServer, which defaults to 0.
     */
    public static Integer getServerMp4(Context mContext) {
        Integer Id;
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Id = 1;
        if (sp.contains(SERVERMP4)) {
            Id = sp.getInt(SERVERMP4, 1);
        }
        return Id;
    }

    public static void saveDia(Context mContext, int dia) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SAVEDAY, dia);
        editor.commit();
    }

    /**
     * SAVEDAY is a separate key from SAVEDAYCONFIG and DIAINICIO, so saveDia, saveDiaConfig and
     * saveDiaInicio never overwrite each other. Each of the three reads as 0 when absent.
     */
    public static Integer getDia(Context mContext) {
        Integer Id;
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Id = 0;
        if (sp.contains(SAVEDAY)) {
            Id = sp.getInt(SAVEDAY, 0);
        }
        return Id;
    }



    /**
     * Returns the stored string exactly as saved, or an empty string if it was never set; any
     * structure inside it is up to the caller.
     */
    public static String getTop10Played(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String top10played = "";
        if (sp.contains(TOP10PLAYED)) {
            top10played = sp.getString(TOP10PLAYED,top10played);
        }

        return top10played;
    }

    public static void setTop10Played(Context mContext, String sugg) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TOP10PLAYED, sugg);
        editor.commit();
    }

    /**
     * Same pattern as getTop10Played, but on the TOP10SHARED key, so the two values are
     * independent.
     */
    public static String getTop10Shared(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String top10played = "";
        if (sp.contains(TOP10SHARED)) {
            top10played = sp.getString(TOP10SHARED,top10played);
        }

        return top10played;
    }

    public static void setTop10Shared(Context mContext, String sugg) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TOP10SHARED, sugg);
        editor.commit();
    }

    public static String getCookieGoear() {
        return CookieGoear;
    }

    public static void setCookieGoear(String cookieGoear) {
        CookieGoear = cookieGoear;
    }

    /**
     * Writes the server id, the last query and the page number through one editor, so one commit
     * stores all three. The page number is converted with String.valueOf, so 3 is stored as "3".
     * Passing a null query to putString removes QUERYSEARCH, and getQuerySearch then returns an
     * empty string.
     */
    public static void savePreferences(Context mContext, int idServer, String ultimoTextoBuscado, int numPagina) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SERVERSELECTEDSAVE, idServer);
        editor.putString(QUERYSAVE, ultimoTextoBuscado);
        editor.putString(PAGNUMSAVE, String.valueOf(numPagina));
        editor.commit();
    }
    /**
     * Returns an empty string when no search was saved.
     */
    public static String getQuerySearch(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String querySearch = "";
        if (sp.contains(QUERYSAVE)) {
            querySearch = sp.getString(QUERYSAVE,"");
        }

        return querySearch;
    }

    /**
     * Reads as false until setFavDelete stores a value.
     */
    public static boolean getFavDelete(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean delete = false;
        if (sp.contains(FAVOURITEDELETE)) {
            delete = sp.getBoolean(FAVOURITEDELETE, false);
        }

        return delete;
    }

    public static void setFavDelete(Context mContext, boolean delete) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(FAVOURITEDELETE, delete);
        editor.commit();
    }

    /**
     * Defaults to true, so this flag reads as set until false is stored.
     */
    public static boolean getNoDescargas(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean noDescargas = true;
        if (sp.contains(NODESCARGAS)) {
            noDescargas = sp.getBoolean(NODESCARGAS, true);
        }

        return noDescargas;
    }

    public static void setNoDescargas(Context mContext, boolean noDescargas) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(NODESCARGAS, noDescargas);
        editor.commit();
    }

    public static boolean getNoInterstitial(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean nointerstitial = false;
        if (sp.contains(NOINTERSTITIAL)) {
            nointerstitial = sp.getBoolean(NOINTERSTITIAL, false);
        }

        return nointerstitial;
    }

    public static void setNoInterstitial(Context mContext, boolean nointerstital) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(NOINTERSTITIAL, nointerstital);
        editor.commit();
    }

    /**
     * Returns false when the key is absent, even though getBoolean is given true, because the
     * contains() check picks the branch first. When the key exists, the stored value is returned.
     */
    public static boolean getCompartidoApp(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean compartido = false;
        if (sp.contains(COMPARTIDOAPP)) {
            compartido = sp.getBoolean(COMPARTIDOAPP, true);
        }

        return compartido;
    }

    public static void setCompartidoApp(Context mContext, boolean compartido) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(COMPARTIDOAPP, compartido);
        editor.commit();
    }

    public static void saveDiaInicio(Context mContext, int dia) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(DIAINICIO, dia);
        editor.commit();
    }

    public static Integer getDiaInicio(Context mContext) {
        Integer Id;
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Id = 0;
        if (sp.contains(DIAINICIO)) {
            Id = sp.getInt(DIAINICIO, 0);
        }
        return Id;
    }

    /**
     * Shares the SERVERSELECTED key with savePreferences; whichever of the two commits last sets
     * the value.
     */
    public static void saveServerId(Context mContext, int idServer) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SERVERSELECTEDSAVE, idServer);
        editor.commit();
    }

    public static Integer getIdServer(Context mContext) {
        Integer Id;
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Id = 0;
        if (sp.contains(SERVERSELECTEDSAVE)) {
            Id = sp.getInt(SERVERSELECTEDSAVE, 0);
        }
        return Id;
    }

    /**
     * Reads as false until setSoloWifi stores a value.
     */
    public static boolean getSoloWifi(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean solowifi = false;
        if (sp.contains(SOLOWIFI)) {
            solowifi = sp.getBoolean(SOLOWIFI, false);
        }

        return solowifi;
    }

    public static void setSoloWifi(Context mContext, boolean soloWifi) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SOLOWIFI, soloWifi);
        editor.commit();
    }

    /**
     * Defaults to true, so it reads as true until false is stored.
     */
    public static boolean getInfoInicioShow(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean solowifi = true;
        if (sp.contains(INFOINICIO)) {
            solowifi = sp.getBoolean(INFOINICIO, true);
        }

        return solowifi;
    }

    public static void setInfoInicioShow(Context mContext, boolean show) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(INFOINICIO, show);
        editor.commit();
    }



    /**
     * Builds the key by appending pos to the prefix, so pos 2 reads SUGG2. An unused slot returns
     * an empty string. pos is not bounds-checked, so any int names a slot.
     */
    public static String getSugg(Context mContext, int pos) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String sugg = "";
        String stringPos = SUGGEST + String.valueOf(pos);
        if (sp.contains(stringPos)) {
            sugg = sp.getString(stringPos, sugg);
        }

        return sugg;
    }

    /**
     * Private: history slots are written only through setSuggestHistory and CleanHistory.
     */
    private static void setSugg(Context mContext, String sugg, int pos) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String stringPos = SUGGEST + String.valueOf(pos);
        editor.putString(stringPos, sugg);
        editor.commit();
    }

    /**
     * Puts a query at the top of the history unless slots 0 to 4 already hold an identical string
     * (case-sensitive equals). Example: with slots [a,b,c,d,e], adding f copies 4 to 5, 3 to 4,
     * down to 0 to 1, then writes f at 0. That leaves [f,a,b,c,d] in slots 0 to 4 and e in slot 5,
     * which getHistory does not read.
     */
    public static void setSuggestHistory(Context mContext, String sugg) {
        String res;

        //miramos si la cadena existe para no añadirla
        Boolean existe = false;
        // All five slots are checked even after a match, one preferences read each. An empty sugg
        // equals any unused slot, so it is added only when all five slots are filled.
        for (int i = 0; i < 5; i++) {
            res = getSugg(mContext, i);
            if (res.equals(sugg)) {
                existe = true;
            }
        }

        if (!existe) {
            //bajamos hacia abajo las sugerencias antiguas
            for (int j = 4; j >= 0; j--) {
                // Runs from the bottom up so each slot is copied before it is overwritten. Going
                // top-down would copy slot 0 into every later slot.
                res = getSugg(mContext, j);
                setSugg(mContext, res, j + 1);
            }

            // Written last, after the shift has moved the old slot 0 down to slot 1.
            setSugg(mContext, sugg, 0);
        }
    }

    /**
     * Reads slots 0 to 4 in order, newest first, and skips empty ones, so the list holds between
     * zero and five suggestions.
     */
    public static List<ColorSuggestion> getHistory(Context context) {
        List<ColorSuggestion> suggestionList = new ArrayList<>();

        String value;

        for (int i = 0; i < 5; i++) {
            value = Preferencias.getSugg(context, i);

            if (!value.isEmpty()) {
                suggestionList.add(new ColorSuggestion(value));
            }
        }

        return suggestionList;
    }

    /**
     * Overwrites slots 0 to 4 with empty strings instead of removing the keys. Slot 5, filled by
     * the shift in setSuggestHistory, keeps its value.
     */
    public static void CleanHistory(Context context) {
        for (int i = 0; i < 5; i++) {
            Preferencias.setSugg(context, "",i);
        }
    }

    /**
     * The Boolean argument must not be null: putBoolean takes a primitive, so a null would throw
     * NullPointerException on unboxing. The same holds for the other Boolean setters below.
     */
    public static void setadmobOrTappx(Context mContext, Boolean admobOrTappx) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(GETADMOBORTAPPX, admobOrTappx);
        editor.commit();
    }

    /**
     * Reads as true when nothing has been stored.
     */
    public static boolean getAdmobOrTappx(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean admobTappx = true;
        if (sp.contains(GETADMOBORTAPPX)) {
            admobTappx = sp.getBoolean(GETADMOBORTAPPX, true);
        }

        return admobTappx;
    }

    /**
     * Stores its argument under GETMOSTRARYOUEAR, whatever the parameter is called.
     */
    public static void setMostraryouearmusica(Context mContext, Boolean admobOrTappx) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(GETMOSTRARYOUEAR, admobOrTappx);
        editor.commit();
    }

    public static boolean getMostraryouearmusica(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean admobTappx = false;
        if (sp.contains(GETMOSTRARYOUEAR)) {
            admobTappx = sp.getBoolean(GETMOSTRARYOUEAR, false);
        }

        return admobTappx;
    }


    /**
     * Stores its argument under LONGPRESSDOWNAVAILABLE, whatever the parameter is called.
     */
    public static void setLongpressdownavailable(Context mContext, Boolean admobOrTappx) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(LONGPRESSDOWNAVAILABLE, admobOrTappx);
        editor.commit();
    }

    public static boolean getLongpressdownavailable(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean longpressdownavailable = false; //por defecto no
        if (sp.contains(LONGPRESSDOWNAVAILABLE)) {
            longpressdownavailable = sp.getBoolean(LONGPRESSDOWNAVAILABLE, false);
        }

        return longpressdownavailable;
    }

    public static void setServeradv(Context mContext, int server) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SERVERADV, server);
        editor.commit();
    }

    /**
     * Defaults to 2 when no value was saved.
     */
    public static Integer getServeradv(Context mContext) {
        Integer Id;
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Id = 2;
        if (sp.contains(SERVERADV)) {
            Id = sp.getInt(SERVERADV, 2);
        }
        return Id;
    }




    public static void setTappxinterstitial(Context mContext, String tappxinterstitial) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TAPPXINTERSTITIAL, tappxinterstitial);
        editor.commit();
    }

    /**
     * Returns the built-in default string until setTappxinterstitial stores a value.
     * getAdmobbanner and getAdmobinterstitial follow the same rule with their own defaults.
     */
    public static String getTappxinterstitial(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String tappxinterstitial = "YOUR_TAPPX_INTERSTITIAL_ID";
        if (sp.contains(TAPPXINTERSTITIAL)) {
            tappxinterstitial = sp.getString(TAPPXINTERSTITIAL, tappxinterstitial);
        }
        return tappxinterstitial;
    }

    public static void setAdmobbanner(Context mContext, String admobbanner) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ADMOBBANNER, admobbanner);
        editor.commit();
    }

    public static String getAdmobbanner(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String admobbanner = "YOUR_ADMOB_BANNER_ID";
        if (sp.contains(ADMOBBANNER)) {
            admobbanner = sp.getString(ADMOBBANNER, admobbanner);
        }
        return admobbanner;
    }

    public static void setAdmobinterstitial(Context mContext, String admobinterstitial) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ADMOBINTERSTITIAL, admobinterstitial);
        editor.commit();
    }

    public static String getAdmobinterstitial(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String admobinterstitial = "YOUR_ADMOB_INTERSTITIAL_ID";
        if (sp.contains(ADMOBINTERSTITIAL)) {
            admobinterstitial = sp.getString(ADMOBINTERSTITIAL, admobinterstitial);
        }
        return admobinterstitial;
    }

}
