/*
 * Saves the loading panel's checkbox choice: ticking it turns off the mobile-data traffic warning
 * shown before later launches.
 */
package com.garretix.cphone.GarreTix;

import com.garretix.cphone.b.config.AppSettings;
import com.garretix.cphone.widget.OnCheckListener;

final class FourGPromptCheckListener implements OnCheckListener {
    @Override
    public void onChecked(boolean checked) {
        AppSettings.getInstance().setShowStartAppWith4GTipsWarning(!checked);
    }
}
