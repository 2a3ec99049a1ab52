package com.drarelix.engineering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class PortalAlertServiceTest {

    @Test public void watcherRunsInForegroundWhileARoleIsStored() {
        NotifyHelper.prefs(RuntimeEnvironment.getApplication()).edit().putString("role", "engineer").apply();
        ShadowService s = shadowOf(Robolectric.buildService(PortalAlertService.class).create().startCommand(0, 1).get());

        assertEquals(9001, s.getLastForegroundNotificationId());
        assertEquals("portal_background", s.getLastForegroundNotification().getChannelId());
        assertFalse(s.isStoppedBySelf());
    }

    @Test public void watcherWithoutRoleStopsItself() {
        ShadowService s = shadowOf(Robolectric.buildService(PortalAlertService.class).create().startCommand(0, 1).get());

        assertEquals(9001, s.getLastForegroundNotificationId());
        assertTrue(s.isStoppedBySelf());
    }
}
