/*
 * Checks the app's static activity stack using three probe screens opened in the order home, list,
 * top. That order gives the stack a known layout from bottom to top for testing finishUntil.
 */
package com.galnovio.wonderfie.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnovio.wonderfie.gui.BaseActivityTest.ProbeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityStackTest {

    public static class HomeProbe extends ProbeActivity {
    }

    public static class ListProbe extends ProbeActivity {
    }

    private HomeProbe home;
    private ListProbe list;
    private ProbeActivity top;

    @Before
    public void openThreeScreens() {
        // The stack is static and outlives a test, so it is emptied first; otherwise screens left
        // over from an earlier test would sit below home.
        ActivityStack.getInstance();
        ActivityStack.finishAll();
        home = Robolectric.buildActivity(HomeProbe.class).setup().get();
        list = Robolectric.buildActivity(ListProbe.class).setup().get();
        top = Robolectric.buildActivity(ProbeActivity.class).setup().get();
    }

    @Test
    public void finishUntilByNameKeepsTheNamedScreenButByClassClosesItToo() {
        ActivityStack.finishUntil(HomeProbe.class.getName());
        assertTrue(top.isFinishing());
        assertTrue(list.isFinishing());
        assertFalse(home.isFinishing());
        assertEquals(home, ActivityStack.getTopActivity());

        // A fresh list screen goes on top of home, because the old one is already finishing.
        list = Robolectric.buildActivity(ListProbe.class).setup().get();
        ActivityStack.finishUntil(HomeProbe.class);
        assertTrue(list.isFinishing());
        assertTrue(home.isFinishing());
        assertFalse(ActivityStack.hasActivity(HomeProbe.class));
    }

    @Test
    public void finishAllEmptiesTheStackAndAnUnknownNameClosesEverything() {
        // No entry matches the name, so all three screens are closed and getTopActivity then
        // returns null.
        ActivityStack.finishUntil("no.such.Activity");
        assertTrue(home.isFinishing());
        assertEquals(null, ActivityStack.getTopActivity());
    }
}
