/*
 * Declares an empty abstract base class that carries no members or behavior.
 */
package com.belvomex.capturecore;

abstract public class CaptureCoreBase
{
}
