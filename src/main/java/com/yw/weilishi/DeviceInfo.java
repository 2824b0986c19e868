package com.yw.weilishi;

/**
 * Device details screen, opened from Function with the DeviceID extra. An empty screen in this version.
 */
public class DeviceInfo extends BaseActivity {
}
