/*
 * Builds an InsertBeforeOperation for the given profile and returns it through the caller's array.
 */
package com.belvomex.scanapicore;

class InsertBeforeOperationFactory extends OperationFactory
{
	public InsertBeforeOperationFactory(){}
	
	/**
	 * Overwrites any previous slot 0 entry. Always returns 0.
	 */
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		// An empty array makes this line throw ArrayIndexOutOfBoundsException.
		operationReference[0] = new InsertBeforeOperation(profile);
		return 0L;
	}
}
