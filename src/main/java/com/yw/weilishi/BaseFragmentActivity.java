package com.yw.weilishi;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the screens that host fragments (the map).
 */
public class BaseFragmentActivity extends FragmentActivity {
}
