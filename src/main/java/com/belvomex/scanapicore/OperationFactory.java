/*
 * Base for factories that store a new operation in operationReference[0].
 */
package com.belvomex.scanapicore;

abstract class OperationFactory {

	public OperationFactory(){}
	
	public abstract long create(SktDataEditingProfile profile, SktOperation operationReference[]);

}
