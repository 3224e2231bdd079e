/*
 * Tests the SppScanner plugin by calling its methods through the activity's bridge and checking
 * both the direct answers and the events it emits. Each test starts with the connect permission
 * granted, an enabled adapter and two bonded shadow devices. Listeners push "scan" and
 * "connectionState" events into one shared queue. Calls answered at once land in the list that
 * call returns, while events from the worker thread are awaited with nextEvent. Scanner input is
 * faked by writing into the shared shadow socket's input feeder, and disconnect runs after every
 * test so no worker outlives it.
 */
package kr.lannolin.jaegosilsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;

// Plays the web layer: calls SppScanner through the bridge of the started MainActivity and listens
// for its events, with Robolectric's Bluetooth shadows as the adapter and the scanner.
@RunWith(RobolectricTestRunner.class)
public class SppScannerPluginTest {
    private static final String CONNECT = Manifest.permission.BLUETOOTH_CONNECT;
    private static final String SCANNER = "00:11:22:33:44:55";
    /**
     * The first %s is the connected flag and the second an optional extra field, so format(STATE,
     * false, "") yields connectionState {"connected":false,"address":"00:11:22:33:44:55"}, the
     * event name followed by its data.
     */
    private static final String STATE = "connectionState {\"connected\":%s,\"address\":\"" + SCANNER + "\"%s}";
    private static final String CONNECTED = String.format(STATE, true, "");
    private static final String DISCONNECTED = String.format(STATE, false, "");
    private static final String WAITING = String.format(STATE, false, ",\"message\":\"재연결 대기 중\"");
    /**
     * The scanner comes before the printer because the bonded set is a LinkedHashSet filled in
     * that order.
     */
    private static final String DEVICES = "{\"devices\":[{\"name\":\"Scanner\",\"address\":\"" + SCANNER
        + "\"},{\"name\":\"Printer\",\"address\":\"66:77:88:99:AA:BB\"}]}";

