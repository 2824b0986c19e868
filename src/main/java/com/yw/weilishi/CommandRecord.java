package com.yw.weilishi;

/**
 * Command record screen, opened from Communication. An empty screen in this version.
 */
public class CommandRecord extends BaseActivity {
}
