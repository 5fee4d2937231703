package com.ralrolio.digiinverter1.view;

import com.ralrolio.digiinverter1.module.Timer;

/**
 * Told when the user saves or cancels the edit of one row of the timer list.
 */
public interface TimerListItemClickListener {
    void onSave(int id, Timer timer);

    void onCancel(int id);
}
