// Stand-in for the host's com.inet.plugin.veto.VetoType: why a server start was vetoed.
package com.inet.plugin.veto;

/**
 * Why the server's start was vetoed; the stand-in never vetoes.
 */
public enum VetoType {
}
