/*
 * Mutable holder of a privileged identity: a random UUID fixed at construction, plus language,
 * role, principal, credentials and authentication module name, each with a getter and setter.
 * Until a setter runs, the language is iso_1, the role is empty, the principal and credentials are
 * "sudo", and the module is the DefaultAuthentication class.
 */
package com.alvitra.repository;

import java.util.UUID;

/**
 * Holds the identity and credentials used for privileged repository access.
 */
public class RepositorySudo{

	public static long serialVersionUID = -162748273325931635L;
	private final UUID uuid;
	
	private String 	LANGUAGE = "iso_1",
				   	ROLE = "",
					SECURITY_PRINCIPAL = "sudo";
	private byte[] SECURITY_CREDENTIALS = "sudo".getBytes();
	private String AUTHENTICATION_MODULE = "com.alvitra.repository.authentication.DefaultAuthentication";
	
	public RepositorySudo(){
		super();
		this.uuid = UUID.randomUUID();		
	}
	
	/**
	 * Each instance draws a fresh random UUID, so separate RepositorySudo objects get different
	 * ids; this method returns its string form.
	 */
	public final String getSudoId(){
		return uuid.toString();
	}
	
	public final UUID getSudoAsUUID(){
		return uuid;
	}
	

	public void setLanguage(String charaterSet){
		LANGUAGE = charaterSet;
	};
	
	public String getLanguage(){
		return LANGUAGE;
	};

	public void setRole(String role){
		ROLE = role;
	};
	
	public String getRole(){
		return ROLE;
	};
	
	
	public void setPrincipal(String principal){
		SECURITY_PRINCIPAL = principal;
	};
	
	public String getPrinciapl(){
		return SECURITY_PRINCIPAL;
	};
	
	
	/**
	 * Password and credentials share one byte array: setPassword encodes with the platform default
	 * charset, and getPassword decodes the same way, or returns null after setCredentials(null).
	 */
	public void setPassword(String password){
		SECURITY_CREDENTIALS = password.getBytes();
	};
	
	public String getPassword(){
		return SECURITY_CREDENTIALS != null ? new String(SECURITY_CREDENTIALS) : null;
	};
	
	public void setCredentials(byte[] credentials){
		SECURITY_CREDENTIALS = credentials;
	};

	/**
	 * Returns the stored array itself, so a caller that changes it also changes this object's
	 * credentials.
	 */
	public byte[] getCredentials(){
		return SECURITY_CREDENTIALS;
	};
	
	public void setAuthenticationModule(String moduleName){
		AUTHENTICATION_MODULE = moduleName;
	};

	public String getAuthenticationModule(){
		return  AUTHENTICATION_MODULE;
	};


}
