/*
 * Part of the PPS device stand-in (see PpsDevices): Robolectric's GATT shadow, with the PPS
 * device seeing what the app reads and writes, and the link going down after disconnect has
 * returned, as on a phone.
 */
package phone;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowPpsGatt extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt gatt;

    @Implementation
    @Override
    protected void disconnect() {
        PpsDevices.current().radio.schedule(() -> super.disconnect(), PpsDevices.DISCONNECT_MS, TimeUnit.MILLISECONDS);
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        PpsDevices.Device device = PpsDevices.current().of(gatt);
        if (device != null) {
            device.onRead(gatt, c);
        }
        return super.readCharacteristic(c);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        boolean written = super.writeCharacteristic(c);
        PpsDevices.Device device = PpsDevices.current().of(gatt);
        if (written && device != null) {
            device.onWrite(gatt, c, c.getValue());
        }
        return written;
    }
}
