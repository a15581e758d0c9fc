/*
 * Robolectric test of the TGDDNotification plugin's setBadge action, called through Page's Cordova
 * bridge as the web page would call it. It checks that each call's reply starts with "S01", with
 * or without a launcher to receive the badge broadcast. Once a fake launcher is registered, it
 * also checks that the broadcast carries the count and that a non-numeric count is sent as 0.
 * lastBadge reads the most recent broadcast the application sent.
 */
package tgdd.notification.badge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorvenor.thegioididong.Page;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TGDDNotificationTest {

    @Test
    public void setBadgeSendsCountToLauncherAndAlwaysSucceeds() throws Exception {
        Page page = new Page();
        // No launcher takes the badge yet: success all the same.
        assertEquals("S01", page.result(page.exec("TGDDNotification", "setBadge", "[\"5\"]")).substring(0, 3));

        // The launcher's part: a receiver for the default badger's broadcast.
        ComponentName launcher = new ComponentName("com.example.launcher", "BadgeReceiver");
        // Registering the receiver with a BADGE_COUNT_UPDATE filter lets the broadcast resolve to
        // this package, which lastBadge checks.
        shadowOf(page.activity.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(page.activity.getPackageManager()).addIntentFilterForReceiver(launcher,
                new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        assertEquals("S01", page.result(page.exec("TGDDNotification", "setBadge", "[\"5\"]")).substring(0, 3));
        assertEquals(5, lastBadge());
        // "abc" is not a number: the call still succeeds, and the test expects a count of 0.
        assertEquals("S01", page.result(page.exec("TGDDNotification", "setBadge", "[\"abc\"]")).substring(0, 3));
        assertEquals(0, lastBadge());
    }

    private static int lastBadge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast must be the badge intent; the -1 default for a missing extra fails
        // the count assertions.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("com.example.launcher", badge.getPackage());
        return badge.getIntExtra("badge_count", -1);
    }
}
