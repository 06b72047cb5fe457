/*
 * Integer codes for the tag scanner's states, read through static getters. XmlTag only compares
 * them for equality, so the values 0, 1, 2, 3 and 6 just need to be distinct.
 */
package com.belvomex.scanapicore;

abstract class XmlParseStates
{
	private static int unsetState = 0x00;
	private static int openingState = 0x01;
	private static int attributeState = 0x02;
	private static int tagNameState = 0x03;
	private static int contentState = 0x06;

	static int getContentState() {
		return contentState;
	}

	static int getOpeningState() {
		return openingState;
	}

	static int getTagNameState() {
		return tagNameState;
	}

	static int getAttributeState() {
		return attributeState;
	}

	static int getUnsetState() {
		return unsetState;
	}
}
