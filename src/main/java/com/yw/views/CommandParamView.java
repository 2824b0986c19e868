/*
 * Parses the config once in the constructor into parallel lists. types, views and formats share
 * one index, so the i-th format validates the value of the i-th view, and getView returns the
 * column of label-and-field rows. The check methods read nothing from these lists; they take a
 * format and a value.
 */
package com.yw.views;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.yw.model.CommandItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the parameter form of a type-2 command. The command's config lists its fields separated
 * by "|"; each field is "type-label-hint-min-max-options": type 0 is a number field that must lie
 * in [min, max], type 1 a Spinner of the comma-separated options, type 2 a text field that must
 * not be empty. For example "0-Interval-seconds-10-300|1-Mode----on,off".
 */
public class CommandParamView {
	public CommandItem item;
	/**
	 * One entry per field, in order: its type, its input view and its format.
	 */
	public List<Integer> types = new ArrayList<Integer>();
	public List<View> views = new ArrayList<View>();
	public String[] formats;
	private LinearLayout layout;

	public CommandParamView(Activity activity, CommandItem item) {
		this.item = item;
		// The pipe is escaped because split takes a regex; an empty or null config gives no fields
		// and an empty layout.
		formats = TextUtils.isEmpty(item.getConfig()) ? new String[0] : item.getConfig().split("\\|");
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (String format : formats) {
			// split keeps inner empty parts, so 1-Mode----on,off gives six parts with the options
			// at index 5. It drops trailing ones, so 2-Name gives two parts, which the length
			// checks allow.
			String[] parts = format.split("-");
			int type = Integer.parseInt(parts[0]);
			View field;
			if (type == 1) {
				Spinner spinner = new Spinner(activity);
				spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
						parts[5].split(",")));
				field = spinner;
			} else {
				EditText editText = new EditText(activity);
				if (parts.length > 2) {
					editText.setHint(parts[2]);
				}
				if (type == 0) {
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				field = editText;
			}
			TextView label = new TextView(activity);
			label.setText(parts.length > 1 ? parts[1] : "");
			LinearLayout row = new LinearLayout(activity);
			row.addView(label);
			// Width 0 with weight 1 lets the field take all the width the label leaves.
			row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			layout.addView(row);
			types.add(type);
			views.add(field);
		}
	}

	public View getView() {
		return layout;
	}

	/**
	 * A number field's value must be a number between the format's min and max, both included.
	 */
	public boolean checkFormat(String format, String value) {
		String[] parts = format.split("-");
		try {
			double number = Double.parseDouble(value);
			// Both bounds are included: with 0-Interval-seconds-10-300, the values 10 and 300
			// pass, while 5 and text such as abc fail.
			return number >= Double.parseDouble(parts[3]) && number <= Double.parseDouble(parts[4]);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A text field's value must hold more than blanks.
	 */
	public boolean checkNotNull(String format, String value) {
		return value.trim().length() > 0;
	}
}
