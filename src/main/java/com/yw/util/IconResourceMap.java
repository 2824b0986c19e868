/*
 * Maps icon key strings to drawable resource ids, filled once per instance in the constructor, and
 * falls back to a default drawable for any key not in the map.
 */
package com.yw.util;

import com.yw.weilishi.R;

import java.util.HashMap;
import java.util.Map;

public class IconResourceMap {
    /**
     * Keys are matched exactly as callers pass them, case included.
     */
    Map<String, Integer> iconMap = new HashMap<String, Integer>();

    public IconResourceMap() {
        iconMap.put("hfyd_icon", R.drawable.hfyd_icon);
        iconMap.put("dyd_icon", R.drawable.dyd_icon);
        iconMap.put("sf_icon", R.drawable.sf_icon);
        iconMap.put("cf_icon", R.drawable.cf_icon);
        iconMap.put("scjg_icon", R.drawable.scjg_icon);
        iconMap.put("qqhm_icon", R.drawable.qqhm_icon);
        iconMap.put("zkhm_icon", R.drawable.zkhm_icon);
        iconMap.put("ccbj_icon", R.drawable.ccbj_icon);
        iconMap.put("dsggps_icon", R.drawable.dsggps_icon);
        iconMap.put("dskgps_icon", R.drawable.dskgps_icon);
        iconMap.put("dssc_icon", R.drawable.dssc_icon);
        iconMap.put("gbgz_icon", R.drawable.gbgz_icon);
        iconMap.put("kqgz_icon", R.drawable.kqgz_icon);
        iconMap.put("hfcc_icon", R.drawable.hfcc_icon);
        iconMap.put("jtth_icon", R.drawable.jtth_icon);
        iconMap.put("sos_icon", R.drawable.sos_icon);
        iconMap.put("xmms_icon", R.drawable.xmms_icon);
        iconMap.put("yccq_icon", R.drawable.yccq_icon);
        iconMap.put("ycgj_icon", R.drawable.ycgj_icon);
        iconMap.put("gzms_icon", R.drawable.gzms_icon);
        iconMap.put("lxjh_icon", R.drawable.lxjh_icon);
        // The one entry whose key differs from its drawable name: "audio_icon" gives ly_icon.
        iconMap.put("audio_icon", R.drawable.ly_icon);
        iconMap.put("yyjh_icon", R.drawable.yyjh_icon);
        iconMap.put("znms_icon", R.drawable.znms_icon);
        iconMap.put("zdbj_icon", R.drawable.zdbj_icon);
    }

    public int getIconRes(String key) {
        // Checking containsKey first keeps a missing key from unboxing null; a null or unknown key
        // returns mr_icon.
        if (iconMap.containsKey(key))
            return iconMap.get(key);
        else
            return R.drawable.mr_icon;
    }
}
