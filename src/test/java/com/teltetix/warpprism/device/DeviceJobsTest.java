/*
 * Tests device discovery and casting with receivers read from the ezcast.receivers system
 * property. Before each test, the player's device listeners and the static EzCastSdk and
 * DeviceManager fields are cleared and the property is set, all before open starts the screen.
 * Helpers drive the UI as a user would: openDeviceList clicks the switch-device button and sets up
 * the list screen it started, choose taps a row and runs the main looper for one second, and names
 * reads the row texts. Page.waitFor holds each test until the player or the page reaches the state
 * it expects.
 */
package com.teltetix.warpprism.device;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.RefusingReceiver;
import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.Page;
import com.teltetix.warpprism.activities.EzCastDeviceSelectActivity;
import com.teltetix.warpprism.activities.ScreensTestBase;
import com.teltetix.warpprism.player.EzMediaPlayerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discovery and casting through the cast SDK stand-in, with receivers named in ezcast.receivers. */
public class DeviceJobsTest extends ScreensTestBase {
    /**
     * The shared player that the screens drive; the tests read its mode, its current url and its
     * position.
     */
    private final EzMediaPlayerManager player = EzMediaPlayerManager.getInstance();

    @Before
    public void openWithReceivers() throws Exception {
        // The SDK, DeviceManager and the player's listeners (screens of earlier tests) outlive a
        // test in the sandbox: start without them.
        player.deviceListeners.clear();
        // The fields are private statics, so reflection is used to set them to null.
        forget(EzCastSdk.class, "sharedSdk");
        forget(DeviceManager.class, "instance");
        // Entries are separated by ';', and each gives a kind, a display name, an address and
        // query options; the property is set before open, which starts the screen that discovers
        // them.
        System.setProperty("ezcast.receivers", "ezcast:Living room@127.0.0.1?deviceid=dev-1;"
                + "airplay:Box@127.0.0.1?rmodel=EZAir1,1;airplay:Den@127.0.0.1?rmodel=Box2,1");
        open(service);
    }

    @After
    public void forgetReceivers() {
        // Cleared so that tests which run later do not see these receivers.
        System.clearProperty("ezcast.receivers");
    }

    @Test
    public void discoveryListsFoundReceiversAfterNoneButEzAirAndEmptiesWithoutNetwork() {
        assertTrue(EzCastSdk.getSharedSdk().isInitialized());
        ListView list = openDeviceList();
        // None always comes first; Box, whose rmodel is an EZAir model, is not listed, while Den
        // is.
        assertEquals(Arrays.asList("None", "Living room", "Den"), names(list));

        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the connectivity broadcast makes the app drop every found
        // receiver, and Page.idle lets the list catch up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Page.idle();
        assertEquals(Arrays.asList("None"), names(list));
    }

