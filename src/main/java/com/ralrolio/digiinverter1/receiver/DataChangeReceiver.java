package com.ralrolio.digiinverter1.receiver;

import android.content.BroadcastReceiver;

/**
 * Base of the activities' receivers for the module broadcasts (data change, timer update and
 * firmware check); each activity registers its own between onResume and onPause.
 */
public abstract class DataChangeReceiver extends BroadcastReceiver {
}
