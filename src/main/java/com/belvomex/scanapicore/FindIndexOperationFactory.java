/*
 * Puts a new FindIndexOperation built from the profile into operationReference[0] and returns 0.
 */
package com.belvomex.scanapicore;

class FindIndexOperationFactory extends OperationFactory {

	public FindIndexOperationFactory(){}
	
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		operationReference[0] = new FindIndexOperation(profile);
		return 0L;
	}

}
