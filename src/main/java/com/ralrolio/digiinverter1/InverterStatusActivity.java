/*
 * Drives a live readout screen for one inverter device held in a static field. On resume it posts
 * an immediate status poll and, if the device is down, a repeating connecting animation, and it
 * listens for the "com.ralrolio.converter.datachange" broadcast. Each broadcast schedules the next
 * poll 3 seconds later while connected, or restarts the animation while not, and then redraws
 * through updateView. updateView fills the custom views, shows a fault banner and calls connect
 * when the device is down. onPause stops both loops and the receiver.
 */
package com.ralrolio.digiinverter1;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolio.digiinverter1.module.Device;
import com.ralrolio.digiinverter1.receiver.DataChangeReceiver;
import com.ralrolio.digiinverter1.view.FloatNumberView;
import com.ralrolio.digiinverter1.view.FourNumberView;
import com.ralrolio.digiinverter1.view.PowerPercentageView;
import com.ralrolio.digiinverter1.view.PowerView;

/**
 * Shows live readings of the device passed in through setDevice; setDevice must be called before
 * this activity is created, because onCreate reads the device name; without one (restored after
 * the process died) the screen closes.
 */
public class InverterStatusActivity extends AppCompatActivity {
    /**
     * Static, so it outlives any single activity instance and is shared with whoever calls
     * setDevice; every handler here reads it when it runs.
     */
    private static Device mSelectedDevice;

    private static int reconnectCount = 0;

    private View mProgressView;
    private View mStatusView;
    private TextView mStatusText;
    /**
     * Last status seen by updateView; it starts null, so the first non-null status counts as a
     * change and resets isConfirm.
     */
    private Device.InverterStatus mCurrentStatus;

    private ImageButton mBtnConfirm;

    /**
     * True once the user dismissed the fault banner; it keeps the banner hidden until updateView
     * sees a status change and clears it.
     */
    private boolean isConfirm;
    private PowerView mPowerView;
    private PowerPercentageView mPowerPercentageView;
    private TextView mConnectingText;
    private ImageView mONOFFButton;
    private FloatNumberView mOutputCurrentView;
    private FloatNumberView mInputVoltageView;
    private FourNumberView mPowerTextView;

    /**
     * updateConnecting advances this before drawing, so the first visible frame is CONNECTING2.
     */
    private Connecting mConnectingStatus = Connecting.CONNECTING1;

    /**
     * Each text pads to the same 13 characters, so only the dots change between frames.
     */
    private enum Connecting {
        CONNECTING1("Connecting.  "),
        CONNECTING2("Connecting.. "),
        CONNECTING3("Connecting..."),
        ;
        String mText;

        Connecting(String text) {
            mText = text;
        }

        String getText() {
            return mText;
        }
    }

    /**
     * Created in onCreate on the UI thread, so every runnable posted here, including the view
     * updates, runs on the UI thread.
     */
    private Handler mHandle = null;

    /**
     * This poll does not repost itself; mBroadcast schedules the next run 3 seconds after each
     * data-change broadcast, so polling continues only while broadcasts keep arriving.
     */
    private Runnable updateDataHandler = new Runnable() {
        @Override
        public void run() {
            if (mSelectedDevice != null && mSelectedDevice.isConnected()) {
                mSelectedDevice.updateStatus();
            }
            if (mSelectedDevice!= null && !mSelectedDevice.isConnected()) {
                Log.d("test", "reconnect");
            }
        }
    };

    /**
     * Reposts itself every 500 ms, so it keeps running until updateView removes it once the device
     * is connected, or onPause removes it. The power button stays disabled while this runs.
     */
    private Runnable updateConnecting = new Runnable() {
        @Override
        public void run() {
            mONOFFButton.setEnabled(false);
            mONOFFButton.setImageResource(R.drawable.connecting);
            mConnectingText.setVisibility(View.VISIBLE);
            // Advances one frame per 500 ms tick, wrapping from three dots back to one, so a full
            // cycle takes 1.5 seconds.
            switch (mConnectingStatus) {
                case CONNECTING1:
                    mConnectingStatus = Connecting.CONNECTING2;
                    break;
                case CONNECTING2:
                    mConnectingStatus = Connecting.CONNECTING3;
                    break;
                case CONNECTING3:
                    mConnectingStatus = Connecting.CONNECTING1;
                    break;
            }
            mConnectingText.setText(mConnectingStatus.getText());
            reconnectCount--;
            mHandle.postDelayed(updateConnecting, 500);
        }
    };