    @Test
    public void castingPlaysTheCurrentItemOnTheReceiverAndNoneReturnsToTheLocalPlayer() throws Exception {
        // Two items, so that reaching the end of the first shows the receiver moving on to the
        // second.
        page.call("playlist", "{\"playlist\":[{\"title\":\"Clip\",\"page\":\"http://127.0.0.1/clip\",\"src\":\"" + media("http://127.0.0.1/clip.mp4")
                + "\"},{\"title\":\"Next\",\"page\":\"http://127.0.0.1/next\",\"src\":\"" + media("http://127.0.0.1/next.mp4") + "\"}]}");
        ListView list = openDeviceList();
        // Row 1 is Living room, the ezcast receiver, because None takes row 0.
        choose(list, 1);
        // Waits both for the player to switch and for the page to be told exactly once.
        Page.waitFor(() -> player.isDongleMode() && page.sent("onConnectToDevice").size() == 1);
        assertEquals(View.VISIBLE, view(R.id.media_cover).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.media_control_volume_increase).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.media_control_volume_decrease).getVisibility());
        assertTrue(view(R.id.control_top_switch_device).isSelected());
        // The page gets the device as JSON text in the message's data field.
        JSONObject device = new JSONObject(page.sent("onConnectToDevice").get(0).getString("data"));
        assertEquals("dev-1", device.getString("id"));
        assertEquals("ezcast", device.getString("type"));
        assertEquals("Living room", device.getString("name"));
        assertEquals("d7053b190135f13aa0c2ebd409261ace", device.getString("checksum"));  // MD5 of "dev-1\tbind"

        view(R.id.media_player_play_toggle).performClick();
        Page.waitFor(player::isPlaying);
        assertEquals("http://127.0.0.1/clip.mp4", player.getCurrentUrl());
        // Moving the main looper's clock on by 2 s moves the receiver's play time on with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));  // the receiver reports 2 s of play
        TextView elapsed = (TextView) view(R.id.time_elapsed_view);
        // Elapsed time is shown as m:ss, so 2000 ms reads 0:02, and remaining is 60 s minus 2 s.
        Page.waitFor(() -> "0:02".equals(elapsed.getText().toString()));
        SeekBar seekBar = (SeekBar) view(R.id.control_seek);
        assertEquals(60000, seekBar.getMax());  // the receiver learnt the registered media's 60 s
        assertEquals("0:58", ((TextView) view(R.id.time_remaining_view)).getText().toString());
        // The drag is replayed through the listener's start and stop callbacks, so the app sees a
        // user seek rather than a bare change of progress.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(30000);
        drag.onStopTrackingTouch(seekBar);
        // 30000 ms is the middle of the 60000 ms clip, so 30 s more on the clock reach its end.
        Page.waitFor(() -> player.getCurrentPosition() == 30000);  // the receiver's play time moved
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));  // the media ends at 60 s
        // At the end of the clip, the next playlist item plays on the receiver without any tap.
        Page.waitFor(() -> "http://127.0.0.1/next.mp4".equals(player.getCurrentUrl()) && player.isPlaying());

        // Row 0, None, disconnects the receiver and hands playing back to the phone.
        choose(list, 0);
        // The disconnect data names the receiver by deviceid, while the connect data used id.
        Page.waitFor(() -> player.isLocalPlayer() && page.sent("onDisconnectFromDevice").size() == 1);
        assertEquals("dev-1", new JSONObject(page.sent("onDisconnectFromDevice").get(0).getString("data")).getString("deviceid"));
        assertFalse(view(R.id.control_top_switch_device).isSelected());
        assertEquals(View.GONE, view(R.id.media_control_volume_increase).getVisibility());
    }

    @Test
    public void aClosedDeviceListIsLetGoAndHearsNoMoreDeviceChanges() {
        // A list screen that is opened and closed before any change happens, outside the
        // openStarted list.
        ActivityController<EzCastDeviceSelectActivity> closed = Robolectric.buildActivity(EzCastDeviceSelectActivity.class).setup();
        closed.pause().stop().destroy();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Page.idle();
        assertTrue(ShadowLog.getLogsForTag("EZCastDeviceSelectAct").isEmpty());  // the closed list heard nothing

        // The new list screen reflects the missing network and shows only None.
        ListView list = openDeviceList();
        assertEquals(Arrays.asList("None"), names(list));
        // The adapter belongs to the newly opened screen, not to the destroyed one.
        assertNotSame(closed.get(), ((ArrayAdapter<?>) list.getAdapter()).getContext());
    }

    @Test
    public void progressSavedAtAPauseIsTakenUpByThePhoneOnlyOnce() throws Exception {
        String clip = media("http://127.0.0.1/clip.mp4");
        // clip was already registered by media, and playItem registers it once more before the
        // page plays it.
        playItem("Clip", "http://127.0.0.1/clip", clip);
        // Two seconds of local play give the pause a position to save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The main screen's pause is what saves the progress.
        page.controller.pause().resume();
        ListView list = openDeviceList();
        // the first return to the phone takes up the clip where the pause left it; a later one does not
        for (String restarted : new String[] {clip, null}) {
            // Each round casts to Living room and then returns to the phone.
            choose(list, 1);
            Page.waitFor(player::isDongleMode);
            choose(list, 0);
            Page.waitFor(player::isLocalPlayer);
            // The first round expects the clip url; the second expects null, because nothing was
            // taken up again.
            assertEquals(restarted, player.getCurrentUrl());
        }
    }

    /** Media the receiver can't open, then a second receiver that refuses to display. */
    @Test
    public void aReceiverFailureIsShownAndARefusingReceiverLeavesTheLocalPlayer() throws Exception {
        // Switches from code rather than through the list screen, taking the second device the
        // manager holds.
        player.switchDevice(DeviceManager.getInstance().getDevices().get(1));
        Page.waitFor(player::isDongleMode);
        // gone.mp4 was never passed to media; the failure shows as an alert dialog, and loading
        // ends.
        player.playUrl("http://127.0.0.1/gone.mp4", 0);
        Page.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(player.isLoading());

        // RefusingReceiver comes from the cast kit and refuses to display, which sends playing
        // back to the local player.
        player.switchDevice(new RefusingReceiver());
        view(R.id.media_control_volume_increase).performClick();  // the first receiver is already let go
        Page.waitFor(player::isLocalPlayer);
        // Across both switches, exactly one disconnect reached the page.
        assertEquals(1, page.sent("onDisconnectFromDevice").size());
    }

    private static void forget(Class<?> type, String staticField) throws Exception {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        // The object argument of set is ignored for a static field, so null is passed as the
        // instance.
        field.set(null, null);
    }

    private View view(int id) {
        // Looks up views of the main screen, not of the device list.
        return page.activity.findViewById(id);
    }

    /** Opens the device list as the player's switch-device button does. */
    private ListView openDeviceList() {
        view(R.id.control_top_switch_device).performClick();
        // openStarted also checks that the started screen is the device list and tears it down
        // after the test.
        return (ListView) openStarted(EzCastDeviceSelectActivity.class).findViewById(R.id.cast_device_listview);
    }

    /** Taps a row; the choice takes effect once the progress has faded in. */
    private static void choose(ListView list, int position) {
        // getView builds a fresh row for the click, and the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Without moving the clock on one second, the choice would not yet have taken effect when
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Rows are built from the adapter rather than read from the ListView's children, so no
        // layout pass is needed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.device_list_row_device_name)).getText().toString());
        }
        return names;
    }
}
