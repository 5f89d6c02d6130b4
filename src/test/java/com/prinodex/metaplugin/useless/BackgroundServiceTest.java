/*
 * Checks BackgroundService's life cycle: the first start command puts it in the foreground with a
 * notification on channel "notification_id" and starts a worker thread, a second start command
 * keeps that same thread, and destroy makes the thread end within three seconds.
 */
package com.prinodex.metaplugin.useless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    @Test
    public void runsInTheForegroundUntilDestroyed() throws Exception {
        ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class);
        BackgroundService service = controller.create().startCommand(0, 1).get();
        assertEquals("notification_id", shadowOf(service).getLastForegroundNotification().getChannelId());

        Thread worker = service.thread;
        controller.startCommand(0, 2);
        assertSame(worker, service.thread);

        controller.destroy();
        service.thread.join(3000);
        assertFalse(service.thread.isAlive());
    }
}
