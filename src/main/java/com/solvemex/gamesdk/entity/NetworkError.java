package com.solvemex.gamesdk.entity;

/** A failed request: id, time, url, http code (-1 without one), status message. */
public class NetworkError {
	public String nid, ntime, naction, ncode, nstatus;
}
