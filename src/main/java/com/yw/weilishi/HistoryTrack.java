package com.yw.weilishi;

/**
 * History track screen, opened from Function and MainUser. An empty screen in this version.
 */
public class HistoryTrack extends BaseActivity {
}
