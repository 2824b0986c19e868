package com.yw.weilishi;

/**
 * Account details screen, opened from MainUser. An empty screen in this version.
 */
public class UserInfo extends BaseActivity {
}
