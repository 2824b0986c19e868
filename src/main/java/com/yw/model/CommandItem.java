/*
 * Holds one command entry: display name and picture, type, command text, request value,
 * configuration and message, with the model set alongside. Every field is set from outside, and
 * the class has no logic of its own.
 */
package com.yw.model;

/**
 * One entry of a device's command list, read from the stored device-set format.
 */
public class CommandItem {
	private int model;
	private String name;
	private String pic;
	private int type;
	private String command;
	private int request;
	private String config;
	private String msg;

	public void setModel(int model) {
		this.model = model;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public int getRequest() {
		return request;
	}

	public void setRequest(int request) {
		this.request = request;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
