/*
 * Runs a bound Android service that scans for BLE devices advertising one service UUID, connects
 * to the first permitted one, and drives a lock or unlock exchange over GATT. Each scan result
 * goes through a MAC allow-list check, then connection, service discovery, and a chain of three
 * notification subscriptions, each started from the previous descriptor-write callback.
 * Notifications are routed by characteristic UUID and length to handlers that check an XOR byte
 * and then answer an authentication challenge or continue a lock flow or a three-step unlock flow
 * (query, transport query, unlock). Outgoing commands are '$'-prefixed, '#'-terminated text, split
 * into 16-byte chunks and sent one 20-byte frame at a time, each next frame sent from the write
 * callback. Steps share mutable fields that clear() resets, results go to BloockCore as numeric
 * codes, and a 3-second handler timeout ends a stalled session.
 */
package com.beldalin.library.bloock.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.beldalin.library.bloock.constants.BusinessConstants.BLEDataTypeEnum;
import com.beldalin.library.bloock.core.BloockCore;
import com.beldalin.library.bloock.model.BleWriteModel;
import com.beldalin.library.bloock.model.BloockModel;
import com.beldalin.library.bloock.utils.AESUtils;
import com.beldalin.library.bloock.utils.BloockUtils;
import com.beldalin.library.bloock.utils.DataConversionUtils;
import com.beldalin.library.bloock.utils.DateUtils;
import com.beldalin.library.bloock.utils.DeviceUtils;
import com.beldalin.library.bloock.utils.SerialVerifyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * 应用锁蓝牙通信服务
 */
public class BloockService extends Service {

    /**
     * Returned by onBind to every client; getService hands back this instance itself, so clients
     * call its public methods directly in the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BloockService getService() {
            return BloockService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Singleton that receives every log line and numeric result code this service emits.
     */
    private BloockCore mCore;
    private BluetoothAdapter mBluetoothAdapter;//蓝牙适配器
    private BluetoothGatt mBluetoothGatt;//gatt
    private BloockModel mBloockModel;//BLE数据封装Model
    private static final int STATE_DISCONNECTED = 0;//未连接
    private static final int STATE_CONNECTING = 1;//连接中
    private static final int STATE_CONNECTED = 2;//已连接
    /**
     * Set to CONNECTING in connect and to CONNECTED or DISCONNECTED in the GATT callback; the
     * state callback and the timeout read it to tell a failed attempt from a dropped link.
     */
    private int mConnectionState = STATE_DISCONNECTED;//设备状态
    /**
     * Armed once the link is up and re-armed on each notification; if it fires, MSG_TIME_OUT ends
     * the session.
     */
    private static final long DURATION_TIME_OUT = 3000;//通信超时时间
    /**
     * Delay before each queued command step, so the next write starts from the handler instead of
     * inside a GATT callback.
     */
    private static final long DURATION_DELAY_MSG = 100;//延迟消息时间
    /**
     * Non-null while a device is being handled; onScanResult ignores further results until clear()
     * sets it back to null.
     */
    private String mDeviceAddress;//当前正在操作的一个设备地址，每次都置空
    /**
     * Counts successful notification descriptor writes, from 0 to 3; onDescriptorWrite uses it to
     * pick the next characteristic to subscribe.
     */
    private int mNumNotify = 0;//蓝牙的订阅个数，订阅3个
    /**
     * Chunks of the pending command, each holding 16 payload bytes plus the total frame length.
     */
    private ArrayList<BleWriteModel> mListWrite = new ArrayList<>();//要写入的包，需要分包写入
    /**
     * Index of the chunk currently being written; advanced in onCharacteristicWrite after each
     * acknowledged write.
     */
    private int mIndexWrite;//写入是包的索引
    /**
     * Selects which handler a 20-byte command reply goes to; the readXxx methods set it before the
     * matching command is sent.
     */
    private BLEDataTypeEnum mTypeReplyData = BLEDataTypeEnum.DEFAULT;
    /**
     * Reply packets collected until their count matches the total length they announce.
     */
    private ArrayList<byte[]> mListPackage = new ArrayList<>();//查询指令数据返回的包
    /**
     * Last challenge received with action 0, kept for the delayed MSG_AUTH write because the
     * message itself carries no data.
     */
    private byte[] mDataAuth;//认证数据

    @Override
    public void onCreate() {
        super.onCreate();
        // The adapter must be fetched before scanning, because scanBluetooth dereferences it
        // directly.
        initData();
        // Scanning begins as soon as the service is created; there is no separate start call.
        scanBluetooth();
    }

    @Override
    public void onDestroy() {
        mCore.printi("onDestroy");
        // Stops the scan before releasing the GATT client; close() also cancels a pending timeout.
        stopScanBluetooth();
        if (mBluetoothGatt != null) close();
        super.onDestroy();
    }

