/*
 * Drives DonateCardsActivity against AssistApiStub. The test waits for six cards to be listed and
 * laid out, clicks the third, and checks that the stub's request becomes "giant" with auto on. It
 * then toggles auto off and back on. The auto control's tag, "on" or "off", is read as the shown
 * state, and request fields are checked only after that tag changes.
 */
package com.garretix.corassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garretix.corassist.Activity.DonateCardsActivity;
import com.garretix.stubs.AssistApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import garvalix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CardRequestTest {

    @Test
    public void listsCardsSelectsOneAndSwitchesAutoRequest() throws Exception {
        AssistApiStub api = AssistTestSupport.setUp();
        AssistTestSupport.initSdk();
        DonateCardsActivity cards = Robolectric.buildActivity(DonateCardsActivity.class).setup().get();
        RecyclerView list = cards.findViewById(R.id.rv_cards);
        View auto = cards.findViewById(R.id.iv_auto_ctrl);
        // Both conditions are needed: the adapter count confirms the data, and child views must
        // exist before one can be clicked. 100 is the poll step.
        SdkTestSupport.waitFor("cards", 100, () -> list.getAdapter().getItemCount() == 6 && list.getChildCount() > 0);
        assertEquals("off", auto.getTag());

        // Child 2 is the third card, which the test expects to be "giant".
        list.getChildAt(2).performClick();
        // Takes the stub's first stored request and assumes there is only one.
        AssistApiStub.CardRequest request = api.cards.values().iterator().next();
        SdkTestSupport.waitFor("card set", 100, () -> "on".equals(auto.getTag()));
        assertEquals("giant", request.card);
        assertTrue(request.auto);

        auto.performClick();
        SdkTestSupport.waitFor("auto off", 100, () -> "off".equals(auto.getTag()));
        assertFalse(request.auto);

        // Turning auto back on must keep the earlier card, not clear it.
        auto.performClick();
        SdkTestSupport.waitFor("auto on", 100, () -> "on".equals(auto.getTag()));
        assertEquals("giant", request.card);
        assertTrue(request.auto);
    }
}
