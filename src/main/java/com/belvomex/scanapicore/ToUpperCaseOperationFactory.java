/*
 * Puts a new ToUpperCaseOperation built from the profile into operationReference[0] and returns 0.
 */
package com.belvomex.scanapicore;

class ToUpperCaseOperationFactory extends OperationFactory
{
	public ToUpperCaseOperationFactory(){}
	
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		operationReference[0] = new ToUpperCaseOperation(profile);
		return 0L;
	}

}
