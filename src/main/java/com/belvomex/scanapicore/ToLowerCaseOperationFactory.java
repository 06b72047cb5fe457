/*
 * Puts a new ToLowerCaseOperation built from the profile into operationReference[0] and returns 0.
 */
package com.belvomex.scanapicore;

class ToLowerCaseOperationFactory extends OperationFactory
{
	public ToLowerCaseOperationFactory(){}
	
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		operationReference[0] = new ToLowerCaseOperation(profile);
		return 0L;
	}
}
