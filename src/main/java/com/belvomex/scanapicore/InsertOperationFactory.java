/*
 * Puts a new InsertOperation built from the profile into operationReference[0] and returns 0.
 */
package com.belvomex.scanapicore;

class InsertOperationFactory extends OperationFactory
{
	public InsertOperationFactory(){}
	
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		operationReference[0] = new InsertOperation(profile);
		return 0L;
	}
}
