/*
 * Holds one scanned token: either a CommonTokenType or a custom type, plus its text. isCommon and
 * isCustom tell which is set, and the value defaults to the type's own value.
 */
package com.alvitra.tools.lexer;

public class Token<T extends TokenType> {
	
	private CommonTokenType commonType;
	private T customType;
	private String value;
	
	Token(TokenType tokenType) {
		this(tokenType, tokenType.getValue());
	}
	
	@SuppressWarnings("unchecked")
	Token(TokenType tokenType, String value) {
		if (tokenType instanceof CommonTokenType) {
			this.commonType = (CommonTokenType) tokenType;
		} else {
			this.customType = (T) tokenType;
		}
		this.value = value;
	}
	
	public boolean isCommon() {
		return commonType != null;
	}
	
	public boolean isCustom() {
		return customType != null;
	}
	
	public boolean isDelimiter() {
		return isCommon() ? commonType.isDelimiter() : customType.isDelimiter();
	}
	
	public CommonTokenType getCommonType() {
		return commonType;
	}
	
	public T getCustomType() {
		return customType;
	}
	
	public String getTokenName() {
		// Custom types are cast to Enum for their name, so they must be enum constants.
		return isCommon() ? commonType.name() : ((Enum<?>)customType).name();
	}
	
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return getTokenName() + ":" + value;
	}

}
