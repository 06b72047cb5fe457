/*
 * Puts a new FirstOperation built from the profile into operationReference[0] and returns 0.
 */
package com.belvomex.scanapicore;

class FirstOperationFactory extends OperationFactory {

	public FirstOperationFactory(){}
	
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		operationReference[0] = new FirstOperation(profile);
		return 0L;
	}

}
