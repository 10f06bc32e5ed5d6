/*
 * Skips the first push-mode selection after EditDevice raises isDefaultSet, clearing the flag; any
 * later selection marks the push settings changed and refreshes the schedule rows.
 */
package com.lanvolio.unixbased.scene.device;

import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final EditDevice outer;

    SpinnerSelectionListener(EditDevice outer) {
        this.outer = outer;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (outer.isDefaultSet) {
            outer.isDefaultSet = false;
            return;
        }
        outer.isPushNotiChanged = true;
        outer.updatePushNotificationStatus(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
