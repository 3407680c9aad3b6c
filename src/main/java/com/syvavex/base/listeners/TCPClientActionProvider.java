/*
 * Declares the packets DataProvider sends back: alive mode, invite declines, lag replies echoing
 * the request's pid, tid and timestamp, and table joins.
 */
package com.syvavex.base.listeners;

import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.TCPClient;

/**
 * Outbound channel through which DataProvider sends packets.
 */
public interface TCPClientActionProvider {
	void sendAlive(byte mode);
	void sendInvite(int tid, int pid, InviteType type);
	void sendLagMode(TCPClient.LagMode mode, int pid, int tid, long timestamp);
	void sendJoinTable(int tid, TCPClient.JoinMode mode);
}
