package com.garretix.cphone.GarreTix;

import com.garretix.cphone.b.config.AppSettings;
import com.garretix.cphone.widget.OnCheckListener;

final class PlayActivity$1 implements OnCheckListener {
    @Override
    public void onChecked(boolean checked) {
        // A checked box turns the prompt off, so the stored value is inverted.
        AppSettings.getInstance().setPromptEnabled(!checked);
    }
}
