package com.alvitra.sef;

import com.alvitra.sdo.enums.DomainConstraintType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A domain constraint that contains a set of values. Data matches this constraint if its value
 * matches any of the values in the domain.
 */
public interface DomainConstraint extends DataConstraint {


    /**
     * Get the type of data to be stored within this constraint
     * @return official {@link DomainConstraintType} or null
     */
    public DomainConstraintType getType();

    /**
     * Add the provided values to the data domain. Any value not conforming to the
     * domain constraint type will be excluded without exception.
     * @param values set of values to add
     */
    public void addValues(Set<Object> values);
    /**
     * Remove the provided values from the value domain. Any value not conforming to the
     * domain constraint type will be excluded without exception.
     * @param values set of values to remove
     */
    public void removeValues(Set<Object> values);
    /**
     * List all values in the data domain. This list is cloned (vs. direct access to
     * the internal values) to prevent exterior modifications to the domain.
     * @return list of values
     */
    public List<Object> listValues();

    
    /**
     * Add a string value to the domain constraint type. If this constraint is not STRING
     * a FabricRuntimeException will be thrown.
     * @param value value to add
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void addStringValue(String value);

    /**
     * Remove a string value from the domain constraint type. If this constraint is not STRING
     * a FabricRuntimeException will be thrown.
     * @param value value to remove
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void removeStringValue(String value);

    /**
     * List all string values contained within the constraints. If this constraint is not STRING
     * a FabricRuntimeException will be thrown.
     * @return list of string values. if no values have been set, return an empty list.
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public List<String> listStringValues();



    /**
     * Add a byte value to the domain constraint type. If this constraint is not BYTE
     * a FabricRuntimeException will be thrown.
     * @param value value to add
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void addByteValue(byte value);

    /**
     * Remove a byte value from the domain constraint type. If this constraint is not BYTE
     * a FabricRuntimeException will be thrown.
     * @param value value to remove
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void removeByteValue(byte value);

    /**
     * List all byte values contained within the constraints. If this constraint is not BYTE
     * a FabricRuntimeException will be thrown.
     * @return list of byte values. if no values have been set, return an empty list.
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public List<Byte> listByteValues();



    /**
     * Add a short value to the domain constraint type. If this constraint is not SHORT
     * a FabricRuntimeException will be thrown.
     * @param value value to add
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void addShortValue(short value);

    /**
     * Remove a short value from the domain constraint type. If this constraint is not SHORT
     * a FabricRuntimeException will be thrown.
     * @param value value to remove
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void removeShortValue(short value);

    /**
     * List all short values contained within the constraints. If this constraint is not SHORT
     * a FabricRuntimeException will be thrown.
     * @return list of short values. if no values have been set, return an empty list.
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public List<Short> listShortValues();



    /**
     * Add a int value to the domain constraint type. If this constraint is not INT
     * a FabricRuntimeException will be thrown.
     * @param value value to add
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void addIntValue(int value);

    /**
     * Remove a int value from the domain constraint type. If this constraint is not INT
     * a FabricRuntimeException will be thrown.
     * @param value value to remove
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void removeIntValue(int value);

    /**
     * List all int values contained within the constraints. If this constraint is not INT
     * a FabricRuntimeException will be thrown.
     * @return list of int values. if no values have been set, return an empty list.
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public List<Integer> listIntValues();



    /**
     * Add a long value to the domain constraint type. If this constraint is not LONG
     * a FabricRuntimeException will be thrown.
     * @param value value to add
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void addLongValue(long value);

    /**
     * Remove a long value from the domain constraint type. If this constraint is not LONG
     * a FabricRuntimeException will be thrown.
     * @param value value to remove
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void removeLongValue(long value);

    /**
     * List all long values contained within the constraints. If this constraint is not LONG
     * a FabricRuntimeException will be thrown.
     * @return list of long values. if no values have been set, return an empty list.
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public List<Long> listLongValues();



    /**
     * Add a float value to the domain constraint type. If this constraint is not FLOAT
     * a FabricRuntimeException will be thrown.
     * @param value value to add
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void addFloatValue(float value);

    /**
     * Remove a float value from the domain constraint type. If this constraint is not FLOAT
     * a FabricRuntimeException will be thrown.
     * @param value value to remove
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void removeFloatValue(float value);

    /**
     * List all float values contained within the constraints. If this constraint is not FLOAT
     * a FabricRuntimeException will be thrown.
     * @return list of float values. if no values have been set, return an empty list.
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public List<Float> listFloatValues();



    /**
     * Add a double value to the domain constraint type. If this constraint is not DOUBLE
     * a FabricRuntimeException will be thrown.
     * @param value value to add
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void addDoubleValue(double value);

    /**
     * Remove a double value from the domain constraint type. If this constraint is not DOUBLE
     * a FabricRuntimeException will be thrown.
     * @param value value to remove
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void removeDoubleValue(double value);

    /**
     * List all double values contained within the constraints. If this constraint is not DOUBLE
     * a FabricRuntimeException will be thrown.
     * @return list of double values. if no values have been set, return an empty list.
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public List<Double> listDoubleValues();



    /**
     * Add a big decimal value to the domain constraint type. If this constraint is not BIG_DECIMAL
     * a FabricRuntimeException will be thrown.
     * @param value value to add
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void addBigDecimalValue(BigDecimal value);

    /**
     * Remove a big decimal value from the domain constraint type. If this constraint is not BigDecimal
     * a FabricRuntimeException will be thrown.
     * @param value value to remove
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void removeBigDecimalValue(BigDecimal value);

    /**
     * List all big decimal values contained within the constraints. If this constraint is not BigDecimal
     * a FabricRuntimeException will be thrown.
     * @return list of BigDecimal values. if no values have been set, return an empty list.
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public List<BigDecimal> listBigDecimalValues();



    /**
     * Add a Date value to the domain constraint type. If this constraint is not DATE
     * a FabricRuntimeException will be thrown.
     * @param value value to add
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void addDateValue(Date value);

    /**
     * Remove a date value from the domain constraint type. If this constraint is not DATE
     * a FabricRuntimeException will be thrown.
     * @param value value to remove
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public void removeDateValue(Date value);

    /**
     * List all date values contained within the constraints. If this constraint is not DATE
     * a FabricRuntimeException will be thrown.
     * @return list of Date values. if no values have been set, return an empty list.
     * @throws FabricRuntimeException if value does not match the constraint type
     */
    public List<Date> listDateValues();




    /**
     * Clear all values from this domain constraint. The constraint type will be unaffected.
     */
    public void clear();

}
