/*
 * Lists nearby Bluetooth devices in a grid, asks for a numeric code when one is tapped, and then
 * either opens the inverter status screen or runs a firmware upgrade over the air. After a tap,
 * the device is reconnected and a retry timer runs until a broadcast reports whether an update is
 * needed; `checkUpdate`, `is_need_update` and `inputCode` carry that result between the dialog,
 * the timer and the receiver. For an upgrade, `OtaUpdateManager` drives a chain of callbacks that
 * read CS key blocks (address, crystal trim, roots, build ID) into fields and load the matching
 * key list from XML. The transfer-control state then merges those values into the bundled image
 * and starts sending it. `OtaUpdateManager.initialize` in `onCreate` must run before any
 * `getInstance` call here.
 */
package com.ralrolio.digiinverter1;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolio.digiinverter1.module.Device;
import com.ralrolio.digiinverter1.ota.CsKeyXmlParser;
import com.ralrolio.digiinverter1.ota.CskeyItem;
import com.ralrolio.digiinverter1.ota.IOtaMessageListener;
import com.ralrolio.digiinverter1.ota.OtaUpdateManager;
import com.ralrolio.digiinverter1.ota.State;
import com.ralrolio.digiinverter1.ota.UserKeyConfiguration;
import com.ralrolio.digiinverter1.receiver.DataChangeReceiver;
import com.ralrolio.digiinverter1.service.DeviceDiscoverService;
import com.ralrolio.digiinverter1.utillity.DialogFactory;
import com.ralrolio.digiinverter1.view.DeviceListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("deprecation")
public class DeviceSearchActivity extends Activity implements DeviceDiscoverService.DiscoverCallback , IOtaMessageListener{
	private DeviceDiscoverService mDeviceDiscoverService;
	private GridView mDeviceListView;
	private DeviceListAdapter mDeviceListAdapter;
	private ProgressBar mUpgradeProgress;
	private TextView mUpgradeTextView;
	private View mProgress;
	private View mDeviceListLayout,mUpgradeView;  
	private Handler mHandler;
	private Device mSelectedDevice;
	/**
	 * Counts reconnect attempts since the last code dialog; `setting` resets it to 0 and
	 * `retryRunnable` gives up once it reaches 3.
	 */
	private int retry_count = 0;
	/**
	 * Becomes true only when a `firmware_update` broadcast arrives, and is cleared before every
	 * connect attempt, so `goStatusView` never acts on a result from an earlier connection.
	 */
	private boolean checkUpdate = false;
	boolean is_need_update = false;
	/**
	 * Static, so it stays true across activity instances once the delayed search has run;
	 * `onResume` restarts discovery only after that.
	 */
	private static boolean isShow = false;
	private static final int REQUEST_ENABLE_BT = 5;
	/**
	 * -1 means no crystal trim has been read yet; `startDownloading` refuses to merge the image
	 * while it is -1.
	 */
	private int mCrystalTrim = -1;
	private String mIdentityRoot ,mEncryptionRoot ,mBtAddress ;
	/**
	 * Build IDs are accepted only in the range 1 to 99 by `LoadCskeysFromXmlFileTask`.
	 */
	private static final int MAX_CS_KEY_NUMBER = 100;
	private static final int DEFAULT_CS_VERSION = 0;
	private static final boolean is_old_version = false;
	private UserKeyConfiguration mUserConfig;
	/**
	 * Registered in `onResume` and unregistered in `onPause`, so broadcasts are handled only while
	 * the activity is in the foreground.
	 */
	DataChangeReceiver mBroadcast = new DataChangeReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.ralrolio.converter.datachange".equals(intent.getAction())){
				// A data change leads to the status screen only when no upgrade is pending and the
				// firmware check for this connection has already arrived.
				if(!is_need_update){
					if(checkUpdate){
						goStatusView();
					}
				}
			}else if("firmware_update".equals(intent.getAction())){
				Log.d("test", "check update");
				checkUpdate = true;
				// A missing extra counts as "no update needed".
				is_need_update = intent.getBooleanExtra("is_need_update", false);
				if(is_need_update){
					Log.d("test", "need_update");
					// The normal connection is dropped and the retry timer cancelled before the
					// OTA manager opens its own connection, so the retries cannot reconnect the
					// device during the upgrade.
					mSelectedDevice.disconnect();
					mHandler.removeCallbacks(retryRunnable);
					upgradeFirmware();
				}else{
					Log.d("test", "not_need_update");
					goStatusView();
				}
			}
			
		}
	};
	/**
	 * Posted 3 seconds after `onCreate`; it reveals the list, starts discovery with this activity
	 * as callback, and attaches the adapter.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		
		@Override
		public void run() {
			mDeviceListLayout.setVisibility(View.VISIBLE);
			mDeviceListView.setVisibility(View.VISIBLE);
			isShow = true;
			mDeviceDiscoverService.startDiscover(DeviceSearchActivity.this);
			mDeviceListView.setAdapter(mDeviceListAdapter);
		}
	};
	private String inputCode;
	/**
	 * Runs every 10 seconds after a code is entered. Starting from `retry_count` 0, it reconnects
	 * at 10, 20 and 30 seconds, and at 40 seconds restarts discovery, hides the progress view and
	 * shows a toast without rescheduling. `goStatusView` or an update broadcast removes it
	 * earlier.
	 */
	private Runnable retryRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(retry_count < 3 ){
				mSelectedDevice.disconnect();
				retry_count++;
				checkUpdate = false;
				mSelectedDevice.connect();
				mHandler.postDelayed(retryRunnable, 10000);
			}else{
				mDeviceDiscoverService.startDiscover(DeviceSearchActivity.this);
				mProgress.setVisibility(View.GONE);
				Toast.makeText(DeviceSearchActivity.this, "Connect fail.", Toast.LENGTH_LONG).show();
			}
		}
	};
	private void goStatusView(){
		// Nothing happens until the device is connected, the firmware check has arrived and the
		// device code has been read. A wrong code stops the retries, shows a toast and hides the
		// progress view.
		if(mSelectedDevice != null && mSelectedDevice.isConnected() && checkUpdate){
			// When the device code has not been read yet this returns silently; a later
			// data-change broadcast calls it again.
			if(mSelectedDevice.getDeviceCode()!=null){
				if(mSelectedDevice.checkDeviceCode(inputCode)){
					mSelectedDevice.setCode(inputCode);
					// The device is handed to the status activity through its static setter rather
					// than through the intent.
					InverterStatusActivity.setDevice(mSelectedDevice);
					mHandler.removeCallbacks(retryRunnable);
					Intent intent = new Intent(DeviceSearchActivity.this, InverterStatusActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					
				}else{
					mHandler.removeCallbacks(retryRunnable);
					Toast.makeText(this, R.string.verify_code_error, Toast.LENGTH_LONG).show();
					mProgress.setVisibility(View.GONE);
				}
			}
		}
	}
	private void upgradeFirmware(){
		mProgress.setVisibility(View.GONE);
		mUpgradeView.setVisibility(View.VISIBLE);
		mUpgradeProgress.setProgress(0);
		Log.d("ota", "start upgrade");
		// The OTA connection is opened one second later on the main handler, after the caller has
		// already disconnected the device.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				OtaUpdateManager.getInstance().connect(mSelectedDevice.getBluetoothDevice(), DeviceSearchActivity.this);		
			}
		}, 1000);
	}
	private void setting(){
		// The dialog takes numeric input; confirming starts a fresh verification round for the
		// tapped device.
		DialogFactory.showDialog(this, R.string.code_check_title, R.string.code_check_message, R.string.code_check, DialogFactory.InputType.NUMBER, new DialogFactory.OnConfirmCallback() {
			
			@Override
			public void onConfirm(String data) {
				// Clearing `checkUpdate` and resetting `retry_count` keeps results and attempts
				// from a previous round from counting toward this one.
				checkUpdate = false;
				inputCode = data;
				mSelectedDevice.disconnect();
				mSelectedDevice.connect();
				mProgress.setVisibility(View.VISIBLE);
				retry_count = 0;
				mHandler.postDelayed(retryRunnable, 10000);
				// Discovery stops while connecting; `retryRunnable` restarts it if every attempt
				// fails.
				mDeviceDiscoverService.stopDiscover();
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.device_search_view);
		mHandler = new Handler();
		mDeviceListLayout = findViewById(R.id.search_layout);
		mDeviceListView = findViewById(R.id.device_list);
		mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mSelectedDevice = (Device) mDeviceListAdapter.getItem(position);
				setting();
			}
		});
		// Posting before `mDeviceListAdapter` is assigned works because the runnable runs 3
		// seconds later, after `onCreate` has finished.
		mHandler.postDelayed(mSearchRunnable, 3000);
		mDeviceListAdapter = new DeviceListAdapter();
		mProgress = findViewById(R.id.progress);
		mUpgradeView = findViewById(R.id.update_view);
		mUpgradeProgress = findViewById(R.id.update_loading);
		mUpgradeTextView = findViewById(R.id.upgrade_text);
		OtaUpdateManager.initialize(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

		if (!bluetoothAdapter.isEnabled()) {
			// Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
			// fire an intent to display a dialog asking the user to grant permission to enable it.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		
		// The discovery service is fetched on every resume because `onPause` stops it.
		mDeviceDiscoverService = DeviceDiscoverService.getDiscoverService(this);
		if(isShow)
			mDeviceDiscoverService.startDiscover(this);
		// Any progress view left over from a previous connection is hidden, and the device list is
		// rebuilt from fresh discovery results.
		mProgress.setVisibility(View.GONE);
		LifeCycleCallbacks.get().setConnectedDevice(null);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralrolio.converter.datachange");
		filter.addAction("firmware_update");
		registerReceiver(mBroadcast, filter);
		// A new configuration is built on each resume; `loadUserKeyConfiguration` then pushes its
		// host-validation choice to the OTA manager.
		mUserConfig = new UserKeyConfiguration();
		loadUserKeyConfiguration();
	}
	
	@Override
	protected void onPause() {
		mDeviceDiscoverService.stopDiscover();
		unregisterReceiver(mBroadcast);
		// Clearing the list means devices seen before the pause must be discovered again.
		mDeviceListAdapter.clear();
		super.onPause();
	}
	@Override
	public void onDeviceDiscover(Device device) {
		mDeviceListAdapter.addDevice(device);
	}
	@Override
	public void onDeviceDisconnect(Device device) {
		
	}
	@Override
	public void onDiscoverFinish() {
		// Discovery is restarted each time a scan finishes, so scanning continues until `onPause`
		// or a code confirmation stops it.
		mDeviceDiscoverService.startDiscover(this);
	}
	
	// Methods for OTA
	@Override
	public void onBtAddressUpdate(String btAddress) {
		// The values stored by these OTA callbacks are the ones `MergeCsKeysToImage` writes into
		// the image.
		mBtAddress = btAddress;
	}
	@Override
	public void onCrystalTrimUpdate(int crystalValue) {
		mCrystalTrim = crystalValue;
	}
	@Override
	public void onIdentityRootUpdate(String identityRoot) {
		mIdentityRoot = identityRoot;
	}
	@Override
	public void onEncryptionRootUpdate(String encryptRoot) {
		mEncryptionRoot = encryptRoot;
		
	}
	@Override
	public void onBootloaderVersionUpdate(String bootloaderSoftwareVersion) {
				
	}

	@Override
	public void onCsrOtaVersionUpdate(final String csrOTAVersion) {
		try{
			// A non-numeric version is logged and ignored. Versions of 4 or less do not start the
			// CS block read chain from this callback.
			int version = Integer.parseInt(csrOTAVersion);
			if (version > 4) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						OtaUpdateManager.getInstance().readNextCsBlock();
					}
				});
			}
		} catch (NumberFormatException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSoftwareVersionUpdate(String version) {
	}
	
	@Override
	public void onApplicationVersionUpdate(String version) {
	}
	
	@Override
	public void onOtaMessageUpdate(int type) {
	}
	
	@Override
	public void onConnectionStateUpdate(int state) {
		// Each of the three handled states resets `mCSVersion` to its default, so the next build
		// ID read is not filtered against a stale value.
		if (state == 2) {
			mCSVersion = 0;
			Log.d("ota","MESSAGE_CONNECTED");
		} else if (state == 3) {
			Log.d("ota","MESSAGE_DISCONNECTED");
			mCSVersion = 0;
		} else if (state == -1) {
			Log.d("ota","ELSE");
			mCSVersion = 0;
		}
	}
	
	@Override
	public void onBondStateUpdate(int state) {
		// Bond state changes are only logged.
		if (state == 17) {
			Log.d("ota","MESSAGE_DEVICE_BONDED");
		} else if (state == 16) {
			Log.d("ota","MESSAGE_DEVICE_BONDING");
		} else {
			Log.d("ota","onBondStateUpdate else");
		}
	}
	
	@Override
	public void onOtaProgressUpdate(int otaProgress, int imageSize,
			int sentProgressSize) {
		mUpgradeProgress.setProgress(otaProgress);
		// For example, 2048 of 8192 bytes at 25 gives "2048/8192 bytes 25%".
		mUpgradeTextView.setText(String.format("%d/%d bytes %d%%",sentProgressSize,imageSize,otaProgress));
		Log.d("ota",String.format("%d",otaProgress) + "%," + 
				String.format("total=%d,sent=%d bytes", imageSize, sentProgressSize) );
		
	}
	
	@Override
	public void onOtaStateUpdate(State.OtaState state) {
		switch(state) {
		case STATE_OTA_INIT_READ_BT_ADDRESS:
			Log.d("ota","STATE_OTA_INIT_READ_BT_ADDRESS");
			break;
		case STATE_OTA_INIT_READ_XTAL_TRIM:
			Log.d("ota","STATE_OTA_INIT_READ_XTAL_TRIM");
			break;
		case STATE_OTA_INIT_READ_IDENTITY_ROOT:
			Log.d("ota","STATE_OTA_INIT_READ_IDENTITY_ROOT");
			break;
		case STATE_OTA_INIT_READ_ENCRYPTION_ROOT:
			Log.d("ota","STATE_OTA_INIT_READ_ENCRYPTION_ROOT");
			break;
		case STATE_OTA_INIT_READ_CHALLENGE:
			Log.d("ota","STATE_OTA_INIT_READ_CHALLENGE");
			break;

		case STATE_OTA_SET_MODE:
			Log.d("ota","STATE_OTA_SET_MODE");
			break;
		case STATE_OTA_SET_CURRENT_APP:
			Log.d("ota","STATE_OTA_SET_CURRENT_APP");
			break;
		case STATE_OTA_SET_TRANSFER_CTRL:
			//Begin to download the image file
			Log.d("ota","STATE_OTA_SET_TRANSFER_CTRL");
			// This is the only state that starts work; the merge runs only if the address and
			// crystal trim have already been read.
			startDownloading();
			break;
		case STATE_OTA_SET_TRANSFER_COMPLETE:
			// Completion and abort both hide the upgrade view; the other states are only logged.
			mUpgradeView.setVisibility(View.GONE);
			Log.d("ota","STATE_OTA_SET_TRANSFER_COMPLETE");
			break;
		case STATE_OTA_WRITE_RESPONSE:
			Log.d("ota","STATE_OTA_WRITE_RESPONSE");
			break;
		case STATE_OTA_ABORT_DATA_TRANSFER:
			mUpgradeView.setVisibility(View.GONE);
			Log.d("ota","STATE_OTA_ABORT_DATA_TRANSFER");
			break;
		case STATE_OTA_PAUSE_DATA_TRANSFER:
			Log.d("ota","STATE_OTA_PAUSE_DATA_TRANSFER");
			break;
		case STATE_OTA_REFRESH_ATTRIBUTES:
			Log.d("ota","STATE_OTA_REFRESH_ATTRIBUTES");
			break;
		case STATE_OTA_RECONNECT_GATT:
			Log.d("ota","STATE_OTA_RECONNECT_GATT");
			break;
		case STATE_OTA_READ_CS_BLOCK:
			Log.d("ota","STATE_OTA_READ_CS_BLOCK");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onOtaTransferControlStatus(short status) {
		switch(status) {
		case 0:
			OtaUpdateManager updateManager = OtaUpdateManager.getInstance();
			
			Log.d("ota","SET_TRANSFER_CONTROL_INIT");
			
			// The data transfer characteristic is read here only when the bootloader software
			// version is supported.
			if(updateManager.getBootloaderSoftwareVersionSupported()) {
				updateManager.readDataTransferCharacteristic();
			}
			break;
		case 1:
			Log.d("ota","SET_TRANSFER_CONTROL_READY");
			OtaUpdateManager updateMgr = OtaUpdateManager.getInstance();
			
			if(updateMgr.getBootloaderSoftwareVersionSupported()) {
				updateMgr.registerBootloaderTransferControlNotifiocation();
			    updateMgr.readBootloadVersion();
			    updateMgr.readBootloaderSoftwareVersion();
			    
				if(updateMgr.getReadCskeyFromBootloader()) {
					//A2 offset: 0x0015, cs key index: 1
					updateMgr.readCSKeysFromBootloaderService(21, 1);
			        updateMgr.readDataTransferCharacteristic();
			        
				    //A2 offset: 0x0016, cs key index: 2
					updateMgr.readCSKeysFromBootloaderService(22, 2);
			        updateMgr.readDataTransferCharacteristic();
			        
					//A2 offset: 0x0017, cs key index: 17
					updateMgr.readCSKeysFromBootloaderService(23, 17);
			        updateMgr.readDataTransferCharacteristic();
			        
			        //A2 offset: 0x0018, cs key index: 18
					updateMgr.readCSKeysFromBootloaderService(24, 18);
			        updateMgr.readDataTransferCharacteristic();
				}
				// Starts the transfer on the UI thread after the key reads have been queued.
				onOtauStarted();
			}
			break;
		case 3:
			Log.d("ota","SET_TRANSFER_PAUSED");
			break;
		case 4:
			Log.d("ota","SET_TRANSFER_COMPLETED");
			break;
		case 5:
			Log.d("ota","SET_TRANSFER_FAILED");
			break;
		case 6:
			Log.d("ota","SET_TRANSFER_ABORT");
			break;
		case 15:
			Log.d("ota","REQUEST_SET_TRANSFER_CONTROL_INPROGRESS");
			break;
		}
		//Request the next CS block
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				OtaUpdateManager.getInstance().setNextReadCsBlockState();
				OtaUpdateManager.getInstance().readNextCsBlock();
				
			}
		});
		
	}
	
	/**
	 * Holds the build ID decoded from the device, or 0 before one has been read.
	 */
	private int mCSVersion = DEFAULT_CS_VERSION;
	@Override
	public void onCsBlockData(byte[] cskeyBlockValue) {

		// Blocks shorter than two bytes are dropped, because the two-byte decodes below index
		// element 1.
		if( (cskeyBlockValue == null) || (cskeyBlockValue.length == 0) ||
				(cskeyBlockValue.length == 1) )
			return;
		State.ReadCsBlockState state = State.getReadCsBlockState();
		if (state == null)
			return;

		// Skip a build ID newer than the one already read
		if (state == State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
			// The two bytes are read low byte first, so {0x34, 0x12} gives 0x1234. For example,
			// with 5 already read, a block decoding to 7 is ignored, and the chain is not advanced
			// from here.
			if (mCSVersion < ( (cskeyBlockValue[1] << 8) | cskeyBlockValue[0] ) &&
					mCSVersion != DEFAULT_CS_VERSION)
				return;
		}
    	String value =  "";
		switch (state) {
	    	case READ_CS_BLOCK_BT_ADDRESS:
				// Bytes are written in reverse order, each as two uppercase hex digits followed by
				// a colon, so {0x01, 0x02} gives "02:01:"; the substring then removes the trailing
				// colon.
				for ( int i = cskeyBlockValue.length - 1 ; i >= 0; i--)
			    {
			        value += String.format("%02X:", cskeyBlockValue[i]);
			    }
			    value = value.substring(0, value.length() - 1);
			    mBtAddress = value;
			    setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), cskeyBlockValue);
				break;
	    	case READ_CS_BLOCK_XLST:
	    		mCrystalTrim = (cskeyBlockValue[1] << 8) | cskeyBlockValue[0];
	    		setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), cskeyBlockValue);
				break;
	    	case READ_CS_BLOCK_IDENTITY_ROOT:
				// The root is written in array order as lowercase hex, so {0x0a, 0xff} gives
				// "0aff".
				for ( byte b : cskeyBlockValue)
			    {
					value += String.format("%02x", b);
			    }
			    mIdentityRoot = value;
			    setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), cskeyBlockValue);
				break;
	    	case READ_CS_BLOCK_ENCRYPTION_ROOT:
				for ( byte b : cskeyBlockValue)
			    {
					value += String.format("%02x", b);
			    }
			    mEncryptionRoot = value;
			    setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(), cskeyBlockValue);
				break;
	    	case READ_CS_BLOCK_BUILD_ID:
	    		mCSVersion = (cskeyBlockValue[1] << 8) | cskeyBlockValue[0];
	    		// The build ID case returns without advancing the chain;
	    		// `LoadCskeysFromXmlFileTask.onPostExecute` requests the next block once the key
	    		// list has loaded.
	    		new LoadCskeysFromXmlFileTask().execute(mCSVersion);
	    		return;
			default:
				Log.d("ota","onCsBlockData others");
				break;
		}
		// Every other case, including the default, requests the next block after recording its
		// value.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				OtaUpdateManager.getInstance().setNextReadCsBlockState();
				OtaUpdateManager.getInstance().readNextCsBlock();
				
			}
		});
	}
	
	@Override
	public void onOtauEnabled(boolean isEnabled) {
		// The flag is not checked; OTA mode is enabled on every call.
		OtaUpdateManager.getInstance().enableOTAMode();
	}
	
	@Override
	public void onOtauStarted() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		    	setApplicaitonId();
				OtaUpdateManager.getInstance().setTransferControlInProgress();
			}
		});
		
	}
	
	private void setApplicaitonId() {
    	
    	// Behaviours 1 and 4 both select application 1 on the chip; any other value leaves the
    	// chip's application unchanged.
    	if (mUserConfig.getUpgradeBehaviour() == 1) {
    		OtaUpdateManager.getInstance().setApplicationOnChip(1);
    	} else if(mUserConfig.getUpgradeBehaviour() == 4) {
		    OtaUpdateManager.getInstance().setApplicationOnChip(1);
		} 
	} 
		 
	private void loadUserKeyConfiguration() {
	
		 // Relies on `mUserConfig` having been created just before, in `onResume`.
		 if ( (mUserConfig.getConfirmationMethod() == 2) ||
			 (mUserConfig.getConfirmationMethod() == 4) ) {
			 
			 //Enable host validation
			 OtaUpdateManager.getInstance().setHostValidation(true);
		 } else {
			 
			 //Disable host validation
			 OtaUpdateManager.getInstance().setHostValidation(false);
		 }
	 } 
	 
	// Start downloading
	private void startDownloading() {
		// The identity and encryption roots are not checked and are passed on even if they are
		// null.
		if(mBtAddress == null || mCrystalTrim == -1) {
			Log.w("ota","The remote device's address or crystal trim value is null,please try to connect to it again.");
			return;
		}
		new MergeCsKeysToImage().execute();
	}
	
	/* Merges the CS keys read from the device into the R.raw.update image
	 * and starts sending it.
	 */
    private class MergeCsKeysToImage extends AsyncTask<Void, Integer, Boolean> {

        @SuppressWarnings("deprecation")
		@Override 
        protected Boolean doInBackground(Void... filePath) { 
			boolean rtn = false;
			// The whole bundled image is read with one `read` call into a buffer sized by
			// `available()`, then merged with the stored CS values.
			InputStream buf = DeviceSearchActivity.this.getResources().openRawResource(R.raw.update);
			try {
				int size = buf.available();
				byte[] data = new byte[size];
				buf.read(data, 0, data.length);
				rtn = OtaUpdateManager.getInstance().setImageData(data, mBtAddress, mCrystalTrim, 
						mIdentityRoot, mEncryptionRoot);
				buf.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Stays false if the merge fails or the resource cannot be read; in either case
			// `onPostExecute` only logs.
			return rtn;
        } 

        @Override 
        protected void onPostExecute(Boolean result) { 
        	Log.d("ota","onPostExecute");
            if(result){
            	// Only the first chunk is sent from here, and only after a successful merge.
            	OtaUpdateManager.getInstance().sendNextImageChunk();
            }else{
            	Log.d("ota","Merging image CS Key exception!");
            }
        }
    }
    
	/* Loads the CS key list for the given build ID from the XML database,
	 * falling back to the bundled R.raw.cskey_db.
	 */
    @SuppressWarnings("resource")
	private class LoadCskeysFromXmlFileTask extends AsyncTask<Integer, Integer, Boolean> {
    	
    	private String mXmlFilepath;
    	
    	@Override
    	protected Boolean doInBackground(Integer... buildId) {
    		Log.w("OTAUpdateActivity","Cskey build id is:"+buildId[0]);
    		// A build ID outside 1 to 99 fails at once, so `onPostExecute` logs an error and the
    		// read chain stops.
    		if (buildId[0] <= 0 || buildId[0] >= MAX_CS_KEY_NUMBER) {
    			Log.e("OTAUpdateActivity","Cskey build id is not right,"+buildId[0]);
				return false;
			}
    		boolean isSuccess = false; 
    		File file = new File(CsKeyXmlParser.CSKEY_XML_FILE);
    		
			InputStream is = null;
			ArrayList<CskeyItem> list;
			try {
				CsKeyXmlParser parser = new CsKeyXmlParser();
				// The path defaults to the string resource name and is replaced by the file path
				// when the file on storage is the one parsed.
				mXmlFilepath = DeviceSearchActivity.this.getResources().getString(R.string.default_cskey_db_xml);
				// The XML file at `CsKeyXmlParser.CSKEY_XML_FILE` takes priority when it exists;
				// otherwise the bundled raw resource is parsed.
				if(file.exists()){
					is = new FileInputStream(file);
					list = parser.parse(is,buildId[0]);
					mXmlFilepath = file.getPath();
				}
				else{
					is = DeviceSearchActivity.this.getResources().openRawResource(R.raw.cskey_db);
					list = parser.parse(is,buildId[0]);
				}
				is.close();
				is = null;
				// A null or empty list for this build ID is a failure; the OTA manager's key list
				// is replaced only when at least one item matches.
				if( (list!=null) && (list.size() > 0 ) ) {
					OtaUpdateManager.getInstance().setCskeyList(list);
				}else{
					return isSuccess;
				}
				isSuccess = true;
			} catch (FileNotFoundException e) {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						return false;
					}
				}
				e.printStackTrace();
				isSuccess = false;
			} catch (XmlPullParserException e) {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				e.printStackTrace();
				isSuccess = false;
			} catch (IOException e) {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				e.printStackTrace();
				isSuccess = false;
			}

    		return isSuccess;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		if (result) {
    			Log.d("ota","Loading cskey XML file");
    			// On success the chain resumes with the block after the build ID.
    			OtaUpdateManager.getInstance().setNextReadCsBlockState();
    			OtaUpdateManager.getInstance().readNextCsBlock();
    		} else {
    			Log.w("ota","Read CSKey XML file error!");
    		}
    	}
    }
    
    /**
     * Copies a block's bytes into a new item built from the first list entry whose id matches.
     * Nothing is added when the list is null or no entry matches.
     */
    private void setMergedCskeyValue(int id,byte[] cskeyBlockValue) {
    	CskeyItem cskeyItem = null;
    	ArrayList<CskeyItem> list = OtaUpdateManager.getInstance().getCskeyList();
    	if(list != null){
    		try {
				for(CskeyItem item : list){
					if(item.id == id){
						cskeyItem = new CskeyItem(item.name, item.id, item.offset, item.length);
						System.arraycopy(cskeyBlockValue, 0, cskeyItem.value, 0, cskeyBlockValue.length);
						OtaUpdateManager.getInstance().addMergedCskeyItem(cskeyItem);
						break;
					}
				}
			} catch (Exception e) {
				Log.w("OtaUpdateActivity","Reading CS Block throw exception!");
			}
    	}
    }
}
