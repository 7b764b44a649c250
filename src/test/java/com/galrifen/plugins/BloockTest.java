package com.galrifen.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import com.beldalin.library.bloock.service.BloockService;
import com.beldalin.library.bloockbusiness.core.UrlHelper;
import com.galrifen.Tmsp7.Bridge;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.LockServer;

/** Bluetooth padlocks (blockStart / blockStop); the test plays the page, the vendor's lock list (LockServer) and the padlock (Bluetooth shadows). */
@RunWith(RobolectricTestRunner.class)
public class BloockTest {
    /**
     * The lock's MAC, and the appkey and secret that blockStart takes; the lock-list server checks
     * that pair against its data file.
     */
    static final String LOCK = "C4:7F:51:0A:12:01", START = "[\"TMSP7-APPKEY\",\"7f3c9a2e51d84b06\"]";
    /**
     * Last two UUID groups of the padlock's characteristics (see uuid). The _IN ones notify the
     * app and the _OUT ones are written by it.
     */
    static final String AUTH_IN = "9274-674353d18d77", AUTH_OUT = "9274-67435e947b54", CMD_IN = "6570-636e5e947b54",
            CMD_OUT = "6570-636e53d18d77", KEY_IN = "53d8-5bc65e947b54";
    static LockServer server;
    Bridge b;
    BluetoothGatt gatt;
    BluetoothGattService lock;
    final List<byte[]> commands = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        server = LockServer.start("stubs/server/locks.json");
        // Points UrlHelper at the local lock-list server for every test in this class.
        System.setProperty("bloock.rootUrl", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("bloock.rootUrl");
    }

    @Before
    public void setUp() {
        // Without both runtime permissions the app cannot scan for or connect to the padlock.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        b = new Bridge();
    }

    @After
    public void tearDown() {
        b.exec("QuantumPlugins", "blockStop", "B9", "[]"); // the SDK's cores are singletons: leave them stopped
    }

    @Test
    public void unlocksThroughTheBridgeAndStops() throws Exception {
        startService();
        connect(LOCK);
        assertNotNull(b.await("303 : " + LOCK, 100));
        byte[] challenge = auth((byte) 0x00, false);
        notify(AUTH_IN, challenge);
        // The app answers the challenge after a delay, and 150 ms lets that answer fall due before
        // the last write is read.
        b.advance(150);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0000000000000000".getBytes(), "AES"));
        // The answer is the first 14 challenge bytes under AES with this 16-byte key. PKCS5 pads
        // them to one 16-byte block, and decrypting strips the padding again.
        assertArrayEquals(Arrays.copyOf(challenge, 14), aes.doFinal(shadowOf(gatt).getLatestWrittenBytes()));
        notify(AUTH_IN, auth((byte) 0x01, false)); // authenticated, locked now: the app unlocks
        b.advance(150);
        // The unlock command is "$4," then 12 digits, a comma, two hex check digits and "#": 19
        // bytes in all.
        assertTrue(command(commands).matches("\\$4,\\d{12},[0-9A-F]{2}#"));
        notify(CMD_IN, packet(text("$4,0,V1.2,"), 0, 0));
        assertNotNull(b.await("306 : " + LOCK, 100));
        assertNotNull(b.await("307 : " + LOCK, 100));
        // blockStop answers at once, and the service only goes away after the next step.
        assertTrue(b.exec("QuantumPlugins", "blockStop", "B2", "[]").get(0).endsWith("B2 n1"));
        b.step();
        assertNull(b.service(BloockService.class.getName()));
        // No scan callback may stay registered after the stop.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void lockListErrorsReachThePage() {
        b.exec("QuantumPlugins", "blockStart", "B1", "[\"TMSP7-APPKEY\",\"wrong-secret\"]");
        assertNotNull(b.await("1002 : ", 5000));
        b.exec("QuantumPlugins", "blockStart", "B3", "[\"NO-SUCH-APPKEY\",\"7f3c9a2e51d84b06\"]");
        // The server answers 1004 for an unknown appkey, yet the page still gets 1002, the same
        // code as a wrong secret.
        assertNotNull(b.await("'B3',true,1,[\"1002 : \"]", 5000));
        // Nothing listens on port 1, so the fetch fails and the page gets 2000.
        System.setProperty("bloock.rootUrl", "http://127.0.0.1:1");
        b.exec("QuantumPlugins", "blockStart", "B4", START);
        assertNotNull(b.await("2000 : ", 5000));
        System.setProperty("bloock.rootUrl", server.url());
        // None of the failed starts may report 1001.
        assertNull(b.await("1001 : ", 0));
    }

