/*
 * Lists the chip kinds a UsbId can record, plus the CDC and NONE entries.
 */
package com.zallezo.vpos.ftd;

enum FTDICHIPTYPE {
	FT232RL,
	FT2232C,
	FT232H,
	FT2232D,
	FT2232HL,
	FT4232HL,
	FT230X,
	CDC,
	NONE;

	private FTDICHIPTYPE() {
	}
}
