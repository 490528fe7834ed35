/*
 * Maps each supported SQLTypeToken to one shared validator instance and hands validators out by
 * token or by numeric type id. The map and the stub are static and filled once when the class
 * loads. So every pool instance, including the one from getInstance, sees the same validator
 * objects. A type with no entry gets ParameterValidatorStub, which accepts any value and binds
 * nothing.
 */
package com.alvitra.sdo.sql.validation;

import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.util.HashMap;
import java.util.Map;

public class ParameterValidatorPool {

    /**
     * getInstance creates this lazily on its first call; nothing else here assigns it.
     */
    private static ParameterValidatorPool shared = null;
    private static ParameterValidatorStub stub = new ParameterValidatorStub();

    /**
     * Keyed by token. CLOB and BLOB reuse the long character and long binary validators, each
     * built with its own token.
     */
    private static Map<SQLTypeToken, IParameterValidator> map = new HashMap<>();

    static {
        map.put(SQLTypeToken.VARCHAR, new VarcharValidator(SQLTypeToken.VARCHAR));
        map.put(SQLTypeToken.INTEGER, new IntegerValidator(SQLTypeToken.INTEGER));
        map.put(SQLTypeToken.DOUBLE, new DoubleValidator(SQLTypeToken.DOUBLE));
        map.put(SQLTypeToken.VARCHAR_IGNORECASE, new VarcharIgnorecaseValidator(SQLTypeToken.VARCHAR_IGNORECASE));
        map.put(SQLTypeToken.CHAR, new CharValidator(SQLTypeToken.CHAR));
        map.put(SQLTypeToken.LONGVARCHAR, new LongvarcharValidator(SQLTypeToken.LONGVARCHAR));

        map.put(SQLTypeToken.DATE, new DateValidator(SQLTypeToken.DATE));
        map.put(SQLTypeToken.TIME, new TimeValidator(SQLTypeToken.TIME));
        map.put(SQLTypeToken.DECIMAL, new DecimalValidator(SQLTypeToken.DECIMAL));
        map.put(SQLTypeToken.BOOLEAN, new BooleanValidator(SQLTypeToken.BOOLEAN));
        map.put(SQLTypeToken.TINYINT, new TinyintValidator(SQLTypeToken.TINYINT));
        map.put(SQLTypeToken.SMALLINT, new SmallintValidator(SQLTypeToken.SMALLINT));
        map.put(SQLTypeToken.BIGINT, new BigintValidator(SQLTypeToken.BIGINT));
        map.put(SQLTypeToken.REAL, new RealValidator(SQLTypeToken.REAL));
        map.put(SQLTypeToken.FLOAT, new FloatValidator(SQLTypeToken.FLOAT));
        map.put(SQLTypeToken.NUMERIC, new NumericValidator(SQLTypeToken.NUMERIC));
        map.put(SQLTypeToken.TIMESTAMP, new TimestampValidator(SQLTypeToken.TIMESTAMP));
        map.put(SQLTypeToken.BINARY, new BinaryValidator(SQLTypeToken.BINARY));
        map.put(SQLTypeToken.VARBINARY, new VarbinaryValidator(SQLTypeToken.VARBINARY));
        map.put(SQLTypeToken.LONGVARBINARY, new LongvarbinaryValidator(SQLTypeToken.LONGVARBINARY));
        
        map.put(SQLTypeToken.CLOB, new LongvarcharValidator(SQLTypeToken.CLOB));
        map.put(SQLTypeToken.BLOB, new LongvarbinaryValidator(SQLTypeToken.BLOB));
        
        map.put(SQLTypeToken.ARRAY, new ArrayValidator(SQLTypeToken.ARRAY));
    }


    public static ParameterValidatorPool getInstance() {
        if (shared == null) {
            shared = new ParameterValidatorPool();
        }

        return shared;
    }


    public IParameterValidator getValidator(int type) {

        // If getTypeById yields null or a token with no entry, HashMap.get returns null and the
        // stub is used.
        SQLTypeToken typeObj = SQLTypeToken.getTypeById(type);

        return getValidator(typeObj);
    }


    public IParameterValidator getValidator(SQLTypeToken type) {

        IParameterValidator validator = map.get(type);

        // Unknown types fall back to a validator that accepts anything
        return (validator != null) ? validator : stub;
    }
}
