/*
 * Puts a new HexDecodeOperation built from the profile into operationReference[0] and returns 0.
 */
package com.belvomex.scanapicore;

class HexDecodeOperationFactory extends OperationFactory {

	public HexDecodeOperationFactory(){}
	
	@Override
	public long create(SktDataEditingProfile profile, SktOperation[] operationReference) {
		operationReference[0] = new HexDecodeOperation(profile);
		return 0L;
	}

}
