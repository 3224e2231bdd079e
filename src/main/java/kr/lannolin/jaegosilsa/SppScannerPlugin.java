/*
 * Bridges a Bluetooth serial barcode scanner to a Capacitor web app. listPaired returns the bonded
 * devices, while connect stores a target address, sets shouldRun and ensures one daemon worker
 * runs runLoop. runLoop opens an RFCOMM socket, streams it through readLoop, and retries every
 * RECONNECT_DELAY_MS until disconnect clears shouldRun. Decoded text is split on CR/LF or an idle
 * gap and sent as "scan" events, and link changes go out as "connectionState" events. The volatile
 * fields are shared between plugin calls and the worker thread, and closing the socket is how one
 * side stops the other.
 */
package kr.lannolin.jaegosilsa;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/**
 * The "bluetooth" alias is the name that getPermissionState and requestPermissionForAlias use for
 * BLUETOOTH_CONNECT.
 */
@CapacitorPlugin(
    name = "SppScanner",
    permissions = {
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT })
    }
)
public class SppScannerPlugin extends Plugin {

    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Wait between a failed or dropped connection and the next attempt.
    private static final long RECONNECT_DELAY_MS = 3000L;
    // 수신 후 이 시간 내 추가 바이트가 없으면 한 바코드가 끝난 것으로 간주합니다
    private static final long IDLE_FLUSH_MS = 150L;
    // Poll interval while no bytes are available, so an idle flush happens about 150 to 165 ms
    // after the last byte.
    private static final int POLL_SLEEP_MS = 15;

    // Set true by doConnect and false by disconnect, and checked by both worker loops.
    private volatile boolean shouldRun = false;
    private volatile String targetAddress = null;
    // The socket for the current attempt; closeSocketQuietly nulls it, which fails readLoop's
    // socket == s check or aborts a blocking connect.
    private volatile BluetoothSocket socket = null;
    private volatile boolean connectedFlag = false;
    private Thread worker = null;

