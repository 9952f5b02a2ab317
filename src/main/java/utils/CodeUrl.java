/*
 * Turns a list of songs into a compact JSON array string. getSchemeUrl first strips every "#" from
 * each song's track type, then copies five fields of each song into a parallel list of
 * Cancion_Json objects and serializes that list with Gson. The class also takes the HttpGetAsync
 * callback role, but with empty handlers.
 */
package utils;

import Modelo.Cancion;
import Modelo.Cancion_Json;

import asyncTasks.HttpGetAsync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;

public class CodeUrl implements HttpGetAsync.AsyncResponseHttpGetAsync{

    public static String getSchemeUrl(ArrayList<Cancion> canciones) {
        int i;

        for(i=0; i<canciones.size(); i++){
            // Songs with a null track type are skipped. The change is written into the caller's
            // own Cancion objects, so the list passed in stays altered after the call.
            if(canciones.get(i).getTrackType()!=null && canciones.get(i).getTrackType().contains("#")){
                canciones.get(i).setTrackType(canciones.get(i).getTrackType().replace("#", ""));
            }
        }

        // With no modifiers passed, Gson excludes none, so static and transient fields of
        // Cancion_Json are serialized too, unlike Gson's default.
        Gson gson = new  GsonBuilder().excludeFieldsWithModifiers().create();

        ArrayList<Cancion_Json> canciones_json = ConvertCancionToCancion_Json(canciones);

        JsonArray myCustomArray = gson.toJsonTree(canciones_json).getAsJsonArray();
        String jsonAux = myCustomArray.toString();
        return jsonAux;
    }

    private static ArrayList<Cancion_Json> ConvertCancionToCancion_Json(ArrayList<Cancion> list) {
        ArrayList<Cancion_Json> laLista = new ArrayList<>();
        int i;
        for(i = 0; i< list.size(); i++){
            Cancion_Json c = new Cancion_Json();
            // Only id, title, duration, image and server are copied; every other Cancion field is
            // left out of the JSON.
            c.setId(list.get(i).getId());
            c.setTitulo(list.get(i).getTitulo());
            c.setDuracion(list.get(i).getDuracion());
            c.setImg(list.get(i).getImg());
            c.setServer(list.get(i).getServer());
            laLista.add(c);
        }
        return laLista;
    }

    @Override
    public void resultString(String output) {

    }

    @Override
    public void cancel() {

    }
}
