package com.alvitra.sdo.excp;

// Simple holder class for validation error information
public class ValidationError {
	/**
	 * Fields are public and mutable with no checks; null values are kept as given.
	 */
	public String name;
	public String value;
	
	public ValidationError(String name, String value){
		this.name = name;
		this.value = value;
	}
}