    /**
     * 初始化数据和对象
     */
    private void initData() {
        mCore = BloockCore.the();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * 开始扫描
     */
    private void scanBluetooth() {
        mCore.printi("scanBluetooth");
        if (mBluetoothAdapter.getBluetoothLeScanner() == null) { // 蓝牙已关闭，无法扫描
            // Bluetooth being off is reported with the same code 201 that onScanFailed uses, so
            // callers see both as one error.
            mCore.onBloockResult(201);
            return;
        }
        // Results arrive in mScanCallback, filtered to the single service UUID in low-power mode;
        // code 0 is reported when the scan request is issued, not when a device is found.
        mBluetoothAdapter.getBluetoothLeScanner().startScan(buildScanFilters(), buildScanSettings(), mScanCallback);
        mCore.onBloockResult(0);
    }

    //停止扫描
    private void stopScanBluetooth() {
        mCore.printi("stopScanBluetooth");
        // Guarded because getBluetoothLeScanner returns null while Bluetooth is off.
        if (mBluetoothAdapter.getBluetoothLeScanner() != null) mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
    }

    //扫描回调
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            mCore.printd("result:" + result.toString());
            // One device at a time: while mDeviceAddress is set, each later result is dropped even
            // though scanning keeps running.
            if (mDeviceAddress != null) {
                mCore.printw("It is connected.");
                return;
            }
            mCore.onBloockResult(301);
            BluetoothDevice bluetoothDevice = result.getDevice();
            mCore.printd(bluetoothDevice.toString());
            // The address is claimed before the permission check, so results arriving meanwhile
            // are rejected by the test above.
            mDeviceAddress = bluetoothDevice.getAddress();
            if (TextUtils.isEmpty(mDeviceAddress)) return;
            //判断操作的权限，根据自己的实际业务逻辑设置，这里只是做非法使用的处理
            if (!checkPermissionOperate(mDeviceAddress)) {
                mCore.printw("no permission");
                // Releasing the claim lets the next scan result be evaluated.
                mDeviceAddress = null;
                mCore.onBloockResult(601);
                return;
            }
            // A fresh model per session collects RSSI, lock count, lock state, versions and time
            // for onBloockSuccess.
            mBloockModel = new BloockModel(mDeviceAddress);
            mBloockModel.setRssi(result.getRssi());
            // Because mDeviceAddress already equals this address, connect reuses mBluetoothGatt if
            // a client is still held, and otherwise opens a new connection.
            connect(mDeviceAddress);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            mCore.printw("onScanFailed,errorCode:" + errorCode);
            mCore.onBloockResult(201);
        }
    };

    //连接
    private boolean connect(final String address) {
        // Returns true when a connection attempt was started; the outcome arrives later in
        // onConnectionStateChange.
        mCore.printi("connect address " + address);
        if (mBluetoothAdapter == null || address == null) {
            mCore.printw("BluetoothAdapter not initialized or unspecified address.");
            mCore.onBloockResult(209);
            return false;
        }

        // Reuse branch: reconnects the existing client instead of creating another one, and marks
        // CONNECTING only if that call succeeds.
        if (mDeviceAddress != null && address.equals(mDeviceAddress) && mBluetoothGatt != null) {
            mCore.printd("Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            mCore.onBloockResult(209);
            mCore.printw("Device not found.  Unable to connect.");
            return false;
        }
        // autoConnect is false, so Android makes a direct connection attempt; every later event of
        // this link arrives in mGattCallback.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mCore.printd("Trying to create a new connection.");
        // Marks the attempt so that a DISCONNECTED event arriving before CONNECTED can be reported
        // as 202.
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Only requests the disconnect; close, clear and code 307 follow when the DISCONNECTED
        // state change arrives in mGattCallback.
        mCore.printi("disconnect");
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            mCore.printw("BluetoothAdapter not initialized");
            mCore.onBloockResult(209);
            return;
        }
        mBluetoothGatt.disconnect();
    }

    //连接回调
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mCore.printi("onConnectionStateChange. status:" + status + " newState:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                mCore.onBloockResult(302, mDeviceAddress);
                mCore.printd("Connected to GATT server.");
                // The discovery result arrives in onServicesDiscovered; the timeout armed next
                // bounds discovery, subscription and the whole exchange unless notifications keep
                // re-arming it.
                mBluetoothGatt.discoverServices();
                mCore.printd("Attempting to start service discovery:");
                mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, DURATION_TIME_OUT);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mCore.printd("Disconnected from GATT server.");
                // Still CONNECTING here means the link never came up, so the failed attempt is
                // reported as 202 before the general 307.
                if (mConnectionState == STATE_CONNECTING) {
                    mCore.onBloockResult(202, mDeviceAddress);
                }
                mConnectionState = STATE_DISCONNECTED;
                mCore.onBloockResult(307, mDeviceAddress);
                // close then clear ends each session and returns the service to accepting scan
                // results; close also removes the pending timeout.
                close();
                clear();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mCore.printi("onServicesDiscovered. status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCore.onBloockResult(303, mDeviceAddress);
                // Subscribes the authentication characteristic first; the other two subscriptions
                // follow one by one from onDescriptorWrite.
                notifyCharacterisric("66136d41-7535-9501-9274-674353d18d77");
            } else {
                mCore.printw("onServicesDiscovered received: " + status);
                mCore.onBloockResult(203, mDeviceAddress);
                // Failure goes through disconnect so the usual DISCONNECTED cleanup runs in
                // onConnectionStateChange.
                disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            mCore.printi("onCharacteristicRead.");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Read results go through the same dispatcher as notifications, so the same UUID
                // and length rules apply.
                dealCommunicatteData(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            mCore.printi("onDescriptorWrite.status:" + status);
            // Subscriptions are chained because Android's GATT client handles one pending
            // operation at a time; each successful descriptor write starts the next, in the order
            // auth, command reply, key reply.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mNumNotify == 0) {
                    mNumNotify = 1;
                    notifyCharacterisric("66136d41-7535-9501-6570-636e5e947b54");
                } else if (mNumNotify == 1) {
                    mNumNotify = 2;
                    notifyCharacterisric("66136d41-7535-9501-53d8-5bc65e947b54");
                } else if (mNumNotify == 2) {
                    // At 3 all subscriptions are done; nothing is sent here, and the next step is
                    // driven by an incoming notification.
                    mNumNotify = 3;
                }
            } else {
                mCore.printw("onDescriptorWrite failure");
                // A failed subscription is reported but the link is kept; the timeout armed on
                // connection still applies.
                mCore.onBloockResult(204, mDeviceAddress);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            mCore.printi("onCharacteristicChanged");
            //收到数据后，重新开始通信超时计时
            mHandler.removeMessages(MSG_TIME_OUT);
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, DURATION_TIME_OUT);
            // Every notification is passed on regardless of characteristic; dealCommunicatteData
            // decides by UUID and length.
            dealCommunicatteData(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mCore.printi("onCharacteristicWrite,status:" + status);
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only writes to the command characteristic advance the chunk queue;
                // acknowledgments for auth and key writes are ignored here.
                if (characteristic.getUuid().toString().equals("66136d41-7535-9501-6570-636e53d18d77")) {
                    //指令写入
                    if (mIndexWrite + 1 < mListWrite.size()) {
                        // The next chunk is written only after the previous write is acknowledged.
                        // Example: a 3-chunk command writes index 0 from the builder, then 1 and 2
                        // from here, and after index 2 the queue is reset.
                        mIndexWrite++;
                        writeCharacteristics(mListWrite.get(mIndexWrite).getData(), mIndexWrite, mListWrite.get(mIndexWrite).getLength());
                    } else {
                        mIndexWrite = 0;
                        mListWrite.clear();
                    }
                }
            } else {
                mCore.printw("onCharacteristicWrite failure");
                // Any failed write reports 205 and drops the link, abandoning the remaining
                // chunks.
                mCore.onBloockResult(205, mDeviceAddress);
                disconnect();
            }
        }
    };

    //开启通知，使能订阅通道
    private void notifyCharacterisric(String uuidAction) {
        // Enables local notification delivery, then writes the enable value to the
        // characteristic's descriptors so the device starts sending; onDescriptorWrite continues
        // the chain.
        mCore.printi("notifyCharacterisric");
        mCore.printd("uuidAction " + uuidAction);
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            mCore.printw("BluetoothAdapter not initialized");
            mCore.onBloockResult(209);
            return;
        }
        // Every characteristic used in this class lives under this one service, the same UUID the
        // scan filters on.
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("6b228fce-4f7f-7528-6613-6d4175359501"));
        if (service == null) {
            mCore.printd("service is null");
            mCore.onBloockResult(203, mDeviceAddress);
            disconnect();
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuidAction));
        if (characteristic == null) {
            mCore.printw("characteristic is null");
            mCore.onBloockResult(203, mDeviceAddress);
            disconnect();
            return;
        }
        // setCharacteristicNotification only affects the local stack; the descriptor write below
        // is what reaches the device.
        boolean isEnableNotification = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        if (isEnableNotification) {
            List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
            if (descriptorList != null && descriptorList.size() > 0) {
                // Writes the enable value to each descriptor of the characteristic.
                for (BluetoothGattDescriptor descriptor : descriptorList) {
                    mCore.printd("writeDescriptor");
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                }
            } else {
                // With no descriptors nothing is written, so onDescriptorWrite does not fire and
                // the subscription chain stops here.
                mCore.printw("descriptorList is null");
            }
        } else {
            mCore.printw("isEnableNotification:" + isEnableNotification);
        }
    }

    /**
     * 由于延伸功能中有分包的处理，如长数据
     *
     * @param data           本包数据
     * @param indexOfPackage 包索引
     * @param allLength      数据总长度
     */
    private void writeCharacteristics(byte[] data, int indexOfPackage, int allLength) {
        // Frame layout, 20 bytes: index 0 XOR checksum, 1 to 16 payload, 17 chunk index, 18 and 19
        // total length.
        mCore.printi("writeCharacteristics.");
        mCore.printd("data:" + data.length + " index:" + indexOfPackage + " all:" + allLength);
        mCore.printd(new String(data));
        if (mBluetoothGatt == null) {
            mCore.printw("BluetoothAdapter not initialized");
            mCore.onBloockResult(209);
            return;
        }
        // The loop always fills 16 payload positions, so payload longer than 16 bytes is cut and
        // shorter payload is zero-padded.
        byte[] writeData = new byte[20];

        for (int i = 0; i < 16; i++) {
            if (i < data.length) {
                writeData[i + 1] = data[i];
            } else {
                writeData[i + 1] = 0;
            }
        }

        // The cast keeps only the low 8 bits of the chunk index.
        writeData[17] = (byte) indexOfPackage;
        // Takes bytes 2 and 3 of the four-byte form of the total length and drops the upper two.
        // Example: a 37-byte frame split into 3 chunks sends 37 in all three frames.
        writeData[18] = DataConversionUtils.intToBytes(allLength)[2];
        writeData[19] = DataConversionUtils.intToBytes(allLength)[3];
        // The checksum is computed last, over bytes 1 to 19 with seed 1, so it also covers the
        // index and length bytes.
        writeData[0] = SerialVerifyUtils.getXORValue((byte) 1, Arrays.copyOfRange(writeData, 1, 20));

        printBytesWithHex(writeData);

        // Writes to the command characteristic; the acknowledgment arrives in
        // onCharacteristicWrite, which sends the next chunk.
        BluetoothGattCharacteristic gattCharacteristic = mBluetoothGatt.getService(UUID.fromString("6b228fce-4f7f-7528-6613-6d4175359501")).getCharacteristic(UUID.fromString("66136d41-7535-9501-6570-636e53d18d77"));
        gattCharacteristic.setValue(writeData);
        mBluetoothGatt.writeCharacteristic(gattCharacteristic);
    }

    /**
     * 处理通信返回来到数据
     */
    private void dealCommunicatteData(BluetoothGattCharacteristic characteristic) {
        // Routes by UUID plus exact length; a notification whose length does not match what its
        // UUID expects is dropped without a result code.
        mCore.printi("dealCommunicatteData");
        String uuid = characteristic.getUuid().toString();
        byte[] data = characteristic.getValue();
        mCore.printd("uuid:" + uuid);
        printBytesWithHex(data);
        mCore.printd("data:" + new String(data));
        if (data != null) {
            // Auth challenge, 16 bytes: byte 15 is the XOR of bytes 0 to 14 with seed 1, and only
            // bytes 0 to 13 go on to dealAuthData.
            if (uuid.equals("66136d41-7535-9501-9274-674353d18d77") && data.length == 16) {
                byte check = SerialVerifyUtils.getXORValue((byte) 1, Arrays.copyOfRange(data, 0, 15));
                if (check == data[15]) {
                    dealAuthData(Arrays.copyOfRange(data, 0, 14));
                } else {
                    mCore.printw("check XOR is wrong.");
                    mCore.onBloockResult(206, mDeviceAddress);
                }
            } else if (uuid.equals("66136d41-7535-9501-53d8-5bc65e947b54") && data.length == 19) {
                // Key reply, 19 bytes: checksum in byte 0 over bytes 1 to 18, and only byte 1, the
                // status, is used; a mismatch here is logged without a result code.
                byte check = SerialVerifyUtils.getXORValue((byte) 1, Arrays.copyOfRange(data, 1, 19));
                if (check == data[0]) {
                    dealSecretKeyReplyData(data[1]);
                } else {
                    mCore.printw("check XOR is wrong.");
                }
            } else if (uuid.equals("66136d41-7535-9501-6570-636e5e947b54") && data.length == 20) {
                // Command reply in the writeCharacteristics layout; the handler picked by
                // mTypeReplyData gets either the 16 payload bytes or 19 bytes that keep the index
                // and length.
                byte check = SerialVerifyUtils.getXORValue((byte) 1, Arrays.copyOfRange(data, 1, 20));
                if (check == data[0]) {
                    // DEFAULT matches no branch, so a reply arriving before any readXxx call is
                    // discarded.
                    if (mTypeReplyData == BLEDataTypeEnum.LOCK_REPLY) {
                        dealLockReplyData(Arrays.copyOfRange(data, 1, 17));
                    } else if (mTypeReplyData == BLEDataTypeEnum.UNLOCK_QUERY_REPLY) {
                        dealQueryUnlockReplyData(Arrays.copyOfRange(data, 1, 20));
                    } else if (mTypeReplyData == BLEDataTypeEnum.UNLOCK_QUERY_TRANSPORT_REPLY) {
                        dealQueryTransportReplyData(Arrays.copyOfRange(data, 1, 20));
                    } else if (mTypeReplyData == BLEDataTypeEnum.UNLOCK_REPLY) {
                        dealUnlockReplyData(Arrays.copyOfRange(data, 1, 17));
                    }
                } else {
                    mCore.printw("check XOR is wrong.");
                    mCore.onBloockResult(206, mDeviceAddress);
                }
            }
        } else {
            // A missing value is reported with the same code 209 used for a missing adapter or
            // client.
            mCore.onBloockResult(209);
        }
    }

    /**
     * 断开连接，释放资源
     */
    public void close() {
        mCore.printi("close");
        // The timeout is removed first so it cannot fire after the client is released.
        mHandler.removeMessages(MSG_TIME_OUT);
        if (mBluetoothGatt == null) {
            mCore.onBloockResult(209);
            return;
        }
        mBluetoothGatt.close();
        // Nulling the field makes connect open a new client next time instead of reusing this one.
        mBluetoothGatt = null;
    }

    //清除数据，重置初始状态，会调用此函数
    private void clear() {
        // Resets every per-session field so the next scan result starts a fresh session, and also
        // empties the core's log buffer.
        mCore.printi("clear \n");
        mDeviceAddress = null;
        mBloockModel = null;
        mConnectionState = STATE_DISCONNECTED;
        mBluetoothGatt = null;
        mTypeReplyData = BLEDataTypeEnum.DEFAULT;
        mListPackage.clear();
        mListWrite.clear();
        mIndexWrite = 0;
        mNumNotify = 0;
        mDataAuth = null;
        mCore.getSbLog().setLength(0);
    }

    //扫描过滤
    private List<ScanFilter> buildScanFilters() {
        // One filter on the shared service UUID, so only devices advertising it reach
        // onScanResult.
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        ParcelUuid parcelUuid = ParcelUuid.fromString("6b228fce-4f7f-7528-6613-6d4175359501");
        builder.setServiceUuid(parcelUuid);
        scanFilters.add(builder.build());
        return scanFilters;
    }

    //扫描设置
    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        //设置低功耗模式
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        return builder.build();
    }

    /**
     * Logs bytes as space-separated two-digit uppercase hex; null or empty input logs nothing.
     */
    public void printBytesWithHex(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            StringBuilder sb = new StringBuilder(bytes.length);
            for (byte b : bytes) {
                sb.append(String.format("%02X ", b));
            }
            mCore.printd("byte hex:" + sb.toString());
        }
    }

    /**
     * Message codes for mHandler; each command step is posted as one of these so it runs on the
     * handler's thread after DURATION_DELAY_MSG.
     */
    private static final int MSG_LOAD = 0x100;//锁车
    private static final int MSG_UNLOAD = MSG_LOAD + 1;//开锁，分为开锁查询，开锁查询传输，开锁三步。
    private static final int MSG_UNLOAD_QUERY_REPLY = MSG_LOAD + 2;//开锁查询
    private static final int MSG_UNLOAD_QUERY_TRANSPORT = MSG_LOAD + 3;//开锁查询传输
    private static final int MSG_KEY_MODIFY = MSG_LOAD + 4;//修改密钥
    private static final int MSG_AUTH = MSG_LOAD + 5;//认证
    /**
     * Kept apart from the command codes so removeMessages(MSG_TIME_OUT) cancels only the timeout.
     */
    private static final int MSG_TIME_OUT = 0x200;//超时反馈

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the service.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_AUTH) {
                writeCharacteristicAuthentication(mDataAuth);
            } else if (msg.what == MSG_LOAD) {
                dealLockData();
            } else if (msg.what == MSG_UNLOAD_QUERY_REPLY) {
                queryUnlockData();
            } else if (msg.what == MSG_UNLOAD_QUERY_TRANSPORT) {
                queryTransportData();
            } else if (msg.what == MSG_UNLOAD) {
                dealUnlockData();
            } else if (msg.what == MSG_KEY_MODIFY) {
                writeSecretKey();
            } else if (msg.what == MSG_TIME_OUT) {
                // Reports 501, then ends the session: a live link is disconnected so the state
                // callback cleans up, otherwise the client is closed and state cleared here, since
                // no callback would follow.
                mCore.onBloockResult(501, mDeviceAddress);
                if (mConnectionState == STATE_CONNECTED) {
                    disconnect();
                } else {
                    close();
                    clear();
                }
            }
            super.handleMessage(msg);
        }
    };

    //************************************************锁车开始************************************************************//

    //锁车流程执行
    public void actionLockData() {
        // Queues the lock command; readCharacterisricLockReply must run first so the reply is
        // routed to dealLockReplyData.
        mHandler.sendEmptyMessageDelayed(MSG_LOAD, DURATION_DELAY_MSG);
    }

    //发起锁车指令
    public void dealLockData() {
        // Builds the lock frame as comma-separated fields, each after a leading digit, appends the
        // XOR checksum as two hex characters, then wraps the text in '$' and '#'.
        mCore.printi("dealLockData");
        StringBuffer sb = new StringBuffer();
        //1、数据类型
        sb.append(1);
        sb.append(",");
        //2、锁车原因
        sb.append(0);
        sb.append("0");
        sb.append(",");
        //3、App时间，自己定义，这里使用当前系统的时间
        sb.append(1);
        sb.append(DateUtils.formatDateYYMMDDHHMMSS(System.currentTimeMillis()));
        sb.append(",");
        //4、备注，自己定义，这里为空
        sb.append(2);
        sb.append("");
        sb.append(",");
        sb.append(3);
        sb.append(15);
        sb.append(",");
        //5、校验位
        sb.append(String.format("%02X", SerialVerifyUtils.getXORValue((byte) 1, sb.toString().getBytes())));
        // The checksum is taken before '$' is inserted, so it covers the fields and trailing comma
        // only; reply checks use the same span.
        sb.append("#");
        sb.insert(0, "$");
        mCore.printd(sb.toString());
        // Ceiling of length divided by 16. Example: 37 characters gives 37 / 16 = 2 remainder 5,
        // so 3 chunks, the last holding 5 characters and 11 zero bytes.
        int sizeOfPackage = sb.toString().length() % 16 == 0 ? sb.toString().length() / 16 : sb.toString().length() / 16 + 1;
        mListWrite.clear();
        for (int i = 0; i < sizeOfPackage; i++) {
            byte[] writeData = new byte[16];
            // Full chunks are taken directly; only the final partial chunk is copied into a
            // zero-filled 16-byte array.
            if (sb.toString().length() >= (i + 1) * 16) {
                writeData = sb.toString().substring(i * 16, (i + 1) * 16).getBytes();
            } else {
                byte[] data = sb.toString().substring(i * 16, sb.length()).getBytes();
                for (int j = 0; j < 16; j++) {
                    if (j < data.length) {
                        writeData[j] = data[j];
                    } else {
                        writeData[j] = 0;
                    }
                }
            }
            // Every chunk carries the length of the whole frame, not its own.
            BleWriteModel writeModel = new BleWriteModel(writeData, sb.toString().length());
            mListWrite.add(writeModel);
        }
        mIndexWrite = 0;
        // Only the first chunk is written here; onCharacteristicWrite sends the rest in order.
        writeCharacteristics(mListWrite.get(mIndexWrite).getData(), mIndexWrite, mListWrite.get(mIndexWrite).getLength());
    }

    //锁车返回指令
    public void readCharacterisricLockReply() {
        // Only switches reply routing; nothing is sent.
        mCore.printi("readCharacterisricLockReply.");
        mTypeReplyData = BLEDataTypeEnum.LOCK_REPLY;
    }

    //处理反馈的锁车指令数据
    private void dealLockReplyData(byte[] value) {
        // Receives the 16 payload bytes of one reply frame, so the whole lock reply must fit in a
        // single chunk.
        mCore.printi("dealLockReplyData.");
        printBytesWithHex(value);
        mCore.printd(new String(value));
        // end becomes the first '#'; the two bytes before it are the check characters, and bytes
        // from 1 up to them are the checked span.
        int end = 0;
        for (int i = 0; i < value.length; i++) {
            if (value[i] == '#') {
                end = i;
                break;
            }
        }
        byte[] endData = Arrays.copyOfRange(value, 0, end + 1);
        byte checkA = BloockUtils.getXORFormBytes(Arrays.copyOfRange(endData, endData.length - 3, endData.length - 1));
        byte checkB = SerialVerifyUtils.getXORValue((byte) 1, Arrays.copyOfRange(endData, 1, endData.length - 3));
        if (checkB == checkA) {
            if (value[3] == 48) {
                mCore.printi("lock success.");
                mBloockModel.setStateLock(1);
                // On success the third comma-separated field of the reply is stored as the lock
                // version.
                String loadModuleVersion = new String(value).split(",")[2];
                mBloockModel.setVersionLock(loadModuleVersion);
                mBloockModel.setVersionApp(DeviceUtils.getVersionName(this));
                mBloockModel.setTime(DateUtils.formatDateYYYYMMDDHHMMSS(System.currentTimeMillis()));
                mCore.onBloockResult(305, mDeviceAddress);
                mCore.onBloockSuccess(mBloockModel);
            } else {
                mCore.onBloockResult(207, mDeviceAddress);
                mCore.printw("lock failed.");
            }
        } else {
            mCore.printw("check XOR is wrong.");
            mCore.onBloockResult(206, mDeviceAddress);
        }
        // Every outcome ends the session with disconnect, which leads to close and clear in the
        // state callback.
        disconnect();
    }
    //************************************************锁车结束************************************************************//


    //************************************************开锁开始************************************************************//

    //开锁查询流程执行
    public void actionUnlockQueryReplyData() {
        // First of three chained steps: the query reply handler queues the transport query, whose
        // reply handler queues the unlock command.
        mHandler.sendEmptyMessageDelayed(MSG_UNLOAD_QUERY_REPLY, DURATION_DELAY_MSG);
    }

    //发起开锁查询指令
    public void queryUnlockData() {
        // Same framing and chunking as dealLockData, with type 2 and the app time as the only
        // field.
        mCore.printi("queryUnlockData");
        StringBuffer sb = new StringBuffer();
        //1、数据类型
        sb.append(2);
        sb.append(",");
        //2、App时间，自己定义，这里使用当前系统的时间
        sb.append(DateUtils.formatDateYYMMDDHHMMSS(System.currentTimeMillis()));
        sb.append(",");
        //3、校验位
        sb.append(String.format("%02X", SerialVerifyUtils.getXORValue((byte) 1, sb.toString().getBytes())));
        sb.append("#");
        sb.insert(0, "$");
        mCore.printd(sb.toString());
        int sizeOfPackage = sb.toString().length() % 16 == 0 ? sb.toString().length() / 16 : sb.toString().length() / 16 + 1;
        mListWrite.clear();
        for (int i = 0; i < sizeOfPackage; i++) {
            byte[] writeData = new byte[16];
            if (sb.toString().length() >= (i + 1) * 16) {
                writeData = sb.toString().substring(i * 16, (i + 1) * 16).getBytes();
            } else {
                byte[] data = sb.toString().substring(i * 16, sb.length()).getBytes();
                for (int j = 0; j < 16; j++) {
                    if (j < data.length) {
                        writeData[j] = data[j];
                    } else {
                        writeData[j] = 0;
                    }
                }
            }
            BleWriteModel writeModel = new BleWriteModel(writeData, sb.toString().length());
            mListWrite.add(writeModel);
        }
        mIndexWrite = 0;
        writeCharacteristics(mListWrite.get(mIndexWrite).getData(), mIndexWrite, mListWrite.get(mIndexWrite).getLength());
    }

    //查询返回指令
    public void readCharacterisricUnlockQueryReply() {
        mCore.printi("readCharacterisricUnlockReply");
        mTypeReplyData = BLEDataTypeEnum.UNLOCK_QUERY_REPLY;
        // Also drops packets left from any earlier reply, so counting starts from zero.
        mListPackage.clear();
    }

    //处理开锁查询反馈的指令的数据
    private void dealQueryUnlockReplyData(byte[] value) {
        mCore.printi("dealQueryUnlockReplyData.");
        // Receives 19 bytes: payload 0 to 15, chunk index at 16, total length at 17 and 18; each
        // call stores one packet, and processing waits until the count reaches the ceiling of
        // total / 16.
        int all = BloockUtils.bytesOfTwoToInt(Arrays.copyOfRange(value, 17, 19));
        mCore.printd("current:" + value[16] + " all:" + all);
        mListPackage.add(value);
        // Example: a total of 37 gives 37 / 16 = 2 remainder 5, so 3 packets are needed.
        int packageNum = all % 16 != 0 ? all / 16 + 1 : all / 16;
        mCore.printd("mListPackage size:" + mListPackage.size() + " packageNum:" + packageNum);
        if (mListPackage.size() == packageNum) {
            // Packets are sorted by their index byte before being joined, so arrival order does
            // not matter.
            Collections.sort(mListPackage, new SortByIndex());
            byte[] endData = BloockUtils.combineBytesOfPackage(mListPackage);
            int end = 0;
            // Unlike the lock handler this loop has no break, so end is the last '#' in the joined
            // data, past any earlier '#'.
            for (int i = 0; i < endData.length; i++) {
                if (endData[i] == '#') {
                    end = i;
                }
            }
            byte[] data = Arrays.copyOfRange(endData, 0, end + 1);
            // checkA comes from the two check characters before '#', checkB from the XOR over the
            // fields between '$' and them.
            byte checkA = BloockUtils.getXORFormBytes(Arrays.copyOfRange(data, data.length - 3, data.length - 1));
            byte checkB = SerialVerifyUtils.getXORValue((byte) 1, Arrays.copyOfRange(data, 1, data.length - 3));
            if (checkB == checkA) {
                mCore.printd("query unlock reply data:." + new String(data));
                mListPackage.clear();
                // Routing must switch before the next command goes out, so the transport reply
                // mode is set before the transport query is queued.
                readCharacterisricUnlockTransportReply();
                actionQueryUnlockTransportData();
            } else {
                mCore.printw("check XOR is wrong.");
                mCore.onBloockResult(206, mDeviceAddress);
            }
        }
    }

    //开锁查询传输流程执行
    public void actionQueryUnlockTransportData() {
        mHandler.sendEmptyMessageDelayed(MSG_UNLOAD_QUERY_TRANSPORT, DURATION_DELAY_MSG);
    }

    //发起开锁查询传输指令
    public void queryTransportData() {
        // Type 3, otherwise the same framing and chunking as queryUnlockData.
        mCore.printi("queryTransportData");
        StringBuffer sb = new StringBuffer();
        //1、数据类型
        sb.append(3);
        sb.append(",");
        //2、App时间，自己定义，这里使用当前系统的时间
        sb.append(DateUtils.formatDateYYMMDDHHMMSS(System.currentTimeMillis()));
        sb.append(",");
        //3、校验位
        sb.append(String.format("%02X", SerialVerifyUtils.getXORValue((byte) 1, sb.toString().getBytes())));
        sb.append("#");
        sb.insert(0, "$");
        mCore.printd(sb.toString());
        int sizeOfPackage = sb.toString().length() % 16 == 0 ? sb.toString().length() / 16 : sb.toString().length() / 16 + 1;
        mListWrite.clear();
        for (int i = 0; i < sizeOfPackage; i++) {
            byte[] writeData = new byte[16];
            if (sb.toString().length() >= (i + 1) * 16) {
                writeData = sb.toString().substring(i * 16, (i + 1) * 16).getBytes();
            } else {
                byte[] data = sb.toString().substring(i * 16, sb.length()).getBytes();
                for (int j = 0; j < 16; j++) {
                    if (j < data.length) {
                        writeData[j] = data[j];
                    } else {
                        writeData[j] = 0;
                    }
                }
            }
            BleWriteModel writeModel = new BleWriteModel(writeData, sb.toString().length());
            mListWrite.add(writeModel);
        }
        mIndexWrite = 0;
        writeCharacteristics(mListWrite.get(mIndexWrite).getData(), mIndexWrite, mListWrite.get(mIndexWrite).getLength());
    }

    //传输查询返回指令
    public void readCharacterisricUnlockTransportReply() {
        mCore.printi("readCharacterisricUnlockTransportReply");
        mTypeReplyData = BLEDataTypeEnum.UNLOCK_QUERY_TRANSPORT_REPLY;
        mListPackage.clear();
    }

    //处理开锁查询传输反馈的指令数据
    private void dealQueryTransportReplyData(byte[] value) {
        // Same reassembly and checks as dealQueryUnlockReplyData; on success it switches routing
        // to UNLOCK_REPLY and queues the unlock command.
        mCore.printi("dealQueryTransportReplyData.");
        int all = BloockUtils.bytesOfTwoToInt(Arrays.copyOfRange(value, 17, 19));
        mCore.printd("current:" + value[16] + " all:" + all);
        mListPackage.add(value);
        int packageNum = all % 16 != 0 ? all / 16 + 1 : all / 16;
        mCore.printd("mListPackage size:" + mListPackage.size() + " packageNum:" + packageNum);
        if (mListPackage.size() == packageNum) {
            Collections.sort(mListPackage, new SortByIndex());
            byte[] endData = BloockUtils.combineBytesOfPackage(mListPackage);
            int end = 0;
            for (int i = 0; i < endData.length; i++) {
                if (endData[i] == '#') {
                    end = i;
                }
            }
            byte[] data = Arrays.copyOfRange(endData, 0, end + 1);
            byte checkA = BloockUtils.getXORFormBytes(Arrays.copyOfRange(data, data.length - 3, data.length - 1));
            byte checkB = SerialVerifyUtils.getXORValue((byte) 1, Arrays.copyOfRange(data, 1, data.length - 3));
            if (checkB == checkA) {
                mCore.printd("query transport reply data:." + new String(data));
                mListPackage.clear();
                readUnlockReply();
                actionUnlockData();
            } else {
                mCore.printw("check XOR is wrong.");
                mCore.onBloockResult(206, mDeviceAddress);
            }
        }
    }

    //开锁流程执行
    public void actionUnlockData() {
        mHandler.sendEmptyMessageDelayed(MSG_UNLOAD, DURATION_DELAY_MSG);
    }

    //发起开锁指令指令
    public void dealUnlockData() {
        // Type 4 and the last step of the unlock chain; its reply goes to dealUnlockReplyData.
        mCore.printi("dealUnlockData");
        StringBuffer sb = new StringBuffer();
        //1、数据类型
        sb.append(4);
        sb.append(",");
        //2、App时间，自己定义，这里使用当前系统的时间
        sb.append(DateUtils.formatDateYYMMDDHHMMSS(System.currentTimeMillis()));
        sb.append(",");
        //3、校验位
        sb.append(String.format("%02X", SerialVerifyUtils.getXORValue((byte) 1, sb.toString().getBytes())));
        sb.append("#");
        sb.insert(0, "$");
        mCore.printd(sb.toString());
        int sizeOfPackage = sb.toString().length() % 16 == 0 ? sb.toString().length() / 16 : sb.toString().length() / 16 + 1;
        mListWrite.clear();
        for (int i = 0; i < sizeOfPackage; i++) {
            byte[] writeData = new byte[16];
            if (sb.toString().length() >= (i + 1) * 16) {
                mCore.printd(sb.toString().substring(i * 16, (i + 1) * 16));
                writeData = sb.toString().substring(i * 16, (i + 1) * 16).getBytes();
            } else {
                mCore.printd(sb.toString().substring(i * 16, sb.length()));
                byte[] data = sb.toString().substring(i * 16, sb.length()).getBytes();
                for (int j = 0; j < 16; j++) {
                    if (j < data.length) {
                        writeData[j] = data[j];
                    } else {
                        writeData[j] = 0;
                    }
                }
            }
            BleWriteModel writeModel = new BleWriteModel(writeData, sb.toString().length());
            mListWrite.add(writeModel);
        }
        mIndexWrite = 0;
        writeCharacteristics(mListWrite.get(mIndexWrite).getData(), mIndexWrite, mListWrite.get(mIndexWrite).getLength());
    }

    //开锁反馈指令
    public void readUnlockReply() {
        // Called both from the transport step and directly from dealAuthData, so the unlock
        // command can also go out without the two query steps.
        mCore.printi("readUnlockReply");
        mTypeReplyData = BLEDataTypeEnum.UNLOCK_REPLY;
        mListPackage.clear();
    }

    //处理开锁指令数据
    private void dealUnlockReplyData(byte[] value) {
        // Mirrors dealLockReplyData but records state 2 and reports 306 instead of 305; this reply
        // must also fit in one 16-byte chunk.
        mCore.printi("dealUnlockReplyData.");
        printBytesWithHex(value);
        mCore.printd(new String(value));
        int end = 0;
        for (int i = 0; i < value.length; i++) {
            if (value[i] == '#') {
                end = i;
                break;
            }
        }
        byte[] endData = Arrays.copyOfRange(value, 0, end + 1);
        byte checkA = BloockUtils.getXORFormBytes(Arrays.copyOfRange(endData, endData.length - 3, endData.length - 1));
        byte checkB = SerialVerifyUtils.getXORValue((byte) 1, Arrays.copyOfRange(endData, 1, endData.length - 3));
        if (checkB == checkA) {
            if (value[3] == 48) {
                mCore.printi("unlock success.");
                mBloockModel.setStateLock(2);
                String loadModuleVersion = new String(value).split(",")[2];
                mBloockModel.setVersionLock(loadModuleVersion);
                mBloockModel.setVersionApp(DeviceUtils.getVersionName(this));
                mBloockModel.setTime(DateUtils.formatDateYYYYMMDDHHMMSS(System.currentTimeMillis()));
                mCore.onBloockResult(306, mDeviceAddress);
                mCore.onBloockSuccess(mBloockModel);
            } else {
                mCore.printi("unlock failed.");
                mCore.onBloockResult(208, mDeviceAddress);
            }
        } else {
            mCore.printw("check XOR is wrong.");
            mCore.onBloockResult(206, mDeviceAddress);
        }
        disconnect();
    }
    //************************************************开锁结束************************************************************//

    class SortByIndex implements Comparator {
        /**
         * Orders packets by the index byte at position 16, compared as signed bytes, so an index
         * above 127 sorts before 0.
         */
        @Override
        public int compare(Object o1, Object o2) {
            byte[] s1 = (byte[]) o1;
            byte[] s2 = (byte[]) o2;
            if (s1[16] > s2[16]) {
                return 1;
            } else
                return -1;
        }
    }

    //************************************************密钥修改开始************************************************************//
    public void actionModifyKey() {
        // Queues writeSecretKey after DURATION_DELAY_MSG; it is started by clients of the service,
        // not by the auth flow.
        mHandler.sendEmptyMessageDelayed(MSG_KEY_MODIFY, DURATION_DELAY_MSG);
    }

    private void writeSecretKey() {
        byte[] key = new byte[]{0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30};
        // Sends a fixed 16-byte value with key type 1 and operation 1.
        writeCharacteristicSecretKey((byte) 1, (byte) 1, key);
    }

    /**
     * 写入修改密码，每次写入固定19个字节，没有分包处理
     *
     * @param enum_key 密钥类型
     * @param status   操作类型
     * @param value    写入的数据
     */
    public void writeCharacteristicSecretKey(byte enum_key, byte status, byte[] value) {
        // The frame is fixed at 19 bytes and sent in one write without chunking: index 0 checksum,
        // 1 key type, 2 operation, 3 to 18 value.
        mCore.printi("writeCharacteristicSecretKey.");
        if (mBluetoothGatt == null) {
            mCore.printw("BluetoothAdapter not initialized");
            mCore.onBloockResult(209);
            return;
        }
        byte[] writeData = new byte[19];
        writeData[1] = enum_key;
        writeData[2] = status;
        // value must be at most 16 bytes; a longer array runs past index 18 and throws, while a
        // shorter one leaves zeros.
        for (int i = 0; i < value.length; i++) {
            writeData[i + 3] = value[i];
        }
        // Checksum over bytes 1 to 18 with seed 1, the same span dealCommunicatteData checks on
        // the key reply.
        writeData[0] = SerialVerifyUtils.getXORValue((byte) 1, Arrays.copyOfRange(writeData, 1, 19));

        printBytesWithHex(writeData);

        BluetoothGattCharacteristic gattCharacteristic = mBluetoothGatt.getService(UUID.fromString("6b228fce-4f7f-7528-6613-6d4175359501")).getCharacteristic(UUID.fromString("66136d41-7535-9501-53d8-5bc653d18d77"));
        // The device's status comes back as a notification on the key reply characteristic,
        // handled by dealSecretKeyReplyData.
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        gattCharacteristic.setValue(writeData);
        mBluetoothGatt.writeCharacteristic(gattCharacteristic);
    }

    public void readCharacterisricSecretKey() {
        // Only logs; key replies are routed by UUID, so no mode switch is needed.
        mCore.printi("readCharacterisricSecretKey.");
    }

    //处理写入密钥反馈指令
    private void dealSecretKeyReplyData(byte value) {
        mCore.printi("dealSecretKeyReplyData.");
        // Only status 0 is acted on, with a log line; other values are ignored.
        if (value == 0) {
            mCore.printd("succeed.");
        }
    }
    //************************************************密钥修改结束************************************************************//


    //认证数据经AES加密后写入
    private void writeCharacteristicAuthentication(byte[] value) {
        // Encrypts the stored challenge with AESUtils and writes it to the auth write
        // characteristic; any exception, including one from a missing service or characteristic,
        // is only logged.
        mCore.printi("writeCharacteristicAuthentication.");
        if (mBluetoothGatt == null) {
            mCore.printw("BluetoothAdapter not initialized");
            mCore.onBloockResult(209);
            return;
        }
        try {
            byte[] encryptedData = AESUtils.getInstance().encryptHex(value);
            printBytesWithHex(encryptedData);
            BluetoothGattCharacteristic gattCharacteristic = mBluetoothGatt.getService(UUID.fromString("6b228fce-4f7f-7528-6613-6d4175359501")).getCharacteristic(UUID.fromString("66136d41-7535-9501-9274-67435e947b54"));
            gattCharacteristic.setValue(encryptedData);
            mBluetoothGatt.writeCharacteristic(gattCharacteristic);
        } catch (Exception e) {
            mCore.printw(e.toString());
        }
    }

    /**
     * 处理返回来的认证数据
     */
    private void dealAuthData(byte[] value) {
        // value holds bytes 0 to 13 of the auth notification; byte 2 is split by byteToBytes, and
        // element 1 picks the step: 0 means a challenge to answer, 1 means authentication passed,
        // any other value is ignored.
        int stateAction = BloockUtils.byteToBytes(value[2])[1];
        if (stateAction == 0) {
            mDataAuth = value;
            mHandler.sendEmptyMessageDelayed(MSG_AUTH, DURATION_DELAY_MSG);
        } else if (stateAction == 1) {
            // After a passed authentication, bytes 0 and 1 give the lock count stored in the
            // model.
            int countLock = BloockUtils.bytesOfTwoToInt(Arrays.copyOfRange(value, 0, 2));
            mCore.printd("countLock:" + countLock);
            mBloockModel.setCountLock(countLock);
            // Element 0 of the same split then picks the command: 0 starts the unlock command
            // directly, any other value the lock command.
            stateAction = BloockUtils.byteToBytes(value[2])[0];
            mCore.printd("stateAction:" + stateAction);
            mCore.onBloockResult(304, mDeviceAddress);
            if (stateAction == 0) {
                readUnlockReply();
                actionUnlockData();
            } else {
                readCharacterisricLockReply();
                actionLockData();
            }
        }
    }

    /**
     * 用于在扫描的过程中判断操作的权限，不是白名单中的且不是管理员的MAC地址直接退出
     *
     * @return true：允许，false：不允许
     */
    private boolean checkPermissionOperate(String macAddr) {
        // If the allowed list is exactly that one fixed entry, every address is allowed; otherwise
        // the address must equal a list entry exactly, case included.
        if (mCore.getListMac().size() == 1 && mCore.getListMac().get(0).equals("E6:E6:E6:E6:E6:E6")) {
            return true;
        } else {
            // An empty list denies every device, since the loop never runs and false is returned.
            for (int i = 0; i < mCore.getListMac().size(); i++) {
                mCore.printd("index:" + i + " " + mCore.getListMac().get(i) + " " + macAddr);
                if (mCore.getListMac().get(i).equals(macAddr)) {
                    return true;
                }
            }
            return false;
        }
    }


}
