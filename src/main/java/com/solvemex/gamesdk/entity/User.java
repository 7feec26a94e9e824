/*
 * Serializable account record that UserManager.parseJSON fills from a server answer. serverid,
 * roleid, rolename and level are not set by parseJSON, so they stay null or 0 unless their setters
 * are called.
 */
package com.solvemex.gamesdk.entity;

import java.io.Serializable;

/** A platform account as the server answers it, plus the game's server and role. */
public class User implements Serializable {

	/**
	 * Serializable is needed because a User travels as the "user" Intent extra.
	 */
	private static final long serialVersionUID = 1L;

	private int code, level;
	private String message, uid, username, password, accesstoken, timestamp, channel, bind_username, serverid, roleid, rolename;

	/**
	 * LoginActivity treats 1 as an accepted login; for any other value it shows the message
	 * instead.
	 */
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Filled from the answer's password key, or empty when the answer lacks that key.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAccesstoken() {
		return accesstoken;
	}

	public void setAccesstoken(String accesstoken) {
		this.accesstoken = accesstoken;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getBind_username() {
		return bind_username;
	}

	public void setBind_username(String bind_username) {
		this.bind_username = bind_username;
	}

	public String getServerid() {
		return serverid;
	}

	public void setServerid(String serverid) {
		this.serverid = serverid;
	}

	public String getRoleid() {
		return roleid;
	}

	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}

	public String getRolename() {
		return rolename;
	}

	public void setRolename(String rolename) {
		this.rolename = rolename;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
