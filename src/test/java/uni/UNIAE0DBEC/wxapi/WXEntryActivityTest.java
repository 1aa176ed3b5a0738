/*
 * Checks that WXEntryActivity, started by an explicit intent naming its class, goes through
 * Robolectric's setup (create, start and resume) and is not finishing afterwards.
 */
package uni.UNIAE0DBEC.wxapi;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void startsFromAnIntentNamingIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
    }
}