    @Test
    public void refusesLocksOutOfTheListAndWrongChecks() {
        startService();
        connect("C4:7F:51:0A:99:99");
        assertNotNull(b.await("601 : ", 100));
        // connect returned early: the app opened no GATT to a MAC that is not in the list.
        assertNull(gatt);
        connect(LOCK);
        byte[] bad = auth((byte) 0x00, true);
        notify(AUTH_IN, bad);
        assertNotNull(b.await("206 : " + LOCK, 100));
        b.advance(150);
        // The last write is still the notification subscription, so nothing went to AUTH_OUT after
        // the bad check byte.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes()); // no answer sent
    }

    @Test
    public void splitsCommandsAndReassemblesReplies() {
        startService();
        connect(LOCK);
        ((BloockService) b.service(BloockService.class.getName())).readCharacterisricUnlockQueryReply();
        byte[] reply = text("$2,0,C47F510A1201,");
        // Reassembly goes by index, not by arrival order. The reply is 18 + 3 = 21 bytes, padded
        // to 32 and split at 16.
        notify(CMD_IN, packet(Arrays.copyOfRange(reply, 16, 32), 1, reply.length)); // second part first
        notify(CMD_IN, packet(Arrays.copyOf(reply, 16), 0, reply.length));
        b.advance(150);
        assertTrue(command(commands).matches("\\$3,\\d{12},[0-9A-F]{2}#"));
        // The 19-byte $3 command needs two 16-byte packets.
        assertEquals(2, commands.size());
    }

    @Test
    public void shipsThePublicHttpsRoot() {
        // With the property cleared, UrlHelper uses its built-in root. The finally block restores
        // the local server for the tests that run later.
        System.clearProperty("bloock.rootUrl");
        try {
            assertTrue(UrlHelper.getBloockList().startsWith("https://"));
        } finally {
            System.setProperty("bloock.rootUrl", server.url());
        }
    }

