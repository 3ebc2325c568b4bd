/*
 * Stand-in for the PPS devices near the phone, which cannot be had here: each advertises the PPS
 * scan UUID and offers the PPS GATT service with its selected, paired and fifo characteristics.
 * It works through Robolectric's Bluetooth shadows and the custom ones beside it (ShadowPpsAdapter,
 * ShadowPpsGatt); the devices answer on their own thread, the radio, as a phone's Bluetooth stack
 * does. One device is already paired (paired reads 0); the other needs verification (paired reads
 * 1) and confirms a few seconds after it is first read, by a notification of paired, after which
 * it reads 0. Behind fifo each device is a Modbus TCP server: it takes the requests written to
 * fifo and notifies fifo with the answers, from its holding registers: read holding registers
 * (0x03) and write single register (0x06); any other function gets the exception answer illegal
 * function.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class PpsDevices {
    static final UUID SCAN_UUID = UUID.fromString("B7703A55-0000-1000-8000-00805F9B34FB");
    static final UUID SERVICE = new UUID(7886264553715943537L, -6602624354588018091L);
    static final UUID SELECTED = new UUID(7886264553715943537L, -6602624354588018090L);
    static final UUID PAIRED = new UUID(7886264553715943537L, -6602624354588018089L);
    static final UUID FIFO = new UUID(7886264553715943537L, -6602624354588018088L);
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long CONNECT_MS = 300;
    static final long DISCONNECT_MS = 100;
    static final long CONFIRM_MS = 3000;

    private static PpsDevices current;

    final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    public final List<Device> devices = new ArrayList<>();

    /** Puts the devices near the phone, in place of those of an earlier run. */
    public static void install() {
        if (current != null) {
            current.radio.shutdownNow();
        }
        current = new PpsDevices();
        current.devices.add(current.new Device("C0:FF:EE:00:00:01", "#PPS Pump 1", -48, 0));
        current.devices.add(current.new Device("C0:FF:EE:00:00:02", "#PPS Pump 2", -63, 1));
    }

    public static PpsDevices current() {
        return current;
    }

    /** Scan results for a scan with these UUIDs (all devices if none), on the main thread. */
    void scan(UUID[] uuids, BluetoothAdapter.LeScanCallback callback) {
        if (uuids != null && uuids.length > 0 && !Arrays.asList(uuids).contains(SCAN_UUID)) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        long delay = 0;
        for (Device d : devices) {
            delay += 100;
            radio.schedule(() -> main.post(() -> {
                if (shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(callback)) {
                    callback.onLeScan(d.device, d.rssi, d.advertisement());
                }
            }), delay, TimeUnit.MILLISECONDS);
        }
    }

    Device of(BluetoothGatt gatt) {
        for (Device d : devices) {
            if (d.device.equals(gatt.getDevice())) {
                return d;
            }
        }
        return null;
    }

    public class Device {
        final String address;
        final String name;
        final int rssi;
        final BluetoothDevice device;
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic selected = characteristic(SELECTED, BluetoothGattCharacteristic.PROPERTY_READ);
        final BluetoothGattCharacteristic paired = characteristic(PAIRED,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        final BluetoothGattCharacteristic fifo = characteristic(FIFO,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        private boolean confirming;
        private final short[] registers = new short[16];
        private final ByteArrayOutputStream requests = new ByteArrayOutputStream();

        Device(String address, String name, int rssi, int paired) {
            this.address = address;
            this.name = name;
            this.rssi = rssi;
            this.selected.setValue(new byte[] {1});
            this.paired.setValue(new byte[] {(byte) paired});
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            ShadowBluetoothDevice shadow = shadowOf(device);
            shadow.setName(name);
            shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
            // the connection comes up after connectGatt has returned, unless the app has closed that client, as on a phone
            shadow.setGattConnectionInterceptor(gatt -> {
                ShadowBluetoothGatt g = shadowOf(gatt);
                g.addDiscoverableService(service);
                radio.schedule(() -> {
                    if (!g.isClosed()) {
                        g.notifyConnection(address);
                    }
                }, CONNECT_MS, TimeUnit.MILLISECONDS);
            });
        }

        private BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(c);
            return c;
        }

        /** Flags, the scan UUID as a complete list of 32-bit UUIDs, and the complete local name. */
        byte[] advertisement() {
            ByteArrayOutputStream ad = new ByteArrayOutputStream();
            ad.writeBytes(new byte[] {2, 0x01, 0x06});
            int uuid32 = (int) (SCAN_UUID.getMostSignificantBits() >>> 32);
            ad.writeBytes(new byte[] {5, 0x05, (byte) uuid32, (byte) (uuid32 >> 8), (byte) (uuid32 >> 16), (byte) (uuid32 >> 24)});
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            ad.write(text.length + 1);
            ad.write(0x09);
            ad.writeBytes(text);
            return ad.toByteArray();
        }

        /** The app reads a characteristic: a first read of paired that asks for verification starts it. */
        synchronized void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            if (c == paired && paired.getValue()[0] == 1 && !confirming) {
                confirming = true;
                radio.schedule(() -> notifyApp(gatt, paired, new byte[] {0}), CONFIRM_MS, TimeUnit.MILLISECONDS);
            }
        }

        /** The app writes fifo: each whole Modbus TCP request in what has come is answered on fifo. */
        void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            if (c != fifo) {
                return;
            }
            byte[] bytes = value.clone();
            radio.execute(() -> {
                requests.writeBytes(bytes);
                byte[] in = requests.toByteArray();
                int at = 0;
                while (in.length - at >= 8) {
                    int end = at + 6 + Math.max(2, ((in[at + 4] & 0xff) << 8) | (in[at + 5] & 0xff));
                    if (end > in.length) {
                        break;
                    }
                    notifyApp(gatt, fifo, answer(Arrays.copyOfRange(in, at, end)));
                    at = end;
                }
                requests.reset();
                requests.write(in, at, in.length - at);
            });
        }

        /** The answer to one Modbus TCP request: its header with the answering PDU. */
        byte[] answer(byte[] request) {
            int function = request[7] & 0xff;
            int address = request.length >= 10 ? ((request[8] & 0xff) << 8) | (request[9] & 0xff) : -1;
            int count = request.length >= 12 ? ((request[10] & 0xff) << 8) | (request[11] & 0xff) : -1;
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            if (function == 0x03 && count >= 1 && address >= 0 && address + count <= registers.length) {
                pdu.write(function);
                pdu.write(2 * count);
                for (int i = address; i < address + count; i++) {
                    pdu.write(registers[i] >> 8);
                    pdu.write(registers[i]);
                }
            } else if (function == 0x06 && address >= 0 && address < registers.length && count >= 0) {
                registers[address] = (short) count;
                pdu.write(request, 7, 5);
            } else {
                pdu.write(function | 0x80);
                pdu.write(function == 0x03 || function == 0x06 ? 0x02 : 0x01); // illegal data address, illegal function
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            answer.write(request, 0, 4);
            answer.write((pdu.size() + 1) >> 8);
            answer.write(pdu.size() + 1);
            answer.write(request[6]);
            answer.writeBytes(pdu.toByteArray());
            return answer.toByteArray();
        }

        /** Sets the value and, where the app has enabled notifications, notifies it. */
        void notifyApp(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            c.setValue(value);
            if (Arrays.equals(c.getDescriptor(CLIENT_CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
            }
        }
    }
}
