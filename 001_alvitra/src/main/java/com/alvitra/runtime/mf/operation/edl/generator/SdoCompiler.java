/*
 * Contract for turning a class model into bytecode and forgetting a class's earlier compiled
 * version.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

public interface SdoCompiler {

    public ClassLoader getClassLoader();
    
    
    public void removeClass(SdoClass sdoClass);


    public byte[] compile(final SdoClass sdoClass) throws CompilerException ;
}
