/*
 * Puts a new TrimTrailingNonAsciiOperation built from the profile into operationReference[0] and
 * returns 0.
 */
package com.belvomex.scanapicore;

class TrimOperationFactory extends OperationFactory {

	public TrimOperationFactory(){}
	
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		operationReference[0] = new TrimTrailingNonAsciiOperation(profile);
		return 0L;
	}

}
