/*
 * Types a value as a generic java.util.Collection: it accepts null, collection-like types, and
 * objects whose known real type is collection-like, and it passes matching values through
 * unchanged.
 */
package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.sef.evtrigger.function.TriggerFunctionException;

import java.util.Collection;

public class CollectionType extends AbstractObjectType<Collection<?>> {

  protected CollectionType() {
    super(Types.COLLECTION);
    // The semantic name is taken from the type constant's name, and the semantic class name is
    // java.util.Collection.
    setSemanticTypeName(getType().getName());
    setSemanticTypeClassName(Collection.class.getName());
  }

  @Override
  public Collection<?> convertValue(Object value, Type<?> valueType) throws ValueConversionException {

    if (value == null)
      return null;

    // Both the declared source type and the runtime value must qualify, so a List value declared
    // as STRING still fails.
    if (this.canConvertInternal(valueType)) {
      if (value instanceof Collection<?>) {
        return (Collection<?>) value;
      }
    }

    throw valueConversionException(value, valueType, null);
  }

  @Override
  public void canConvert(Type<?> fromType) throws TypeConversionException {

    if (!canConvertInternal(fromType)) {
      throw typeConversionException(fromType, this);
    }
  }

  private boolean canConvertInternal(Type<?> fromType) {

    if (fromType.getType() == Types.NULLTYPE) {
      return true;

    } else if ((fromType.getType() != Types.COLLECTION) && (fromType.getType() != Types.LIST)
        && (fromType.getType() != Types.SET) && (fromType.getType() != Types.QUEUE)) {
      // OBJECT is the only non-collection type that can pass, and it must be an ObjectType for
      // this cast; when no real type is recorded, it is accepted.
      if (fromType.getType() == Types.OBJECT) {
        // check if object is collection
        Type<?> realType = ((ObjectType) fromType).getRealType();
        if ((realType != null) //
            && (realType.getType() != Types.COLLECTION)) {
          // if it's not collection, check it's not a substitute of collection
          if ((realType.getType() != Types.LIST) && (realType.getType() != Types.SET)
              && (realType.getType() != Types.QUEUE)) {
            return false;
          }
        }
      } else {
        return false; // it's unknown type
      }
    }

    return true;
  }

  @Override
  public void validateIterate(Type<?> type) throws TriggerFunctionException {
  }
}
