package com.lornelix.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator that Settings asks the user to enable; it uses no policy.
 */
public class AlwaysSafeAdminReceiver extends DeviceAdminReceiver {
}
