/*
 * MainActivity is driven against a logged-in stub assist. Status rows and the box count are shown
 * from the stub's data. The bottom button freezes the assist and then reactivates it on the stub.
 * The title menu's confirmed logout deletes the assist and opens LoginActivity.
 */
package com.garretix.corassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretix.corassist.Activity.LoginActivity;
import com.garretix.corassist.Activity.MainActivity;
import com.garretix.corassist.model.ApiModels;
import com.garretix.stubs.AssistApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DashboardTest {

    @Test
    public void showsStatusAndChestsTogglesFreezeAndLogsOut() throws Exception {
        AssistApiStub api = AssistTestSupport.setUp();
        AssistApiStub.Assist assist = AssistTestSupport.loggedInAssist(api);
        // Set before MainActivity loads, so the box info text should contain 3.
        assist.opened = 3;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout rows = main.findViewById(R.id.main_sc_ll);
        TextView boxInfo = main.findViewById(R.id.box_info_text);
        SdkTestSupport.waitFor("status rows", 100, () -> rows.getChildCount() >= 3);
        // texts joins only visible TextViews, so hidden rows cannot satisfy the checks below.
        String shown = AssistTestSupport.texts(rows);
        // The strings are matched exactly as the app shows them, and the full text is the failure
        // message.
        assertTrue(shown, shown.contains("小艾每小时为你更新箱子状态并自动解锁。"));
        assertTrue(shown, shown.contains("正在为你解锁白银宝箱"));
        assertTrue(boxInfo.getText().toString().contains("3"));

        main.findViewById(R.id.main_bottom_btn).performClick();
        SdkTestSupport.waitFor("frozen", 100, () -> AssistTestSupport.texts(rows).contains("你已暂停开箱助手。"));
        // The stub's status must change, not only the row text.
        assertEquals(ApiModels.AssistStatus.S_FREEZED, assist.status);

        Thread.sleep(1300);
        main.findViewById(R.id.main_bottom_btn).performClick();
        SdkTestSupport.waitFor("active", 100, () -> assist.status == ApiModels.AssistStatus.S_ACTIVE);

        main.main_title_right_more(null);
        // tv_ok confirms the logout dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        AssistTestSupport.follow(main, LoginActivity.class, 100);
        // Logout must delete the assist on the stub.
        assertFalse(api.assists.containsKey(assist.id));
    }
}
