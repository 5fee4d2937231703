/*
 * Lists the timers of a Device handed over through the static setDevice, which must be called
 * before start because onResume reads it. Each onResume builds a new TimerListAdapter from the
 * Device's timers and registers for the timerupdate broadcast. Saving a timer from the list shows
 * the progress view and passes the timer to the Device; the next broadcast hides the progress and
 * rebuilds the list. onPause unregisters the receiver and finishes the activity, so leaving the
 * screen closes it.
 */
package com.ralrolio.digiinverter1;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.ralrolio.digiinverter1.module.Device;
import com.ralrolio.digiinverter1.module.Timer;
import com.ralrolio.digiinverter1.receiver.DataChangeReceiver;
import com.ralrolio.digiinverter1.view.TimerListAdapter;
import com.ralrolio.digiinverter1.view.TimerListItemClickListener;

public class TimerListActivity extends AppCompatActivity implements TimerListItemClickListener {
    private static Device mDevice;

    private ListView mTimerListView;
    private View mProgressView;
    public static final int TIMER_SETTING_REQUEST = 3;

    /**
     * Each update replaces the adapter instead of changing the old one, so the list mirrors
     * whatever getTimers returns at that moment.
     */
    DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TimerListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressView.setVisibility(View.GONE);
                    TimerListAdapter adapter = new TimerListAdapter(mDevice.getTimers());
                    mTimerListView.setAdapter(adapter);
                    adapter.setOnTimerListItemClickListener(TimerListActivity.this);
                    mTimerListView.requestLayout();
                }
            });
        }
    };

    public static void setDevice(Device device) {
        mDevice = device;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TIMER_SETTING_REQUEST && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        TimerListAdapter adapter = new TimerListAdapter(mDevice.getTimers());
        adapter.setOnTimerListItemClickListener(this);
        mTimerListView.setAdapter(adapter);
        registerReceiver(mBroadcast, new IntentFilter("com.ralrolio.converter.timerupdate"));

    }

    @Override
    public void onPause() {
        unregisterReceiver(mBroadcast);
        // Finishing on every pause means this screen is never returned to from the back stack;
        // showing it again needs a new start preceded by setDevice.
        finish();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_list);

        mProgressView = findViewById(R.id.progress);
        mTimerListView = findViewById(R.id.timer_list);
    }

    @Override
    public void onSave(int id, Timer timer) {
        // Stays visible until a timerupdate broadcast reaches the receiver; onCancel leaves both
        // the list and the progress view untouched.
        mProgressView.setVisibility(View.VISIBLE);
        mDevice.setTimer(id, timer);
    }

    @Override
    public void onCancel(int id) {
        //do nothing
    }
}
