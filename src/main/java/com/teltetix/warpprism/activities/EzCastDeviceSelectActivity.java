/*
 * Lets the user pick the playback output device from the list that DeviceManager holds. Tapping a
 * device other than the selected one fades in a touch-blocking overlay and, once the fade ends,
 * asks EzMediaPlayerManager to switch to it. The outcome arrives through the DeviceManagerListener
 * and PlaybackListener callbacks: a connect marks the device selected, a disconnect drops the
 * device and falls back to NoneDevice, and both hide the overlay. onDestroy unregisters from both
 * managers.
 */
package com.teltetix.warpprism.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.device.DeviceListAdapter;
import com.teltetix.warpprism.device.DeviceManager;
import com.teltetix.warpprism.device.DeviceManagerListener;
import com.teltetix.warpprism.device.NoneDevice;
import com.teltetix.warpprism.player.EzMediaPlayerManager;
import com.teltetix.warpprism.player.listener.PlaybackListener;

import java.util.List;

public class EzCastDeviceSelectActivity extends AppCompatActivity
    implements DeviceManagerListener, PlaybackListener {

    private DeviceListAdapter deviceAdapter = null;

    private RelativeLayout progressLayout = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_ezcast_device_select);
      progressLayout = (RelativeLayout) findViewById(R.id.cast_device_progress);
      EzMediaPlayerManager.getInstance().addPlaybackListener(this);
      this.setupDeviceList();
    }

    @Override
    public void onDestroy() {
        EzMediaPlayerManager.getInstance().removePlaybackListener(this);
        DeviceManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Zero duration hides the overlay instantly on every resume, with no fade.
        progressLayout.animate()
                .alpha(0.0f)
                .setDuration(0)
                .start();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    public void dismiss(View view){
        Log.d("EZCastDeviceSelectAct", "Dismissed is called");
        this.finish();
    }


    private void hideProgress(){
        progressLayout.setOnTouchListener(null);
        progressLayout.animate()
                .alpha(0.0f)
                .setDuration(getResources().getInteger(R.integer.progress_fadeout_time))
                .start();
    }

    private void setupDeviceList(){
        ListView devicesList = (ListView)findViewById(R.id.cast_device_listview);
        // The adapter and the listener registrations are created only once, while deviceAdapter is
        // still null.
        if(deviceAdapter == null) {
            deviceAdapter = new DeviceListAdapter(this, R.layout.device_list_row, DeviceManager.getInstance().getDevices());
            // the phone is selected only while nothing is: a later list keeps the device in use
            if (DeviceManager.getInstance().getSelectedDevice() == null) {
                deviceAdapter.selectDevice(NoneDevice.getInstance());
            }
            DeviceManager.getInstance().addListener(this);
            EzMediaPlayerManager.getInstance().addPlaybackListener(this);
        }

        devicesList.setAdapter(deviceAdapter);
        devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DeviceInfo device = (DeviceInfo)parent.getAdapter().getItem(position);
                // An identity check, so tapping the device that is already selected does nothing.
                if (DeviceManager.getInstance().getSelectedDevice() != device){
                    progressLayout.setOnTouchListener(new View.OnTouchListener() {
                      @Override
                      public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                      }
                    });
                    progressLayout.animate()
                            .alpha(1.0f)
                            .setDuration(getResources().getInteger(R.integer.progress_fadein_time))
                            .withEndAction(new Runnable() {

                                @Override
                                public void run() {

                                    // The switch starts only at the end of the fade-in, so the
                                    // overlay fully covers the list first.
                                    EzMediaPlayerManager.getInstance().switchDevice(device);
                                }
                            })
                            .start();
                }
            }
        });
    }


    @Override
    public void onInitialized(DeviceManager deviceManager) {

    }

    @Override
    public void onInitializationFailed(DeviceManager deviceManager, Exception e) {

    }

    @Override
    public void onDevicesChanged(List<DeviceInfo> devices) {
        Log.d("EZCastDeviceSelectAct", "EzSdkDeviceAdapter - onDeviceSetChanged");
        // Replaces the adapter's list with the manager's latest devices.
        deviceAdapter.updateDevices(devices);
    }

    @Override
    public void onDeviceConnected(DeviceInfo device) {
        deviceAdapter.selectDevice(device);
        hideProgress();
    }

    @Override
    public void onDeviceDisconnected(DeviceInfo device) {
        // Removal and the fallback switch apply only to real devices; a NoneDevice disconnect just
        // hides the overlay.
        if (NoneDevice.getInstance() != device) {
            DeviceManager.getInstance().removeDevice(device);
            EzMediaPlayerManager.getInstance().switchDevice(NoneDevice.getInstance());
        }
        hideProgress();
    }


}
