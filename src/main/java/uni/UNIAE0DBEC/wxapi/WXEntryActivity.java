/*
 * Inherits all behaviour from AbsWXCallbackActivity and adds nothing.
 */
package uni.UNIAE0DBEC.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
