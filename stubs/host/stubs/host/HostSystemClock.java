package stubs.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Part of the Android host: SystemClock.sleep sleeps for real, as on a device. Robolectric's clock would only move
 * its fake time on, and the app's background loops (BackgroundChecker, the data runners) would then spin.
 */
@Implements(SystemClock.class)
public class HostSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