    /**
     * Must be called before starting this activity, since onCreate finishes at once while the
     * field is null.
     */
    public static void setDevice(Device device) {
        mSelectedDevice = device;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            // Up navigation disconnects the device before closing, so leaving this screen drops
            // the connection.
            case android.R.id.home:
                if (mSelectedDevice != null) {
                    mSelectedDevice.disconnect();
                }
                finish();
                break;
            // Settings opens only while connected, with the device handed over through
            // SettingsActivity's own static setter before the intent starts it; otherwise the tap
            // is consumed with no effect.
            case R.id.action_settings:
                if (mSelectedDevice != null && mSelectedDevice.isConnected()) {
                    SettingsActivity.setDevice(mSelectedDevice);
                    Intent intent = new Intent(InverterStatusActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mSelectedDevice == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main1);
        mHandle = new Handler();
        mPowerView = findViewById(R.id.power_view);
        mPowerTextView = findViewById(R.id.power_text);
        mPowerPercentageView = findViewById(R.id.power_percentage);
        mInputVoltageView = findViewById(R.id.input_voltage);
        mOutputCurrentView = findViewById(R.id.output_current);
        mONOFFButton = findViewById(R.id.btn_power);
        mConnectingText = findViewById(R.id.text_connecting);
        mProgressView = findViewById(R.id.progress);
        mStatusView = findViewById(R.id.error_status);
        mStatusText = findViewById(R.id.error_text);
        mBtnConfirm = findViewById(R.id.btn_confirm);
        // Dismissal is remembered in isConfirm, so later redraws with the same fault don't reopen
        // the banner.
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isConfirm = true;
                mStatusView.setVisibility(View.GONE);
            }
        });
        getSupportActionBar().setTitle(mSelectedDevice.getName());
        isConfirm = false;
        // Taps reach the device only while connected; a false result from switchOnOff shows the
        // verify_code_error toast.
        mONOFFButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedDevice != null && mSelectedDevice.isConnected()) {
                    if (!mSelectedDevice.switchOnOff()) {
                        Toast.makeText(InverterStatusActivity.this, R.string.verify_code_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting keeps a single pending poll when onResume runs again, and the
        // first poll runs at once instead of after 3 seconds.
        if (mSelectedDevice != null) {
            mHandle.removeCallbacks(updateDataHandler);
            mHandle.post(updateDataHandler); // schedule update
        }
        if (!mSelectedDevice.isConnected()) {
            mHandle.removeCallbacks(updateConnecting);
            mHandle.postDelayed(updateConnecting, 500); // schedule update
        }
        // Registered here and unregistered in onPause, so broadcasts are handled only while this
        // screen is in front.
        registerReceiver(mBroadcast, new IntentFilter("com.ralrolio.converter.datachange"));
    }

    @Override
    protected void onPause() {
        // Stops polling and the connecting animation while the screen is not visible; onResume
        // starts the animation again if the device is still disconnected.
        mHandle.removeCallbacks(updateDataHandler);
        mHandle.removeCallbacks(updateConnecting);
        unregisterReceiver(mBroadcast);
        super.onPause();
    }

    DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast both schedules the next step of the loop and redraws; removing first
            // keeps at most one pending poll or animation tick.
            if (intent.getAction().equals("com.ralrolio.converter.datachange")) {
                if (mSelectedDevice.isConnected()) {
                    mHandle.removeCallbacks(updateDataHandler);
                    mHandle.postDelayed(updateDataHandler, 3000); // schedule update
                } else {
                    mHandle.removeCallbacks(updateConnecting);
                    mHandle.postDelayed(updateConnecting, 500);
                }
                if ("com.ralrolio.converter.datachange".equals(intent.getAction())) {
                    updateView();
                }
            }
        }
    };

    /**
     * Redraws from the device's readings when connected; otherwise it asks the device to connect
     * and leaves the views unchanged while the animation mBroadcast just restarted keeps running.
     */
    private void updateView() {
        if (mSelectedDevice.isConnected()) {
            // Needed here because updateConnecting keeps reposting itself and would disable the
            // button again on its next tick.
            mHandle.removeCallbacks(updateConnecting);
            mConnectingText.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
            Log.d("test", "power " + mSelectedDevice.getPower());
            if (mSelectedDevice.getPower()) {
                mONOFFButton.setImageResource(R.drawable.new_power_on);
            } else {
                mONOFFButton.setImageResource(R.drawable.new_power_off);
            }
            mONOFFButton.setEnabled(true);
            mInputVoltageView.setValue(mSelectedDevice.getInputVoltage());

            mOutputCurrentView.setValue(mSelectedDevice.getOutputCurrent());

            mPowerView.setPower(mSelectedDevice.getOutputPower());

            mPowerPercentageView.setPercentage(mSelectedDevice.getOutputPowerPercentage());

            // The numeric readout takes an int, so the power is truncated toward zero, e.g. 1234.9
            // shows as 1234.
            mPowerTextView.setPower((int) mSelectedDevice.getOutputPower());

            // A status change re-arms the banner by clearing isConfirm; a change to NORMAL or
            // UNKNOW also hides it right away.
            if (mCurrentStatus != mSelectedDevice.getStatus()) {
                isConfirm = false;
                mCurrentStatus = mSelectedDevice.getStatus();
                if (mSelectedDevice.getStatus() == Device.InverterStatus.NORMAL || mSelectedDevice.getStatus() == Device.InverterStatus.UNKNOW) {
                    mStatusView.setVisibility(View.GONE);
                }
            }

            // Any other non-null status shows the banner unless confirmed; e.g. a fault after
            // NORMAL appears on the next redraw, stays hidden after confirm, and shows again if
            // the status changes to another fault.
            if (mSelectedDevice.getStatus() != null && mSelectedDevice.getStatus() != Device.InverterStatus.NORMAL && mSelectedDevice.getStatus() != Device.InverterStatus.UNKNOW && !isConfirm) {
                mStatusText.setText(mSelectedDevice.getStatus().text());
                mStatusView.setVisibility(View.VISIBLE);
            }
        } else {
            mSelectedDevice.connect();
        }
    }
}
