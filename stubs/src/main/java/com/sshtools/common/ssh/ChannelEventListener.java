/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): told what happens on a channel.
 */
package com.sshtools.common.ssh;

import java.nio.ByteBuffer;

public interface ChannelEventListener {

	default void onChannelOpen(Channel channel) {
	}

	default void onChannelDataIn(Channel channel, ByteBuffer data) {
	}

	default void onChannelExtendedData(Channel channel, ByteBuffer data, int type) {
	}

	default void onChannelEOF(Channel channel) {
	}

	default void onChannelClose(Channel channel) {
	}
}
