/*
 * Shows and edits one shared Device. onCreate fills the icon, name and code views from it, and a
 * receiver registered between onResume and onPause redraws them whenever the data-change broadcast
 * arrives. Clicks open name and code dialogs whose confirmed values go straight to the Device,
 * start TimerListActivity for the same Device, or send the user to the gallery or camera for a new
 * icon. Picked images come back through onActivityResult, which stores the bitmap on the Device
 * rather than on the views. The views themselves are only written in onCreate and in the receiver.
 */
package com.ralrolio.digiinverter1;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrolio.digiinverter1.module.Device;
import com.ralrolio.digiinverter1.receiver.DataChangeReceiver;
import com.ralrolio.digiinverter1.utillity.DialogFactory;

import java.io.IOException;

/**
 * The Device is shared through a static field, so setDevice must be called before this activity
 * starts, because onCreate reads it straight away; without one (restored after the process died)
 * the screen closes.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared by every instance of this activity; the receiver, the dialogs and the result handling
     * all read and write this one object.
     */
    private static Device mDevice;

    private ImageView mDeviceIcon;
    private TextView mNameTextView;
    private TextView mCodeTextView;
    /**
     * Panel offering gallery, camera and cancel; device_info_camera shows it, and btn_cancel or an
     * accepted image result hides it.
     */
    private View mIconEditView;
    /**
     * Request codes that let onActivityResult tell the gallery result (1) from the camera result
     * (2); TimerListActivity uses 3 for its own request.
     */
    private int PICK_IMAGE_REQUEST = 1;
    private int CAMERA_REQUEST = 2;

    /**
     * Listens for the same action BaseModule.dataChange sends, and each broadcast rereads the
     * whole Device rather than one changed field.
     */
    DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rounded drawable is built before switching to the UI thread, with the same
            // 80-pixel corner radius used in onCreate.
            final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), mDevice.getIcon());
            drawable.setCornerRadius(80);
            SettingsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Nothing in this class shows the progress view again, so once the Device
                    // reports connected it stays gone.
                    if (mDevice.isConnected())
                        findViewById(R.id.progress).setVisibility(View.GONE);
                    // Without an icon the view falls back to device_item, so an icon that was
                    // removed does not stay on screen.
                    if (mDevice.getIcon() != null)
                        mDeviceIcon.setImageDrawable(drawable);
                    else
                        mDeviceIcon.setImageResource(R.drawable.device_item);
                    mNameTextView.setText(mDevice.getName());
                    mCodeTextView.setText(mDevice.getCode());
                }
            });
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This matches the pause() call made before launching the camera or the gallery, and it
        // runs for every result, including cancelled ones.
        LifeCycleCallbacks.get().resume();

        // A gallery result is used only when it is RESULT_OK and carries a Uri; anything else
        // leaves the icon unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            mIconEditView.setVisibility(View.GONE);
            Uri uri = data.getData();
            try {
                // Decodes the full image behind the Uri; if reading fails, the stack trace is
                // printed and the Device keeps its old icon.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                mDevice.setIcon(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK
                && data != null && data.getExtras() != null) {
            mIconEditView.setVisibility(View.GONE);
            // With no output Uri in the request, the camera returns only a small thumbnail bitmap
            // under the "data" extra, and that thumbnail becomes the icon.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            mDevice.setIcon(bitmap);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Because the field is static, this replaces the Device for every instance at once, including
     * one already on screen.
     */
    public static void setDevice(Device device) {
        mDevice = device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mDevice == null) {
            finish();
            return;
        }
        setContentView(R.layout.device_settings);

        // Progress stays visible until the Device is connected; if the connection comes later, the
        // receiver hides it.
        if (mDevice.isConnected())
            findViewById(R.id.progress).setVisibility(View.GONE);

        mDeviceIcon = findViewById(R.id.device_info_icon);
        // With no icon the layout's own image is kept, unlike the receiver, which sets device_item
        // explicitly.
        if (mDevice.getIcon() != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), mDevice.getIcon());
            drawable.setCornerRadius(80);
            mDeviceIcon.setImageDrawable(drawable);
        }

        mIconEditView = findViewById(R.id.icon_edit);
        mNameTextView = findViewById(R.id.text_name);
        mNameTextView.setText(mDevice.getName());
        mCodeTextView = findViewById(R.id.text_code);
        mCodeTextView.setText(mDevice.getCode());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while in the foreground, so broadcasts sent while the gallery or camera
        // is open are missed and the views can show old values until the next one.
        registerReceiver(mBroadcast, new IntentFilter("com.ralrolio.converter.datachange"));
    }

    @Override
    public void onPause() {
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(mBroadcast);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_info_camera:
                mIconEditView.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_name:
                // The dialog only hands the confirmed text to the Device; the name view changes
                // when a data-change broadcast arrives, not here.
                DialogFactory.showNameEditDialog(this, new DialogFactory.OnConfirmCallback() {
                    @Override
                    public void onConfirm(String value) {
                        mDevice.setName(value);
                    }
                });
                break;
            case R.id.btn_code:
                DialogFactory.showCodeEditDialog(this, new DialogFactory.OnConfirmCallback() {
                    @Override
                    public void onConfirm(String value) {
                        mDevice.setDeviceCode(value);
                    }
                });
                break;
            case R.id.btn_timer:
                // TimerListActivity reads its own static Device in onResume, so it must be set
                // before the activity starts.
                TimerListActivity.setDevice(mDevice);
                Intent intent = new Intent(this, TimerListActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_gallery:
                LifeCycleCallbacks.get().pause();
                Intent intent_gallery = new Intent();
                intent_gallery.setType("image/*");
                intent_gallery.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent_gallery, "Select Picture"), PICK_IMAGE_REQUEST);
            case R.id.btn_cancel:
                mIconEditView.setVisibility(View.GONE);
                break;
            case R.id.btn_camera:
                LifeCycleCallbacks.get().pause();

                // No EXTRA_OUTPUT is given, so the camera's reply carries only the thumbnail that
                // onActivityResult handles.
                Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent_camera, CAMERA_REQUEST);
                break;
        }
    }
}
