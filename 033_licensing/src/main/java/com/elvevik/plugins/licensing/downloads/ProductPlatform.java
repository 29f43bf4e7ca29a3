/*
 * Lists the operating systems, package formats and machine images a release can target.
 */
package com.elvevik.plugins.licensing.downloads;

public enum ProductPlatform {

	Windows_x64,
	MacOSX_Aarch64,
	MaxOSX_x64,
	MacOSX_Universal,
	Linux,
	DEB,
	RPM,
	Exsi_OVF,
	Exsi_OVA,
	VirtualBox,
	EC2,
	GoogleCompute,
	KVM,
	HyperV,
	ISO,
	Docker;
}
