/*
 * Caches song cover bitmaps as files in a fixed directory on external storage, one file per song
 * named by its ID, and reads them back. Both methods are static synchronized, so they share the
 * class lock and a save never runs at the same time as a read. Only songs whose server is 0 or 2
 * are cached; server 1 and any other value get false or null.
 */
package utils;

import Modelo.Cancion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.renviria.youear.CONSTANTES;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveImg {

    public static synchronized boolean SaveImgCache(Cancion cancion, Bitmap bitmap) {

        boolean valid = false;

        //Asegurar la SDCARD
        java.io.File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath()  + CONSTANTES.PATH_CACHE_IMAGES);
        // Creates the directory and any missing parents; its result is not checked, so a failure
        // only shows later as FileNotFoundException.
        dir.mkdirs();

        File file = null;

        // Any server value other than 0, 1 or 2 leaves file null, so the method also returns
        // false.
        if (cancion.getServer() == 0 || cancion.getServer() == 2) {
            file = new File(dir, cancion.getId());
        }
        else if (cancion.getServer() == 1) {
            return valid;
        }


        if (file != null) {
                Boolean saved = false;
                FileOutputStream out;
                try {
                    out = new FileOutputStream(file);
                    // Quality 100 is the highest JPEG setting. The file takes the song ID as its
                    // name, with no extension. The boolean from compress becomes the method's
                    // result.
                    saved =  bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return valid;
                } catch (IOException e) {
                    e.printStackTrace();
                    return valid;
                }

                valid = saved;
        }

        return valid;
    }

    public static synchronized Bitmap getImgCache(Cancion cancion) {

        Bitmap bitmap = null;

        //Asegurar la SDCARD
        java.io.File sdCard = Environment.getExternalStorageDirectory();
        // The directory is not created here; a missing directory or file just gives a null result.
        File dir = new File(sdCard.getAbsolutePath()  + CONSTANTES.PATH_CACHE_IMAGES);

        File imgUri = null;

        if (cancion.getServer() == 0 || cancion.getServer() == 2) {
            imgUri = new File(dir, cancion.getId());
        }

        else if (cancion.getServer() == 1) {
            return bitmap;
        }

        if (imgUri != null) {
            if(imgUri.exists()){
                // decodeFile returns null if the file cannot be decoded as an image.
                bitmap = BitmapFactory.decodeFile(imgUri.getAbsolutePath());
            }
        }

        return bitmap;
    }


}
