// Stand-in for the Facebook SDK's SessionState (sign-in service): the states the stand-in Session passes through.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED
}