    // Returns null when the Bluetooth service is unavailable, which callers report as an
    // unsupported device.
    private BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm == null) return null;
        return bm.getAdapter();
    }

    private boolean needsRuntimePermission() {
        // Below Android 12, BLUETOOTH_CONNECT is not a runtime permission, so hasBtPermission
        // grants without checking.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S; // Android 12+
    }

    private boolean hasBtPermission() {
        if (!needsRuntimePermission()) return true;
        return getPermissionState("bluetooth") == PermissionState.GRANTED;
    }

    // --- 페어링된 장치 목록 ---
    @PluginMethod
    public void listPaired(PluginCall call) {
        if (!hasBtPermission()) {
            // The call is kept and resumed in btPermCallback after the user answers.
            requestPermissionForAlias("bluetooth", call, "btPermCallback");
            return;
        }
        doListPaired(call);
    }

    // --- 선택한 장치에 연결하고 자동 재연결 + 스트리밍 ---
    @PluginMethod
    public void connect(PluginCall call) {
        String address = call.getString("address");
        // The address is checked before any permission prompt, so doConnect from the callback
        // always has a valid one for getRemoteDevice.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            call.reject("address 가 필요합니다");
            return;
        }
        if (!hasBtPermission()) {
            requestPermissionForAlias("bluetooth", call, "btPermCallback");
            return;
        }
        doConnect(call);
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // shouldRun is cleared before the socket is closed, so the worker's resulting IOException
        // ends runLoop instead of scheduling a reconnect.
        shouldRun = false;
        closeSocketQuietly();
        emitState(false, targetAddress, null);
        call.resolve();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("connected", connectedFlag);
        ret.put("address", targetAddress);
        call.resolve(ret);
    }

    // ---- 권한 재요청 콜백 ----
    @PermissionCallback
    private void btPermCallback(PluginCall call) {
        if (!hasBtPermission()) {
            call.reject("블루투스 권한이 거부되었습니다. 앱 설정에서 '근처 기기' 권한을 허용하세요.");
            return;
        }
        // Only connect and listPaired request this permission, so any other method name falls
        // through to listPaired.
        if ("connect".equals(call.getMethodName())) {
            doConnect(call);
        } else {
            doListPaired(call);
        }
    }

    // ---- 실제 동작 ----
    private void doListPaired(PluginCall call) {
        try {
            BluetoothAdapter a = adapter();
            if (a == null) {
                call.reject("이 기기는 블루투스를 지원하지 않습니다");
                return;
            }
            if (!a.isEnabled()) {
                call.reject("블루투스가 꺼져 있습니다. 켜고 다시 시도하세요.");
                return;
            }
            Set<BluetoothDevice> bonded = a.getBondedDevices();
            JSArray arr = new JSArray();
            // getBondedDevices can return null, which gives an empty list rather than an error.
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    JSObject o = new JSObject();
                    o.put("name", d.getName());
                    o.put("address", d.getAddress());
                    arr.put(o);
                }
            }
            JSObject ret = new JSObject();
            ret.put("devices", arr);
            call.resolve(ret);
        } catch (SecurityException e) {
            // Raised if the permission is revoked between the check and the adapter calls.
            call.reject("블루투스 권한이 없습니다");
        }
    }

    private void doConnect(PluginCall call) {
        // A worker left from disconnect may be past its shouldRun check, so it is woken from its
        // wait and waited for, and a new one starts below.
        if (!shouldRun && worker != null) {
            worker.interrupt();
            try { worker.join(); } catch (InterruptedException ignored) {}
        }
        // The address was already checked by checkBluetoothAddress in connect.
        targetAddress = call.getString("address");
        shouldRun = true;
        // Closing any current socket makes a live worker drop its link. For example, after
        // connect(A) then connect(B), the worker leaves A, waits 3 s and then connects to B.
        closeSocketQuietly();

        // Only one worker runs at a time.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::runLoop, "spp-scanner");
            worker.setDaemon(true);
            worker.start();
        }
        call.resolve();
    }

    private void closeSocketQuietly() {
        BluetoothSocket s = socket;
        socket = null;
        connectedFlag = false;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    private void runLoop() {
        while (shouldRun) {
            // Snapshot so every event from this attempt reports the same address even if connect
            // changes the target.
            String address = targetAddress;
            if (address == null) break;
            BluetoothSocket localSocket = null;
            try {
                BluetoothAdapter a = adapter();
                if (a == null) {
                    emitState(false, address, "블루투스 미지원 기기");
                    break;
                }
                // A disabled adapter takes the retry path, so the link resumes once Bluetooth is
                // switched back on.
                if (!a.isEnabled()) throw new IOException("블루투스가 꺼져 있습니다");
                // An ongoing discovery scan slows RFCOMM connects, so it is cancelled first.
                try { a.cancelDiscovery(); } catch (SecurityException ignored) {}

                BluetoothDevice device = a.getRemoteDevice(address);
                localSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Published before connect() blocks, so disconnect or doConnect can close it to
                // abort the attempt.
                socket = localSocket;
                localSocket.connect();

                connectedFlag = true;
                emitState(true, address, null);

                readLoop(localSocket);
            } catch (SecurityException se) {
                emitState(false, address, "블루투스 권한 없음");
                break; // 권한 문제는 재시도 무의미
            } catch (IOException ignored) {
                // 연결 실패 또는 끊김 — 아래에서 재연결 대기
            } finally {
                // Runs whether readLoop returned normally or threw, so each attempt ends with no
                // socket and connectedFlag false.
                connectedFlag = false;
                closeSocketQuietly();
            }

            // Checked after cleanup so a disconnect does not announce a reconnect wait.
            if (!shouldRun) break;
            emitState(false, address, "재연결 대기 중");
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                // The interrupt from doConnect's join ends the worker at once.
                break;
            }
        }
        connectedFlag = false;
        emitState(false, targetAddress, null);
    }

    // 줄바꿈이 오면 즉시 한 줄씩 내보내고, 줄바꿈 없이 남은 입력은
    // IDLE_FLUSH_MS 동안 추가 수신이 없으면 한 바코드로 내보냅니다.
    private void readLoop(BluetoothSocket s) throws IOException {
        InputStream in = s.getInputStream();
        byte[] chunk = new byte[1024];
        StringBuilder buf = new StringBuilder();
        long lastReceived = 0L;

        while (shouldRun && socket == s) {
            // Polling available() instead of blocking in read lets the loop re-check shouldRun and
            // socket every 15 ms.
            int avail = in.available();
            if (avail > 0) {
                int n = in.read(chunk, 0, Math.min(avail, chunk.length));
                if (n < 0) throw new IOException("stream closed");
                buf.append(new String(chunk, 0, n, StandardCharsets.UTF_8));
                lastReceived = System.currentTimeMillis();
                flushCompleteLines(buf);
                continue;
            }
            // Example: "ABC" arrives with no newline at t=0, no more bytes follow, and the poll at
            // or after t=150 emits "ABC".
            if (buf.length() > 0 && System.currentTimeMillis() - lastReceived >= IDLE_FLUSH_MS) {
                emitScan(buf.toString());
                buf.setLength(0);
            }
            try {
                Thread.sleep(POLL_SLEEP_MS);
            } catch (InterruptedException e) {
                // Converted so runLoop handles it like a dropped link and still runs its finally
                // block.
                throw new IOException("interrupted");
            }
        }
    }

    // 버퍼에서 완성된 줄을 모두 꺼내 내보내고, 연속된 \r/\n 구분자는 건너뜁니다.
    private void flushCompleteLines(StringBuilder buf) {
        // Example: for "123\r\n45" this emits "123", removes "123\r\n" and leaves "45" to wait for
        // more bytes or an idle flush.
        while (true) {
            int end = indexOfNewline(buf);
            if (end < 0) return;
            String line = buf.substring(0, end).trim();
            // A run of separators such as "\r\n\r\n" is removed in one step, so no empty scans are
            // produced.
            while (end < buf.length() && (buf.charAt(end) == '\r' || buf.charAt(end) == '\n')) {
                end++;
            }
            buf.delete(0, end);
            if (!line.isEmpty()) {
                emitScan(line);
            }
        }
    }

    private int indexOfNewline(StringBuilder buf) {
        for (int i = 0; i < buf.length(); i++) {
            char ch = buf.charAt(i);
            if (ch == '\r' || ch == '\n') return i;
        }
        return -1;
    }

    private void emitScan(String barcode) {
        // A null or blank barcode sends no event.
        if (barcode == null) barcode = "";
        barcode = barcode.trim();
        if (barcode.isEmpty()) return;
        JSObject data = new JSObject();
        data.put("barcode", barcode);
        notifyListeners("scan", data);
    }

    private void emitState(boolean connected, String address, String message) {
        JSObject data = new JSObject();
        data.put("connected", connected);
        data.put("address", address);
        // "message" is omitted when null, so clients see it only with errors or the reconnect
        // notice.
        if (message != null) data.put("message", message);
        notifyListeners("connectionState", data);
    }
}
