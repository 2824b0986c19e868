/*
 * Picks title-bar and top-line resources for style numbers 0 to 4; any other number yields 0.
 */
package com.yw.util;

import com.yw.weilishi.R;

public class NavStyle {
	public NavStyle(int v)
	{
		style = v;
	}
	int style;
	public int getTitleBackground()
	{
		switch(style)
		{
        case 0:
		case 2:
		case 1:
        case 3:
		case 4:
			return R.drawable.bg_blue_nav;
		default:
			return 0;
		}
	}
	public int getTopLineBackground()
	{
		// Only style 0 gets the light blue line; 1 to 4 get white.
		switch(style)
		{
		case 0:
			return R.color.blue_light;
		case 2:
		case 1:
        case 3:
		case 4:
			return R.color.white;
		default:
			return 0;
		}
	}
}
