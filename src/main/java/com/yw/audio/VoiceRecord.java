/*
 * Holds one voice record for VoiceAdapter: the id, read flag, file path, creation time and length,
 * all set by the caller and shown as given.
 */
package com.yw.audio;

/**
 * One voice record of a device, as listed by GetVoiceListBySearchTime.
 */
public class VoiceRecord {
	/**
	 * VoiceAdapter parses it with Integer.parseInt, so it must be numeric text.
	 */
	private String voiceId;
	private boolean read;
	private String path;
	private String createTime;
	private String length;
	private boolean local;

	public String getVoiceId() {
		return voiceId;
	}

	public void setVoiceId(String voiceId) {
		this.voiceId = voiceId;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}
}
