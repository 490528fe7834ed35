package com.alvitra.sdo.sql;

import com.alvitra.Trace;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.sdo.sql.enums.SQLTypeToken;
import com.alvitra.sdo.sql.validation.IParameterValidator;
import com.alvitra.sdo.sql.validation.ParameterValidatorPool;

import java.sql.PreparedStatement;

/**
 * One parameter of an SQL query or stored procedure, holding its JDBC type, mode, size attributes
 * and a validated String value; type-specific checks and conversion go through the validator
 * registered for its type.
 */
public class SQLQueryParameter extends CloneableDataObject {

    /**
     *    The parameter name.
     */
    private String          name           = "";
    /**
     *    The  SQL standard type of the parameter corresponding to generic
     * code found in java.sql.Types.
     */
    private int             type           = -99;
    /**
     *    The type identifier of the parameter, kept only for ARRAY and OTHER
     * types.
     */
    private String          typeName       = null;
    /**
     *    The nullable status of the parameter.
     */
    private boolean         nullable       = false;
    /**
     *    The  searchable status of the parameter.
     */
    private boolean         searchable     = false;
    /**
     *    The  isReturnCode status of the parameter.
     */
    private boolean         returnCode     = false;
    /**
     *    The default value of the parameter.
     */
    private String          defaultValue   = null;
    /**
     *    The value of the parameter.
     */
    private String          value          = null;
    /**
     *    The length value of the parameter.
     */
    private int             length         = -99;
    /**
     *    The precision value of the parameter.
     */
    private int             precision      = -99;
    /**
     *    The scale value of the parameter.
     */
    private int             scale          = -99;
    /**
     *    The ordinal location of parameter as defined in sproc.
     */
    private int             ordinal        = -99;
    /**
     *    The parameter mode.
     */
    private int             mode           = -99;
     
    /**
     *    Java object holding the parameter's value.
     */
    private transient Object objectValue   = null;

    /**
     *    Object flag which indicates if the value has been set or not.
     */
    private transient boolean isValueSet   = false;

    // ************************************************************************
    // CONSTRUCTORS
    // ************************************************************************

    /**
     *    Creates an SQLQueryParameter object.
     * <p>
     * @param name           the parameter name, e.g. <i>userId</i> 
     * @param type           the generic type of the parameter, it corresponds
     * to java.sql.Types
     * @param typeName       the type identifier of the parameter, kept only
     * for ARRAY and OTHER types
     * @param nullable       the nullable status of the parameter
     * @param defaultValue   the default String value of the parameter
     * @param value          the String of the parameter
     * @param length         the maximum length of the parameter 
     * @param precision      the precision of numeric the parameters
     * @param scale          the scale of numeric parameters 
     * @param searchable     the searchable status of the parameter
     * @param returnCode     the isReturnCode status of the parameter
     * @param ordinal        the ordinal location of a parameter
     * @param mode           the parameter mode, see SQLQueryParameterMode
     */
    public SQLQueryParameter(String name, int type, String typeName,
                             boolean nullable, String defaultValue, String value,
                             int length, int precision, int scale,
                             boolean searchable, boolean returnCode,
                             int ordinal, int mode)
        throws SQLQueryValidationException {

        // Type is checked before mode, so a parameter with both wrong reports only the type.
        SQLTypeToken typeObj = SQLTypeToken.getTypeById(type);
        // An unknown JDBC type code is traced before being rejected below.
        if (typeObj == null) {
            Trace.logError(this, "Unable to determine the JDBC type" +
                " for the code '" + type + "'.");
        }


        /**
         *    Only supported parameter types are accepted, meaning that the
         * value is ready to be used by prepared statement processor.
         */
        if ((typeObj == null) || (!typeObj.isSupported())) {
            throw new SQLQueryValidationException(5048,
                "Parameter type unsupported " +
                (typeObj != null ? typeObj.getName() :
                    "id " + type )+
                " for parameter: " + name + ".");
        }

        if (SQLQueryParameterMode.getMode(mode) == null) {
            throw new SQLQueryValidationException(5048,
                "Incompatible parameter type " + mode +
                "' for parameter: " + name + ".");
        }

        /**
         *    The type name is kept only for ARRAY and OTHER types.
         */
        if ((typeObj != SQLTypeToken.ARRAY) && 
            (typeObj != SQLTypeToken.OTHER)) {
            // The supplied type name is dropped for every other type, so getTypeName returns null
            // for them.
            typeName = null;
        }

        this.name           = name;
        this.type           = type;
        this.typeName       = typeName;
        this.length         = length;
        this.precision      = precision;
        this.scale          = scale;
        this.searchable     = searchable;
        this.returnCode     = returnCode;
        this.ordinal        = ordinal;
        this.nullable       = nullable;
        this.mode           = mode;

        // The default is validated after the fields are assigned, because the validator reads them
        // from this object.
        this.setDefaultValue(defaultValue);

        // A null value is left unset, so isValueSet stays false rather than being validated.
        if (value != null) {
            this.setValue(value);
        }

    }

    /**
     *    Creates an empty SQLQueryParameter object.
     */
    public SQLQueryParameter() {
    }

    // ************************************************************************
    // PUBLIC METHODS
    // ************************************************************************

    /**
     *    Gets the parameter name.
     * <p>
     * @return the parameter name.
     */
    public String getName() {
        return this.name;
    }

    /**
     *    Gets the parameter type.
     * <p>
     * @return the parameter type.
     */
    public int getType() {
        return this.type;
    }

    /**
     *    Gets the parameter type name.
     * <p>
     * @return the parameter type name.
     */
    public String getTypeName() {
        return this.typeName;
    }

