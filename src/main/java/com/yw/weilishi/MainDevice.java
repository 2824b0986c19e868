package com.yw.weilishi;

/**
 * Home screen of a device login (IMEI or car plate); Main shows it as the home tab. An empty screen in this version.
 */
public class MainDevice extends BaseActivity {
}