    @Test
    public void bluetoothOffFailsTheScanWithoutCrash() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        b.exec("QuantumPlugins", "blockStart", "B1", START);
        assertNotNull(b.await("201 : ", 5000));
        // A failed scan must never be reported as a running service ("0 : ").
        assertNull(b.await("'B1',true,1,[\"0 : \"]", 0));
        b.exec("QuantumPlugins", "blockStop", "B2", "[]");
        b.step();
        assertNull(b.service(BloockService.class.getName()));
    }

    @Test
    public void stopWhileTheListIsFetchedOrALockAnswers() {
        b.exec("QuantumPlugins", "blockStart", "B1", START);
        b.exec("QuantumPlugins", "blockStop", "B2", "[]"); // the list arrives after the stop
        // The list that arrives after the stop must not start the service.
        assertNull(b.await("1001 : ", 2000));
        startService();
        connect(LOCK);
        notify(AUTH_IN, auth((byte) 0x00, false));
        b.exec("QuantumPlugins", "blockStop", "B3", "[]"); // the answer to the lock falls due after the stop
        // This goes past the 150 ms answer delay, so the answer falls due after the stop.
        b.advance(200);
        assertNull(b.service(BloockService.class.getName()));
    }

    private void startService() {
        b.exec("QuantumPlugins", "blockStart", "B1", START);
        assertNotNull(b.await("1001 : ", 5000));
        // The list came back (1001). The step lets the service start, and the service then reports
        // "0 : ".
        b.step();
        assertNotNull(b.await("0 : ", 100));
    }

    /** The padlock is seen by the scan; when the app connects, it offers its service and accepts the connection. */
    private void connect(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Every registered scan callback sees the device once, at RSSI -60 with no scan
            // record.
            scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        }
        // The app opened no connection, as for a MAC that is not in the list, so there is no lock
        // to build.
        if (shadowOf(device).getBluetoothGatts().isEmpty()) return;
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        lock = new BluetoothGattService(UUID.fromString("6b228fce-4f7f-7528-6613-6d4175359501"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[] {AUTH_IN, CMD_IN, KEY_IN}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            lock.addCharacteristic(c);
            // Lets the app's request for notifications on this characteristic succeed in the
            // shadow.
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        lock.addCharacteristic(new BluetoothGattCharacteristic(uuid(AUTH_OUT), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        // Records each packet the app writes as a command. The copy keeps the record intact if the
        // app reuses its array.
        lock.addCharacteristic(new BluetoothGattCharacteristic(uuid(CMD_OUT), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                commands.add(value.clone());
                return super.setValue(value);
            }
        });
        shadowOf(gatt).addDiscoverableService(lock);
        // Fires the app's connected callback. The app then finds the service added above.
        shadowOf(gatt).notifyConnection(mac);
    }

    private void notify(String id, byte[] value) {
        BluetoothGattCharacteristic c = lock.getCharacteristic(uuid(id));
        c.setValue(value);
        // Calls the app's callback directly, as if the padlock had sent the notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("66136d41-7535-9501-" + id);
    }

    /**
     * The XOR starts from 1, not 0, on both the app's side and the lock's side, so an empty range
     * gives 1.
     */
    private static byte xor(byte[] data, int from, int to) {
        byte x = 1;
        for (int i = from; i < to; i++) x ^= data[i];
        return x;
    }

    /** Authentication notification: lock count 7, state byte (high nibble: lock state, low: authenticated), a challenge, check byte. */
    private static byte[] auth(byte state, boolean wrongCheck) {
        // Bytes 3 to 14 are the challenge, and byte 15 is the check byte over bytes 0 to 14.
        byte[] a = {0, 7, state, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 0};
        // XOR with 0x5A makes the check byte differ from the right one.
        a[15] = (byte) (xor(a, 0, 15) ^ (wrongCheck ? 0x5A : 0));
        return a;
    }

    /** A reply text: "$" + fields + two hex digits of the XOR of the fields + "#". */
    private static byte[] text(String head) {
        byte[] h = head.getBytes();
        // The check covers everything after "$". "$4,0,V1.2," gives 10 + 3 = 13 bytes, zero-padded
        // to 32.
        return Arrays.copyOf((head + String.format("%02X#", xor(h, 1, h.length))).getBytes(), 32);
    }

    /** One 20-byte packet: XOR byte, 16 data bytes, index, total length (2 bytes). */
    private static byte[] packet(byte[] data, int index, int all) {
        byte[] p = new byte[20];
        // Each packet carries exactly 16 data bytes, so data shorter than 16 throws.
        System.arraycopy(data, 0, p, 1, 16);
        p[17] = (byte) index;
        // The total length is big-endian: 21 gives 0x00, 0x15.
        p[18] = (byte) (all >> 8);
        p[19] = (byte) all;
        p[0] = xor(p, 1, 20);
        return p;
    }

    /** The padlock's side of a split command: checks each packet and joins them by index up to the total length. */
    private static String command(List<byte[]> packets) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < packets.size(); i++) {
            byte[] p = packets.get(i);
            // Each packet's check byte must cover bytes 1 to 19, and packets must arrive in index
            // order starting at 0.
            assertEquals(xor(p, 1, 20), p[0]);
            assertEquals(i, p[17]);
            all.write(p, 1, 16);
        }
        byte[] p = packets.get(0);
        // Only the first packet's total length counts, and it cuts off the padding of the last
        // packet.
        String text = new String(all.toByteArray(), 0, ((p[18] & 0xFF) << 8) | (p[19] & 0xFF));
        // The two hex digits before "#" must equal the XOR of the characters between "$" and them.
        assertEquals(String.format("%02X", xor(text.getBytes(), 1, text.length() - 3)), text.substring(text.length() - 3, text.length() - 1));
        return text;
    }
}
