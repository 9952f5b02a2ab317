/*
 * Checks the main screen and the crash handler through Telefono. A launch must show a pager whose
 * adapter holds four titled pages in a fixed order. The default uncaught-exception handler must
 * already be a CrashHandler, and a new one must remove the playing notification on a crash and
 * pass the throwable on to the default handler that was in place when it was made.
 */
package com.renviria.youear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import utils.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class ScreenSlidePagerActivityTest {

    @Test
    public void startsWithItsFourPages() {
        ScreenSlidePagerActivity activity = new Telefono().Arrancar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Buscar", pager.getAdapter().getPageTitle(0));
        assertEquals("Reproductor", pager.getAdapter().getPageTitle(1));
        assertEquals("Favoritos", pager.getAdapter().getPageTitle(2));
        assertEquals("Descargas", pager.getAdapter().getPageTitle(3));
    }

    @Test
    public void theCrashHandlerCancelsThePlayingNotificationAndHandsOn() {
        Thread.UncaughtExceptionHandler instalado = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(instalado instanceof CrashHandler);
        final List<Throwable> recibidas = new ArrayList<>();
        // The recorder is installed before the CrashHandler is built, so the throwable it hands on
        // lands in this list instead of the real handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> recibidas.add(e));
        try {
            Telefono telefono = new Telefono();
            CrashHandler handler = new CrashHandler(telefono.app);
            // Posting the notification first means the null check below shows the handler removed
            // it, not that none was ever there.
            ScreenSlidePagerActivity.CreateNotification(telefono.app, "Reproductor de música", "Sonando:");
            RuntimeException fallo = new RuntimeException("fallo");
            handler.uncaughtException(Thread.currentThread(), fallo);
            assertNull(telefono.Notificacion());
            assertEquals(fallo, recibidas.get(0));
        } finally {
            // Restores the CrashHandler found at the start, so tests run later in the same JVM
            // find it in place.
            Thread.setDefaultUncaughtExceptionHandler(instalado);
        }
    }
}
