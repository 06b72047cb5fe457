/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.belvomex.companion;

public abstract class CompanionBase
{
}
