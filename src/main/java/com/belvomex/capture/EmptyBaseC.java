/*
 * Declares an empty abstract class that can serve only as a supertype.
 */
package com.belvomex.capture;

public abstract class EmptyBaseC {}
