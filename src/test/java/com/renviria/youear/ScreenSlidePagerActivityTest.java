package com.renviria.youear;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class ScreenSlidePagerActivityTest {

    @Test
    public void startsWithItsFourPages() {
        ScreenSlidePagerActivity activity = Robolectric.buildActivity(ScreenSlidePagerActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Buscar", pager.getAdapter().getPageTitle(0));
        assertEquals("Reproductor", pager.getAdapter().getPageTitle(1));
        assertEquals("Favoritos", pager.getAdapter().getPageTitle(2));
        assertEquals("Descargas", pager.getAdapter().getPageTitle(3));
    }
}
