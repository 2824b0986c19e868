package com.yw.weilishi;

/**
 * The "my" tab of Main. An empty screen in this version.
 */
public class My extends BaseActivity {
}
