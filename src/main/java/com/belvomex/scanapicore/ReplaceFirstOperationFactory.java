/*
 * Puts a new ReplaceFirstOperation built from the profile into operationReference[0] and returns
 * 0.
 */
package com.belvomex.scanapicore;

class ReplaceFirstOperationFactory extends OperationFactory
{
	public ReplaceFirstOperationFactory(){}
	
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		operationReference[0] = new ReplaceFirstOperation(profile);
		return 0L;
	}

}
