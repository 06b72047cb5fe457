/*
 * Puts a new SubstringBetweenOperation built from the given profile into operationReference[0] and
 * returns 0.
 */
package com.belvomex.scanapicore;

class SubstringBetweenOperationFactory extends OperationFactory
{
	public SubstringBetweenOperationFactory(){super();}
	
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		operationReference[0] = new SubstringBetweenOperation(profile);
		return 0L;
	}

}
