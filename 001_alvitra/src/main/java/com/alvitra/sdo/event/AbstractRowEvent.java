/*
 * Maps sdr paths in row-based events onto column metadata that subclasses supply through
 * getColumn. The path gives a column's Java type, or a BigDecimal template built from its
 * precision and scale. An unknown path becomes an SDOPropertyException with the invalid-path
 * message. A MetaDataException becomes the same exception, with the metadata error's message
 * appended.
 */
package com.alvitra.sdo.event;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.EventPropertyValidator;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.MetaDataException;

abstract
class AbstractRowEvent
  extends AbstractMutableEvent
  implements EventDatagram
{


  protected AbstractRowEvent () { }


  protected AbstractRowEvent (String eventId) throws SDOFormatException
  { super(eventId); }


  // Get type of the column matching the sdr path.
  //
  protected Class<?> getPropertyClass (String sdrPath) throws SDOPropertyException
  {
    try
    {
      ColumnDescriptor column = getColumn(sdrPath);
      // A null column skips the return and falls through to the throw after the try, so an unknown
      // path reports only the invalid-path message.
      if ( column != null )
        return column.getTypeClass();
    }
    catch (MetaDataException error)
    {
      throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath) + ": " + error.getMessage());
    }
    throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath));
  }


  // Return column descriptor matching the sdr path or return "null".
  //
  protected abstract ColumnDescriptor getColumn (String sdrPath) throws MetaDataException;


  protected void doAddAnnotatedProperty (String propertyName, PropertyType propertyType, String sdrPath) throws SDOPropertyException
  {
    // Only BigDecimal annotations need the column's precision and scale; every other type is
    // handled by the inherited implementation.
    if ( propertyType == PropertyType.BigDecimal )
    {
      try
      {
        ColumnDescriptor column = getColumn(sdrPath);
        if ( column == null )
          throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath));

        // Stores a validation template sized to the column under propertyName in the inherited
        // eventProperties, instead of using the base handling.
        eventProperties.put(propertyName, EventPropertyValidator.makeBigDecimalTemplate(column.getPrecision(), column.getScale()));
      }
      catch (MetaDataException error)
      {
        throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath) + ": " + error.getMessage());
      }
    }
    else
      super.doAddAnnotatedProperty(propertyName, propertyType, sdrPath);
  }


}
