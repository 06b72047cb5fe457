/*
 * Puts a new ReplaceWhitespaceOperation built from the given profile into operationReference[0]
 * and returns 0.
 */
package com.belvomex.scanapicore;

class ReplaceWhitespaceOperationFactory extends OperationFactory {

	public ReplaceWhitespaceOperationFactory(){}
	
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		operationReference[0] = new ReplaceWhitespaceOperation(profile);
		return 0L;
	}

}