    /**
     *    Gets the parameter nullable status.
     * <p>
     * @return the parameter nullable status.
     */
    public boolean isNullable() {
        return this.nullable;
    }

    /**
     *    Gets the parameter default value.
     * <p>
     * @return the parameter default value.
     */
    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     *    Sets the parameter value after validating it.
     * <p>
     * @param value the parameter value to set.
     */
    protected void setValue(String value) throws SQLQueryValidationException {

        // OUT parameters receive their value from the database and cannot be assigned one.
        if (getMode() == SQLQueryParameterMode.OUT.getMode()) {
            throw new SQLQueryValidationException(5048,
                "Incompatible parameter type " +
                "SQLQueryParameterMode.OUT for parameter: " + name + ".");
        }


        IParameterValidator validator =
            ParameterValidatorPool.getInstance().getValidator(this.type);
        // Validation runs before the assignment, so a rejected value leaves the previous value and
        // flag intact.
        validator.validateValue(this, value);

        this.value = value;
        this.isValueSet = true;
    }

    /**
     *    Sets the parameter value from an object, converting it to its
     * String form by the type's validator.
     * <p>
     * @param value the parameter value to set.
     */
    protected void setValue(Object value) throws SQLQueryValidationException {
        // This check repeats the one in setValue(String) so an OUT parameter fails before any
        // conversion is attempted.
        if (getMode() == SQLQueryParameterMode.OUT.getMode()) {
            throw new SQLQueryValidationException(5048,
                "Incompatible parameter type " +
                "SQLQueryParameterMode.OUT for parameter: " + name + ".");
        }

        IParameterValidator validator =
            ParameterValidatorPool.getInstance().getValidator(this.type);

        // The converted String goes through the same validation as a directly supplied value.
        setValue(validator.convertValue(this, value));
    }


    /**
     *    Sets the parameter default value.
     * <p>
     * @param defaultValue the default parameter value to set.
     */
    public void setDefaultValue(String defaultValue)
        throws SQLQueryValidationException {
        IParameterValidator validator =
            ParameterValidatorPool.getInstance().getValidator(this.type);
        validator.validateDefaultValue(this, defaultValue);
        this.defaultValue = defaultValue;
    }

    /**
     *    Sets the parameter default value without any validation.
     * <p>
     * @param defaultValue the default parameter value to set.
     */
    public void setDefaultValueWithoutValidation(String defaultValue) {
        // Bypasses the type validator; callers are responsible for the value fitting the type.
        this.defaultValue = defaultValue;
    }

    /**
     *    Gets the parameter value.
     * <p>
     * @return the parameter value.
     */
    public String getValue() {
        return this.value;
    }

    /**
     *    Prepares the parameter value of the statement.
     * <p>
     * @param statement the sql statement object.
     */
    protected void prepareValue(PreparedStatement statement)
        throws SQLQueryValidationException, DatabaseSQLException {

        IParameterValidator validator =
            ParameterValidatorPool.getInstance().getValidator(this.type);
        validator.prepareValue(this, statement);
    }

    /**
     *    Renders the parameter value.
     * <p>
     * @return the rendered value.
     */
    protected String renderValue() throws SQLQueryValidationException {

        IParameterValidator validator =
            ParameterValidatorPool.getInstance().getValidator(this.type);
        return validator.renderValue(this);
    }

   /**
    *    Generates the default value based on required SQL type.
    * <p>
    * @return the default value.
    */
    protected String generateDefaultValue() {
        IParameterValidator validator =
            ParameterValidatorPool.getInstance().getValidator(this.type);
        return validator.generateDefaultValue(this);
    }

    /**
     *    Gets the parameter searchable status.
     * <p>
     * @return the parameter searchable status.
     */
    public boolean isSearchable() {
        return this.searchable;
    }

    /**
     *    Gets the parameter length.
     * <p>
     * @return the parameter length.
     */
    public int getLength() {
        return this.length;
    }

    /**
     *    Sets the parameter length.
     * <p>
     */
    protected void setLength(int length) {
        this.length = length;
    }

    /**
     *    Gets the parameter precision.
     * <p>
     * @return the parameter precision.
     */
    public int getPrecision() {
        return this.precision;
    }

    /**
     *    Sets the parameter precision.
     * <p>
     */
    protected void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     *    Gets the parameter scale.
     * <p>
     * @return the parameter scale.
     */
    public int getScale() {
        return this.scale;
    }

    /**
     *    Sets the parameter scale.
     * <p>
     */
    protected void setScale(int scale) {
        this.scale = scale;
    }

    /**
     *    Gets isReturnCode status of the parameter.
     * <p>
     * @return the parameter isReturnCode status.
     */
    public boolean isReturnCode() {
        return returnCode;
    }

    /**
     *    Gets the parameter ordinal.
     * <p>
     * @return the parameter ordinal.
     */
    public int getOrdinal() {
        return ordinal;
    }

    /**
     *    Gets the parameter mode.
     * <p>
     * @return the parameter mode.
     */
    public int getMode() {
        return mode;
    }

    /**
     *    Stores parameter's value in associated java object. 
     * <p>
     * @param value object parameter's value
     */
    public void setObjectValue(Object value) {
        objectValue = value;
    }

    /**
     *    Returns java object holding parameter's value. 
     * <p>
     * @return object parameter's value
     */
    public Object getObjectValue() {
        return objectValue;
    }

    /**
     *    Checks if the value property is set. The method is package protected.
     * Returns true if value property is set and false otherwise.
     * <p>
     * @return true if value property is set.
     */
    boolean isValueSet() {
        return isValueSet;
    }

    /**
     *    Resets isValueSet flag.
     */
    void clearIsSetFlag() {
        // Only value-set tracking is cleared; the stored value itself remains.
        this.isValueSet = false;
    }
}
