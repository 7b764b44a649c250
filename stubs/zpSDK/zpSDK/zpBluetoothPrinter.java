/*
 * Stand-in for the zpSDK library's zpBluetoothPrinter (zpSDK.zpSDK), the driver of a Bluetooth label
 * printer, a device that can't be had here. Only the members BTPrinter calls. It connects only to an
 * address that is a bonded Bluetooth device, keeps what the page draws, and on print writes the page's
 * items in a readable form to the log (tag "zpBluetoothPrinter") and to standard output.
 */
package zpSDK.zpSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class zpBluetoothPrinter {

    private static final String TAG = "zpBluetoothPrinter";

    private final BluetoothAdapter adapter;
    private BluetoothDevice printer;
    private int pageWidth;
    private int pageHeight;
    private final List<String> items = new ArrayList<>();

    public zpBluetoothPrinter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    /** Connects to the printer at this address: it must be one of the bonded Bluetooth devices. */
    public boolean connect(String address) {
        printer = null;
        if (adapter == null || !adapter.isEnabled() || address == null) {
            return false;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (address.equalsIgnoreCase(device.getAddress())) {
                printer = device;
                out("connected to " + device.getName() + " (" + device.getAddress() + ")");
                return true;
            }
        }
        return false;
    }

    public void disconnect() {
        if (printer != null) {
            out("disconnected from " + printer.getAddress());
        }
        printer = null;
    }

    /** Starts a new page of this size (dots); what was drawn before is dropped. */
    public boolean pageSetup(int pageWidth, int pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        items.clear();
        return true;
    }

    public void drawText(int x, int y, String text, int fontType, int xMulti, int yMulti, boolean bold, boolean rotate) {
        items.add("TEXT at (" + x + "," + y + ") \"" + text + "\" font " + fontType + " size " + xMulti + "x" + yMulti
                + (bold ? " bold" : "") + (rotate ? " rotated" : ""));
    }

    public void drawQrCode(int x, int y, String content, int width, int rotate, int eccLevel) {
        items.add("QRCODE at (" + x + "," + y + ") \"" + content + "\" width " + width + " rotate " + rotate + " ecc " + eccLevel);
    }

    public void drawBarCode(int x, int y, String content, int codeType, boolean isDownside, int width, int rotate) {
        items.add("BARCODE at (" + x + "," + y + ") \"" + content + "\" type " + codeType + " width " + width + " rotate " + rotate
                + (isDownside ? " text below" : " text above"));
    }

    /** Prints the page drawn since pageSetup; fails when no printer is connected. */
    public boolean print(int horizontal, int skip) {
        if (printer == null) {
            return false;
        }
        out("print page " + pageWidth + "x" + pageHeight + " on " + printer.getAddress() + " (horizontal " + horizontal + ", skip " + skip + ")");
        for (String item : items) {
            out("  " + item);
        }
        return true;
    }

    private static void out(String line) {
        Log.i(TAG, line);
        System.out.println("[" + TAG + "] " + line);
    }
}
