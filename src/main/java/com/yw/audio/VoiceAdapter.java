/*
 * Lists voice records as rows and plays a record when its row is tapped outside edit mode. getView
 * binds each recycled row to the record at its position and wires two listeners: the check box
 * adds the record to selectedItems or removes it, and a tap on the row calls play. setEditMode
 * redraws every row so the check boxes show or hide, and it leaves the selection unchanged. Only
 * one MediaPlayer is held at a time, from play until the next play or release.
 */
package com.yw.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.yw.weilishi.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows voice records, one row each with its time, length and unread mark. In edit mode each row
 * has a check box that fills the selection (numeric id to id string); otherwise a tap plays the
 * record.
 */
public class VoiceAdapter extends BaseAdapter {
	private Context context;
	private List<VoiceRecord> voices;
	/**
	 * Keyed by the record id parsed as an integer, with the id text as the value; getView reads it
	 * to restore each row's check state.
	 */
	private Map<Integer, String> selectedItems = new HashMap<Integer, String>();
	private boolean editMode;
	private MediaPlayer player;

	public VoiceAdapter(Context context, List<VoiceRecord> voices) {
		this.context = context;
		this.voices = voices;
	}

	/**
	 * Returns the live map, so a caller sees later check changes and can clear it.
	 */
	public Map<Integer, String> getSelectedItems() {
		return selectedItems;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return voices.size();
	}

	@Override
	public Object getItem(int position) {
		return voices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.voice_item, parent, false);
		}
		final VoiceRecord voice = voices.get(position);
		// The id must be numeric text, because it is the key under which the row's selection is
		// kept.
		final int id = Integer.parseInt(voice.getVoiceId());
		((TextView) view.findViewById(R.id.tv_time)).setText(voice.getCreateTime());
		((TextView) view.findViewById(R.id.tv_length)).setText(voice.getLength());
		view.findViewById(R.id.v_unread).setVisibility(voice.isRead() ? View.INVISIBLE : View.VISIBLE);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_select);
		// The listener is set after the state, so a reused row does not change the selection.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(selectedItems.containsKey(id));
		checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					selectedItems.put(id, voice.getVoiceId());
				} else {
					selectedItems.remove(id);
				}
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// editMode is read at tap time, so a row bound before a mode change follows the
				// current mode.
				if (!editMode) {
					play(voice.getPath());
				}
			}
		});
		return view;
	}

	private void play(String path) {
		// Any earlier player is freed first, so a new tap stops the record that was playing.
		release();
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Preparation runs in the background and onPrepared starts playback, so the tap
			// returns at once. If setDataSource fails, the player is kept until the next play or
			// release.
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and frees the player, if one was started.
	 */
	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
