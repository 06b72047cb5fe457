/*
 * Puts a new SubstringPrefixOperation for the given profile into operation[0], and always returns
 * 0.
 */
package com.belvomex.scanapicore;

class SubstringPrefixOperationFactory extends OperationFactory {

    @Override
    public long create(SktDataEditingProfile profile, SktOperation[] operation) {
        operation[0] = new SubstringPrefixOperation(profile);
        return 0L;
    }
}
