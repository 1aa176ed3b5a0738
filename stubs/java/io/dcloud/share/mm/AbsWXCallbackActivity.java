/*
 * Stand-in for DCloud's base of the activity that WeChat starts after a share or sign-in (not
 * served by any registry): a plain Activity.
 */
package io.dcloud.share.mm;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
