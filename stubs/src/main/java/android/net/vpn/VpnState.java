/*
 * Stand-in for the framework's hidden android.net.vpn.VpnState enum (the state the device's own VPN
 * service puts in its "vpn.connectivity" broadcasts). Not in the public SDK, so it lives in stubs/.
 */
package android.net.vpn;

/**
 * States of a VPN profile's connection.
 */
public enum VpnState {
	CONNECTING, CONNECTED, DISCONNECTING, IDLE, CANCELLED, UNUSABLE, UNKNOWN
}
