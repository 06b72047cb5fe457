/*
 * Puts a new ReplaceCharsOperation built from the profile into operationReference[0] and returns
 * 0.
 */
package com.belvomex.scanapicore;

class ReplaceCharsOperationFactory extends OperationFactory
{
	public ReplaceCharsOperationFactory(){}
	
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		operationReference[0] = new ReplaceCharsOperation(profile);
		return 0L;
	}

}
