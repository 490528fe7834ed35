/*
 * Data field of fixed STRING type whose name is set at construction.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.sef.evtrigger.function.types.TypeFactory;

public class StaticStringDataField extends DataField {

  public StaticStringDataField(String paramName) {
    super(TypeFactory.STRING);
    setName(paramName);
  }
}
