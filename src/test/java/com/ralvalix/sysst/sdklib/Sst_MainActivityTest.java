/*
 * Builds Sst_MainActivity through Robolectric's full setup and checks that its content view holds
 * exactly one child, whose class matches the root of activity_sst_main inflated separately.
 */
package com.ralvalix.sysst.sdklib;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Sst_MainActivityTest {

    @Test
    public void startsWithItsLayout() {
        Sst_MainActivity activity = Robolectric.buildActivity(Sst_MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertEquals(LayoutInflater.from(activity).inflate(R.layout.activity_sst_main, null).getClass(),
                content.getChildAt(0).getClass());
    }
}
