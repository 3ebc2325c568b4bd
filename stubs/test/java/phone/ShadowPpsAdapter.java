/*
 * Part of the PPS device stand-in (see PpsDevices): Robolectric's Bluetooth adapter shadow, with
 * an LE scan that the PPS devices answer.
 */
package phone;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowPpsAdapter extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        if (started && PpsDevices.current() != null) {
            PpsDevices.current().scan(serviceUuids, callback);
        }
        return started;
    }
}
