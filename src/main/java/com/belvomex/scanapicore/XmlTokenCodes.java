/*
 * Holds an unset code of zero and four kind codes numbered one to four, each reachable only
 * through its static getter because the fields are private.
 */
package com.belvomex.scanapicore;

abstract class XmlTokenCodes
{
	private static int unsetKind = 0x00;

	private static int kindOne = 0x01;
	private static int kindTwo = 0x02;
	private static int kindThree = 0x03;
	private static int kindFour = 0x04;

	static int getKindOne() {
		return kindOne;
	}

	static int getKindFour() {
		return kindFour;
	}

	static int getKindTwo() {
		return kindTwo;
	}

	static int getUnsetKind() {
		return unsetKind;
	}

	static int getKindThree() {
		return kindThree;
	}
}
