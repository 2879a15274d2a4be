/*
 * Runs the app's camera features under Robolectric through a Host and checks the lines that Host
 * records in seen: page callbacks, toasts, dialogs, started and finished activities. A device tree
 * reaches WHS in one of two ways. deviceTree hands a reply string to WHS's private
 * saveDeviceItemsInAndroid by reflection, or the gateway answers a devicejsontree command. The
 * tests then make page and Echo calls and wait for the matching lines. The small helpers build
 * tree items and state-callback prefixes, search view trees, sample the drawn live view and pick
 * the newest matching line. Each test creates its own Host, and closeSessions runs after every
 * test on that same field.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.pppp_api.PPPP_APIs;
import com.sollera.unidenhome.R;
import com.velvalia.liveview.TouchedView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The cameras against the camera stand-ins of stubs/devices.json. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class CameraTest {
    /**
     * CAM is the camera that logs in and is opened in several tests; CAM2 is the camera the LAN
     * searches find and the wizard adds.
     */
    static final String CAM = "WHSC-000201-FGHIJ", CAM2 = "WHSC-000202-KLMNO";
    /**
     * Tree item 11 carries CAM with the password cam1pass; deviceTree takes it in two tests.
     */
    static final String FRONT = item("11", "JSW-Camera-0001", CAM, "cam1pass");

    /**
     * Builds one "id":{...} entry of the tree's item object, and with did null it leaves out the
     * did and password keys. For example, item("11","M","D","p") gives
     * "11":{"id":"11","name":"n11","fullmodelno":"M","parent":"1","bind":"b11","busname":"zigbee","did":"D","password":"p"}.
     */
    static String item(String id, String model, String did, String pw) {
        return "\"" + id + "\":{\"id\":\"" + id + "\",\"name\":\"n" + id + "\",\"fullmodelno\":\"" + model
                + "\",\"parent\":\"1\",\"bind\":\"b" + id + "\",\"busname\":\"zigbee\""
                + (did == null ? "" : ",\"did\":\"" + did + "\",\"password\":\"" + pw + "\"") + "}";
    }

    /**
     * The gateway's device tree as WHS takes it (as the stand-in gateway sends it: this is the input of
     * WHS's own saveDeviceItemsInAndroid, which creates and connects the cameras).
     */
    static void deviceTree(Host host, String... items) throws Exception {
        // The items are joined with commas into result.item; the gateway part is fixed, so every
        // tree names the same gateway DID and version.
        String reply = "{\"method\":\"devicejsontree\",\"result\":{\"gateway\":{\"gateway_app_version\":\"V1.0.0\","
                + "\"did\":\"WHSGW-000101-ABCDE\"},\"item\":{" + android.text.TextUtils.join(",", items) + "}}}";
        // The method is looked up with getDeclaredMethod and opened with setAccessible because the
        // test calls it from outside WHS; invoke runs it on host.whs, so the host must already be
        // started.
        Method m = WHS.class.getDeclaredMethod("saveDeviceItemsInAndroid", String.class);
        m.setAccessible(true);
        m.invoke(host.whs, reply);
    }

    /**
     * The prefix stops before the closing quote and brace, so await's substring match also accepts
     * lines with more fields after state.
     */
    static String state(String id, String did, String state) {
        return "page native_ipc_state_change('IpCamState', '{\"id\":\"" + id + "\",\"did\":\"" + did + "\",\"state\":\"" + state + "\"";
    }

    /**
     * The time zone is set to UTC so the millisecond value does not depend on the JVM's default
     * zone.
     */
    static long utc(String time) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(time).getTime();
    }

    /**
     * Depth-first, pre-order search: the view itself is tested first, then each child in index
     * order; null if no view in the tree is an instance of c.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) {
            return (T) v;
        }
        // The instanceof test in the loop condition makes a leaf view end the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until the live view of the top activity shows the stand-in's picture: its left bar in colour rgb. */
    static boolean shows(Host host, int rgb, long ms) {
        // The TouchedView is looked up once, so the same view is redrawn on every try.
        Activity a = host.top();
        View video = find(a.getWindow().getDecorView(), TouchedView.class);
        // Each try draws the view into a fresh bitmap; host.idle(200) between tries keeps the
        // looper running, so new frames can reach the view.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; host.idle(200)) {
            Bitmap b = Bitmap.createBitmap(video.getWidth(), video.getHeight(), Bitmap.Config.ARGB_8888);
            video.draw(new Canvas(b));
            // The sample point is at one sixth of the width and one third of the height; for a
            // 600x300 view that is pixel (100, 100).
            int px = b.getPixel(video.getWidth() / 6, video.getHeight() / 3);
            // A pixel matches when every channel differs by less than 70 from rgb, so Color.RED
            // (255,0,0) is matched by (200,40,30) but not by (150,0,0).
            if (Math.abs(Color.red(px) - Color.red(rgb)) < 70 && Math.abs(Color.green(px) - Color.green(rgb)) < 70
                    && Math.abs(Color.blue(px) - Color.blue(rgb)) < 70) {
                return true;
            }
        }
        return false;
    }

    /** The last line seen that starts with start, after waiting up to ms for one. */
    static String last(Host host, String start, long ms) {
        // If await times out, no line matched and the result stays "". The loop keeps overwriting
        // line, so the newest match in seen wins.
        host.await(start, ms);
        String line = "";
        for (String s : host.seen) {
            line = s.startsWith(start) ? s : line;
        }
        return line;
    }

    /**
     * Each test assigns it; closeSessions uses the same instance after the test.
     */
    Host host;

    /** The cameras of this test stop (they would go on reconnecting into the next test). */
    @After
    public void closeSessions() {
        // The cameras are disconnected through WHS first, then the P2P library is de-initialised,
        // so the next test starts with no open sessions.
        host.whs.disconnAllIPCams();
        PPPP_APIs.PPPP_DeInitialize();
    }

    /** The cameras of the device tree log in (a wrong password is refused, none downloads); the status page retries the others. */
    @Test
    public void camerasOfTheDeviceTreeConnect() throws Exception {
        host = new Host(System.out).start();
        // Three cameras: one with the right password, one with a wrong password and one whose DID
        // is not online.
        deviceTree(host, FRONT, item("12", "JSW-Camera-0001", CAM2, "wrong"),
                item("13", "JSW-Camera-0001", "WHSC-000299-ZZZZZ", "x"));
        assertTrue(host.await(state("11", CAM, "connected"), 15000));
        // Right after connecting, the camera's device object reports no download.
        assertFalse(WHS.getP2PDevFromDid(CAM).isDownload()); // no download yet
        assertTrue(host.await(state("12", CAM2, "wrong password"), 5000));
        assertTrue(host.await(state("13", "WHSC-000299-ZZZZZ", "not online"), 5000));
        // seen is cleared so the next "not online" await only matches a state sent after
        // enterStatusPage.
        host.seen.clear();
        host.call("native.enterStatusPage()");
        assertTrue(host.await(state("13", "WHSC-000299-ZZZZZ", "not online"), 5000));
        host.call("native.leaveStatusPage()");
        // A conncamera call with a DID that is not in the tree gives a toast instead of a
        // connection.
        host.call("Echo conncamera {\"did\":\"WHSC-000300-NONE\"}");
        assertTrue(host.seen.contains("toast Invalid camera DID."));
    }

    /**
     * Echo opencamera opens the live view: the stand-in's picture is decoded into it, its
     * tone plays (ADPCM frames of four blocks, without drift), the siren's On and Off buttons
     * reach the gateway, which reports the siren's new state.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveViewShowsThePictureWithSoundAndSensorControls() throws Exception {
        // The list is locked both in the listener and in the test, since the app may write audio
        // from another thread than the test's.
        final List<byte[]> sound = new ArrayList<byte[]>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                synchronized (sound) {
                    if (data.length > 640) { // decoded frames, not the silence written between them
                        sound.add(data);
                    }
                }
            }
        };
        // The listener is added before the Host starts, so no audio written during start-up is
        // missed.
        ShadowAudioTrack.addAudioDataListener(listener);
        host = new Host(System.out).start();
        // The gateway connection and its devicejsontree answer put CAM in as tree item 6, which is
        // why the state line names id 6.
        host.call(GatewayTest.CONNECT);
        assertTrue(host.await("page native_p2p_connect_result('AuthOK', '');", 10000));
        host.call("Echo command {\"callid\":\"1\",\"method\":\"devicejsontree\",\"param\":{},\"option\":{}}");
        assertTrue(host.await(state("6", CAM, "connected"), 15000));
        host.call("Echo opencamera {\"did\":\"" + CAM + "\",\"password\":\"cam1pass\"}");
        // Host prints the activity line when it launches the started activity, so the live view is
        // then the top activity that shows() reads.
        assertTrue(host.await("activity com.velvalia.app02hd.ActivityLiveView", 5000));
        assertTrue(shows(host, Color.RED, 15000));

        // The test waits up to 10 s for at least four decoded frames.
        for (long end = System.currentTimeMillis() + 10000; sound.size() < 4 && System.currentTimeMillis() < end; ) {
            host.idle(200);
        }
        // The listener is removed before the checks, so the later audio from the still-open live
        // view does not change the list during the checks.
        ShadowAudioTrack.removeAudioDataListener(listener);
        synchronized (sound) {
            assertTrue(sound.size() >= 4);
            for (byte[] pcm : sound) {
                long sum = 0;
                for (int i = 0; i < pcm.length; i += 2) {
                    // Little-endian 16-bit samples: the low byte is masked and the high byte keeps
                    // its sign. For example, bytes 0x10, 0xFF give (short)0xFFFFFF10 = -240.
                    sum += (short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8);
                }
                // The mean sample value over pcm.length / 2 samples must stay within ±500, so a
                // tone shifted away from zero fails.
                assertTrue("tone off centre", Math.abs(sum / (pcm.length / 2)) < 500);
            }
        }

        // The first ListView in the live view's window is taken as the sensor list. The row whose
        // recv_item_name contains "Siren" is kept, and a later match replaces an earlier one.
        ListView sensors = find(host.top().getWindow().getDecorView(), ListView.class);
        View siren = null;
        for (int i = 0; i < sensors.getChildCount(); i++) {
            siren = String.valueOf(((TextView) sensors.getChildAt(i).findViewById(R.id.recv_item_name)).getText()).contains("Siren")
                    ? sensors.getChildAt(i) : siren;
        }
        // control1 must lead to a Siren value of On and control2 to Off, each reported by the
        // gateway as an ItemStatus line.
        siren.findViewById(R.id.recv_item_control1).performClick();
        assertTrue(host.await("{\"status\":\"ItemStatus\",\"source\":{\"id\":\"3\",\"name\":\"Siren\",\"value\":\"On\"}}", 5000));
        siren.findViewById(R.id.recv_item_control2).performClick();
        assertTrue(host.await("{\"status\":\"ItemStatus\",\"source\":{\"id\":\"3\",\"name\":\"Siren\",\"value\":\"Off\"}}", 5000));

        host.top().findViewById(9000).performClick(); // Back (IPCamControlActivity's EXIT_BUTTON_ID)
        host.idle(300);
        // The 0 is the result code that Host prints for the finished activity, which is
        // Activity.RESULT_CANCELED.
        assertTrue(host.seen.contains("finished ActivityLiveView 0"));
    }

    /** The time filter, the event list, playback of an event, deleting one. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eventsAreListedPlayedBackAndDeleted() throws Exception {
        host = new Host(System.out).start();
        host.call("native.showSearchFilter()");
        // Button -1 is the positive button of the filter dialog; the page then gets the
        // respSearchFilter callback with its start time.
        host.button(-1);
        host.idle(300);
        assertTrue(host.await("page native_seach_time_filter('respSearchFilter', '{\"start\":\"", 1000));

        deviceTree(host, FRONT);
        assertTrue(host.await(state("11", CAM, "connected"), 15000));
        long from = utc("2026-01-10 00:00:00"), to = utc("2026-01-11 00:00:00");
        // The call returns "waiting" at once; the list arrives later as a CameraEventList page
        // callback.
        assertEquals("waiting", host.call("native.getAllCamEventlist(\"" + from + "\",\"" + to + "\")"));
        String list = last(host, "page native_ipc_eventlist('CameraEventList'", 5000);
        // Counts CAM's entries as the number of pieces minus one. For example, "a X b X c" split
        // on X gives 3 pieces, which is 2 entries.
        int listed = list.split("\"did\":\"" + CAM + "\"").length - 1;
        assertTrue(list, listed >= 2);

        long play = utc("2026-01-10 08:00:00");
        // utctime is sent in milliseconds and t in seconds (play / 1000).
        host.call("Echo opencamerarecord {\"id\":\"11\",\"did\":\"" + CAM + "\",\"utctime\":\"" + play + "\",\"t\":\"" + play / 1000 + "\"}");
        // Host prints the started activity's extras, so this checks that the live view was opened
        // with LiveViewType=2.
        assertTrue(last(host, "activity com.velvalia.app02hd.ActivityLiveView", 3000).contains("LiveViewType=2"));
        assertTrue(shows(host, Color.BLUE, 10000)); // the record's picture, not the live one
        assertTrue(host.await("toast Playback ended.", 10000));
        // The live view finishes by itself once playback ends.
        assertTrue(host.await("finished ActivityLiveView", 2000));

        long gone = utc("2026-01-10 09:30:00");
        // utctime is sent as an unquoted JSON number here, unlike in opencamerarecord.
        assertEquals("true", host.call("Echo deletecameraevent {\"event_del\":[{\"utctime\":" + gone + ",\"id\":\"11\",\"did\":\"" + CAM + "\"}]}"));
        host.idle(500);
        // seen is cleared so last() reads the list that the second request returns, not the first
        // one.
        host.seen.clear();
        host.call("native.getAllCamEventlist(\"" + from + "\",\"" + to + "\")");
        list = last(host, "page native_ipc_eventlist('CameraEventList'", 5000);
        // After the delete there must be exactly one entry fewer, and none with the deleted time.
        assertEquals(listed - 1, list.split("\"did\":\"" + CAM + "\"").length - 1);
        assertFalse(list.contains("\"utctime\":" + gone));

        // After releaseSourceAfterLeaveEventPage, the same record request must start no live view
        // within 1.5 s; all of seen is searched.
        host.call("native.releaseSourceAfterLeaveEventPage()");
        host.call("Echo opencamerarecord {\"id\":\"11\",\"did\":\"" + CAM + "\",\"utctime\":\"" + play + "\",\"t\":\"" + play / 1000 + "\"}");
        host.idle(1500);
        assertFalse(host.seen.toString().contains("activity com.velvalia.app02hd.ActivityLiveView"));
    }

    /** The LAN searches find the camera that is not added yet; an interrupted wizard search reports nothing. */
    @Test
    public void lanSearchFindsTheCamera() throws Exception {
        host = new Host(System.out).start();
        // The search answers "waiting" first, then sends its result as a CameraSearchLan callback.
        assertEquals("waiting", host.call("native.searchCameraLan()"));
        assertTrue(last(host, "page native_search_camera_lan_result('CameraSearchLan'", 5000).contains("\"did\":\"" + CAM2 + "\""));
        // The wizardPage4 search is interrupted before it reports. Only the later wizardPage2
        // search may produce a result line, and no CameraLanSearchWizard4 line may appear at all.
        host.call("native.searchCameraLanWizard(\"wizardPage4\")");
        host.call("native.interruptWizardCameraLanSearch()");
        host.idle(1500);
        host.call("native.searchCameraLanWizard(\"wizardPage2\")");
        assertTrue(last(host, "page native_search_camera_lan_result('CameraLanSearchWizard2'", 15000).contains("\"did\":\"" + CAM2 + "\""));
        assertFalse(host.seen.toString().contains("CameraLanSearchWizard4"));
    }

    /** The page's add-camera wizard: a wrong password, then the Wi-Fi list, the Wi-Fi setting and the saved camera. */
    @Test
    public void wizardAddsTheCamera() throws Exception {
        host = new Host(System.out).start();
        // The password "nope" must end in the wrong-password dialog; its negative button closes it
        // before the retry with the right password.
        host.call("native.cameraWizardConnectCamera(\"" + CAM2 + "\",\"nope\",\"Garden\",\"Yard\")");
        assertTrue(host.await("dialog Connection failed | Wrong password", 10000));
        host.button(-2);
        host.call("native.cameraWizardConnectCamera(\"" + CAM2 + "\",\"123456\",\"Garden\",\"Yard\")");
        assertTrue(host.await("page show_wifi_list_wizard6('show_wifi_list_wizard6', '[{\"ssid\":\"HomeNet\"},{\"ssid\":\"Neighbour\"}]')", 10000));
        // The index "0" picks the first network of the list shown to the page.
        host.call("native.cameraWizardSendWifiSetting(\"0\",\"homepass\")");
        assertTrue(host.await("dialog Wi-Fi settings sent | Unplug the camera's Ethernet cable. 15 seconds left.", 5000));
        // The looper is moved 16 s ahead, past the 15-second count-down, which must then give way
        // to the rebooting dialog.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        host.idle(100);
        assertTrue(host.await("dialog Camera rebooting", 1000));
        ShadowLooper.idleMainLooper(60500, TimeUnit.MILLISECONDS); // the count is at 0: the button in the last second
        host.button(-2);
        host.idle(1500);
        assertTrue(host.await("page save_ipc_wizard('save_ipc_wizard', '[{\"name\":\"Garden\", \"password\":\"123456\", \"did\":\"" + CAM2 + "\", \"location\":\"Yard\"}]')", 3000));
        // Two pieces mean exactly one save_ipc_wizard line was seen.
        assertEquals(2, host.seen.toString().split("page save_ipc_wizard").length);
        // a nearby network whose name holds quotes still reaches the page as a JSON list
        byte[] list = new byte[4 + 36];
        list[0] = 1;
        byte[] ssid = "Joe's \"Loft\"".getBytes("UTF-8");
        System.arraycopy(ssid, 0, list, 4, ssid.length);
        CamObjForWizard wizard = CamObjForWizard.getInstance(WHS.getHandler());
        // The buffer is handed to the wizard object as message 28, the same way
        // handleWizardCameraRecvIOCtrlData receives camera data.
        wizard.handleWizardCameraRecvIOCtrlData(28, list);
        // The quotes in the name must be escaped for JSONArray to parse the text and give the same
        // name back.
        assertEquals("Joe's \"Loft\"", new JSONArray(wizard.combineWiFiListToHtml()).getJSONObject(0).getString("ssid"));
    }

    /** The wizard's dialogs give way to the camera's later states (CamObjForWizard's message 58). */
    @Test
    public void wizardDialogsGiveWayToLaterStates() throws Exception {
        host = new Host(System.out).start();
        WHS.getHandler().obtainMessage(58, 0, -1).sendToTarget(); // connecting
        host.idle(100);
        // The dialog shown for state 0 is kept so the test can check that the count-down state
        // closes it.
        Dialog connecting = ShadowDialog.getLatestDialog();
        WHS.getHandler().obtainMessage(58, 4, -1).sendToTarget(); // the Ethernet count-down
        host.idle(100);
        assertFalse(connecting.isShowing());
        WHS.getHandler().obtainMessage(58, 3, -1).sendToTarget(); // a failure ends the count-down
        // 20 s of looper time is more than the count-down, so a rebooting dialog would have
        // appeared if the failure had not stopped it.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        host.idle(100);
        assertTrue(host.seen.contains("dialog Connection failed | Unknown error."));
        assertFalse(host.seen.toString().contains("dialog Camera rebooting"));
    }
}
