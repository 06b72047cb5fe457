/*
 * Puts a new SearchIndexOperation built from the profile into operationReference[0] and returns 0.
 */
package com.belvomex.scanapicore;

class SearchIndexOperationFactory extends OperationFactory
{
	public SearchIndexOperationFactory(){}
	
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		operationReference[0] = new SearchIndexOperation(profile);
		return 0L;
	}

}
