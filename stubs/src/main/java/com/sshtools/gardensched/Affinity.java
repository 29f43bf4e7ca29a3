/*
 * Stand-in for the maker's task scheduling library (gardensched): which node of a cluster may run a
 * task, any one or all (the stand-in has one node).
 */
package com.sshtools.gardensched;

public enum Affinity {
	ANY, ALL, THIS, LOCAL
}
