package com.yw.weilishi;

/**
 * Geo-fence screen, opened from Function with the DeviceID extra. An empty screen in this version.
 */
public class Fence extends BaseActivity {
}
