package com.yw.weilishi;

/**
 * Message centre, opened from Function and MainUser. An empty screen in this version.
 */
public class MsgCenter extends BaseActivity {
}
