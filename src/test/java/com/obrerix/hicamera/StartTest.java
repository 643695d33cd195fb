/*
 * Checks which screen the app lands on at start, given what the preferences hold. Each test begins
 * from Jobs.freshInstall and ends with Jobs.tearDown. A test that needs a stored login writes it
 * into CameraPrefs before calling Jobs.land, so the start sees it.
 */
package com.obrerix.hicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.obrerix.hicamera.Fragment.DeviceFragment;
import com.obrerix.hicamera.activity.LoginActivity;
import com.obrerix.hicamera.camera.CameraPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: launcher intent, splash, and the screen a stored login leads to. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Jobs.freshInstall();
    }

    @After
    public void tearDown() {
        Jobs.tearDown();
    }

    @Test
    public void aFreshInstallLandsOnLogin() throws Exception {
        assertEquals(LoginActivity.class, Jobs.land().get().getClass());
    }

    @Test
    public void aStoredGuestLoginLandsOnTheDeviceTab() throws Exception {
        // Login type 0 is written before landing, which is what turns the landing from
        // LoginActivity into MainActivity.
        CameraPrefs.getInstance(RuntimeEnvironment.getApplication()).setLoginType(0);
        Activity main = Jobs.land().get();
        assertEquals(MainActivity.class, main.getClass());
        ViewPager tabs = main.findViewById(R.id.viewPager);
        // The pager holds three tabs, and the item at its current index must be the device tab.
        // That tab must also be resumed and on screen, not merely created by the adapter.
        assertEquals(3, tabs.getAdapter().getCount());
        Fragment shown = ((FragmentPagerAdapter) tabs.getAdapter()).getItem(tabs.getCurrentItem());
        assertTrue(shown instanceof DeviceFragment);
        assertTrue(shown.isResumed() && shown.getView().isShown());
    }
}
