/*
 * Extends the platform MediaPlayer with a playlist of Cancion objects, a current index and fields
 * for readiness, elapsed time, total time and buffer percentage, which the class only stores for
 * its callers. siguienteCancion and anteriorCancion move the index with wrap-around and return it.
 * The static cancionesStatics list is shared by all instances, and the favorites screen replaces
 * it with the songs it sends to play.
 */
package com.renviria.youear;

import Modelo.Cancion;

import android.media.MediaPlayer;

import java.util.ArrayList;

public class miMediaPlayer extends MediaPlayer {

    /**
     * One list per process, replaced, not appended to, when the favorites screen starts playback.
     */
    public static ArrayList<Cancion> cancionesStatics= new ArrayList<Cancion>();
    private Cancion cancionSeleccionada;
    /**
     * setCanciones keeps the caller's list itself, so later changes made by the caller show up
     * here; addCanciones appends to whichever list is current.
     */
    private ArrayList<Cancion> canciones;
    /**
     * setIndice accepts any value; the next and previous methods bring it back into range.
     */
    private int index=0;
    private boolean preparada=false;
    private double timeElapsed=0.0;
    private double finalTime=0.0;
    private int percentBuffer=0;

    public miMediaPlayer(){
        canciones = new ArrayList<Cancion>();
    }

    public ArrayList<Cancion> getCanciones() {
        return canciones;
    }

    public void setCanciones(ArrayList<Cancion> canciones) {
        this.canciones = canciones;
    }

    public void addCanciones(ArrayList<Cancion> canciones) {
        this.canciones.addAll(canciones);
    }

    public int getPercentBuffer() {
        return percentBuffer;
    }

    public void setPercentBuffer(int percentBuffer) {
        this.percentBuffer = percentBuffer;
    }

    public double getTimeElapsed() {
        return timeElapsed;
    }

    public void setTimeElapsed(double timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    public double getFinalTime() {
        return finalTime;
    }

    public void setFinalTime(double finalTime) {
        this.finalTime = finalTime;
    }

    public Cancion getCancionSeleccionada() {
        return cancionSeleccionada;
    }

    public void setCancionSeleccionada(Cancion cancionSeleccionada) {
        this.cancionSeleccionada = cancionSeleccionada;
    }

    /**
     * Moves forward and wraps to 0: with 3 songs, 0 becomes 1, and 2 becomes 3 and then 0; an
     * index past the end, such as 5, also becomes 0, and an empty list stays at 0.
     */
    public int siguienteCancion(){
        if (index < canciones.size()){
            index++;
        }
        if (index >= canciones.size()){
           index=0;
        }
        return index;
    }

    /**
     * Steps back and wraps: with 3 songs, index 0 becomes 3 and then 2, and so does an index past
     * the end. An empty list stays at 0.
     */
    public int anteriorCancion(){

        if (index <= 0 || index > canciones.size()){
            index=canciones.size();
        }
        if (index > 0){
            index--;
        }

        return index;
    }

    public int getIndice(){
        return index;
    }
    public void setIndice(int index){
        this.index=index;
    }
    public boolean isPreparada(){
        return preparada;
    }
    public void setPreparada(boolean isPreparada){
        preparada=isPreparada;
    }

}
