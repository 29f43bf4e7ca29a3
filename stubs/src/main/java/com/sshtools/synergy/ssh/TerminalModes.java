/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.ssh): the terminal modes of a pseudo
 * terminal request, by opcode.
 */
package com.sshtools.synergy.ssh;

import java.util.Map;
import java.util.TreeMap;

public class TerminalModes {

	private final Map<Integer, Integer> modes = new TreeMap<>();

	public void setTerminalMode(int mode, int value) {
		modes.put(mode, value);
	}

	public Map<Integer, Integer> getModes() {
		return modes;
	}
}