    /**
     * Unbounded and thread-safe, because events arrive from the plugin's worker thread as well as
     * from the test thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private ShadowApplication app;
    private MainActivity activity;

    @Before
    public void startApp() {
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Granted before the activity starts so permission checks pass by default, and tests that
        // need the request flow deny it themselves.
        app.grantPermissions(CONNECT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothDevice scanner = ShadowBluetoothDevice.newInstance(SCANNER);
        shadowOf(scanner).setName("Scanner");
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(printer).setName("Printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(List.of(scanner, printer)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Each listener prefixes its data with the event name, so one queue keeps both kinds in
        // arrival order.
        for (String event : new String[] {"scan", "connectionState"}) {
            activity.getBridge().callPluginMethod("SppScanner", "addListener", "{\"eventName\":\"" + event + "\"}",
                (data, error) -> events.add(event + " " + data));
        }
    }

    @After
    public void stopWorker() {
        // Stops the reading worker and any pending reconnect so they cannot emit events into the
        // next test.
        call("disconnect", "{}");
    }

    private List<String> call(String method, String options) {
        List<String> answers = new ArrayList<>();
        // A call that waits for a permission answer leaves this list empty until answerPermission
        // delivers the result.
        activity.getBridge().callPluginMethod("SppScanner", method, options,
            (data, error) -> answers.add(error == null ? data.toString() : "reject " + error));
        return answers;
    }

    private String nextEvent() throws InterruptedException {
        // Returns null after five seconds, so a missing event fails the assertion instead of
        // hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    // Android answers a permission request with an activity result to the activity that asked.
    private void answerPermission(boolean grant) {
        // The permission state is set before the result is delivered, so a recheck after the
        // answer sees the new state.
        if (grant) app.grantPermissions(CONNECT); else app.denyPermissions(CONNECT);
        // The plugin's permission request appears as an activity started for result, and taking it
        // here pairs each answer with one pending request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {CONNECT})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {
                grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    private void connectScanner() throws InterruptedException {
        // connect resolves with "{}" first, and the connected event follows from the worker.
        assertEquals(List.of("{}"), call("connect", "{\"address\":\"" + SCANNER + "\"}"));
        assertEquals(CONNECTED, nextEvent());
    }

    // The shadow device hands every caller the same socket, the worker's included.
    private static BluetoothSocket scannerSocket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SCANNER)
            .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private void send(String text) throws IOException {
        // Bytes written to the feeder become readable from the socket's input stream, which the
        // worker reads.
        OutputStream feeder = shadowOf(scannerSocket()).getInputStreamFeeder();
        feeder.write(text.getBytes(StandardCharsets.UTF_8));
        feeder.flush();
    }

    @Test
    public void appStartsFromLauncherAndServesPlugin() {
        PackageManager pm = activity.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(launcher, 0).activityInfo.name);
        assertEquals("재고실사", activity.getApplicationInfo().loadLabel(pm).toString());
        assertEquals("재고실사", activity.getString(R.string.app_name));
        // With no connection made yet, the state carries no address field.
        assertEquals(List.of("{\"connected\":false}"), call("getState", "{}"));
    }

    @Test
    public void listPairedListsBondedDevices() {
        assertEquals(List.of(DEVICES), call("listPaired", "{}"));
    }

    @Test
    public void listPairedRejectsWhenBluetoothIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, listPaired is rejected rather than answered with an empty list.
        assertEquals(List.of("reject 블루투스가 꺼져 있습니다. 켜고 다시 시도하세요."), call("listPaired", "{}"));
    }

    @Test
    public void missingPermissionIsAskedForBeforeListingOrConnecting() throws InterruptedException {
        app.denyPermissions(CONNECT);
        List<String> denied = call("listPaired", "{}");
        // The empty list shows the call is held open while the permission request is pending.
        assertEquals(List.of(), denied);
        answerPermission(false);
        assertEquals(List.of("reject 블루투스 권한이 거부되었습니다. 앱 설정에서 '근처 기기' 권한을 허용하세요."), denied);

        List<String> granted = call("listPaired", "{}");
        answerPermission(true);
        assertEquals(List.of(DEVICES), granted);

        // Denied again, but granted in the answer, so connect goes on to resolve and then report
        // the connection.
        app.denyPermissions(CONNECT);
        List<String> connect = call("connect", "{\"address\":\"" + SCANNER + "\"}");
        answerPermission(true);
        assertEquals(List.of("{}"), connect);
        assertEquals(CONNECTED, nextEvent());
    }

    @Test
    public void connectStreamsEachLineAndIdleInputAsScans() throws Exception {
        assertEquals(List.of("reject address 가 필요합니다"), call("connect", "{\"address\":\"\"}"));
        // The printer's address in lower case gets the same rejection as an empty address, and the
        // next assertion shows neither call asked for permission.
        assertEquals(List.of("reject address 가 필요합니다"), call("connect", "{\"address\":\"66:77:88:99:aa:bb\"}"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        connectScanner();
        // Tracing the input: "A1\r\n" gives A1, the empty "\r\n" line gives nothing, and "B2\n"
        // gives B2, so exactly two scans follow.
        send("A1\r\n\r\nB2\n");
        assertEquals("scan {\"barcode\":\"A1\"}", nextEvent());
        assertEquals("scan {\"barcode\":\"B2\"}", nextEvent());
        // "C3" has no line ending, yet it still arrives as a scan once no further input comes.
        send("C3");
        assertEquals("scan {\"barcode\":\"C3\"}", nextEvent());
    }

    @Test
    public void failedConnectRetriesUntilPermissionIsLost() throws Exception {
        // Closing the shared socket makes the worker's connect fail, which leads to the waiting
        // state and a scheduled retry.
        scannerSocket().close(); // the shared socket, once closed, fails to connect
        assertEquals(List.of("{}"), call("connect", "{\"address\":\"" + SCANNER + "\"}"));
        assertEquals(WAITING, nextEvent());
        // The retry 3 s later meets a SecurityException and stops.
        app.denyPermissions(CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SCANNER))
            .setShouldThrowSecurityExceptions(true);
        // The permission failure is reported with its message, followed by a plain disconnected
        // state and no further retries.
        assertEquals(String.format(STATE, false, ",\"message\":\"블루투스 권한 없음\""), nextEvent());
        assertEquals(DISCONNECTED, nextEvent());
    }

    @Test
    public void disconnectClosesAndStopsTheWorker() throws Exception {
        connectScanner();
        // Holds the worker in its last word, past its run check, when connect comes again.
        Thread web = Thread.currentThread();
        activity.getBridge().callPluginMethod("SppScanner", "addListener", "{\"eventName\":\"connectionState\"}",
            (data, error) -> {
                // Callbacks on the test thread pass without delay, so only the worker's callbacks
                // stall.
                try { if (Thread.currentThread() != web) Thread.sleep(1000); } catch (InterruptedException e) {}
            });
        assertEquals(List.of("{}"), call("disconnect", "{}"));
        // This first event comes from the disconnect call itself.
        assertEquals(DISCONNECTED, nextEvent());
        assertEquals(DISCONNECTED, nextEvent()); // the worker's last word as it ends
        // Nothing more arrives within 200 ms, so the ending worker neither reconnected nor
        // reported anything else.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        call("connect", "{\"address\":\"" + SCANNER + "\"}"); // a new worker meets the closed shared socket
        // The waiting state comes from the new worker's failed attempt on the closed socket.
        assertEquals(WAITING, nextEvent());
    }

    @Test
    public void getStateReportsTheConnection() throws Exception {
        connectScanner();
        // Once connected, getState includes the scanner's address.
        assertEquals(List.of("{\"connected\":true,\"address\":\"" + SCANNER + "\"}"), call("getState", "{}"));
    }
}
