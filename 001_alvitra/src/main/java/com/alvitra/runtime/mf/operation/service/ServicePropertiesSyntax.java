/*
 * Defines the DSL grammar for a parenthesised block of typed service properties and turns a parsed
 * block back into configuration property objects. The grammar path runs from the create and alter
 * entry points, through createServicePropertiesFullSyntax, to createServicePropertiesBlockSyntax.
 * That last step puts every property type's syntax into one block, each wrapped so it can repeat.
 * The parse overloads all lead into the observer-based loop. For each line, the PropertyType token
 * picks the PropertySyntax that parses it. The block name "PropertiesBlock" is the shared key
 * between building the grammar and reading the parsed statement.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.service.osf.config.ServiceConfigurationProperties;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.registry.ConfigurationProperties;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementModifierValue;
import com.alvitra.slex.lang.value.StatementValueList;

public class ServicePropertiesSyntax{

	/**
	 * Callback run once for each parsed property, in the order the lines appear in the block.
	 * Anything it throws is re-raised by the parsing loop together with the text of the line.
	 */
	public interface PropertyObserver{
		public void onProperty(ServiceConfigurationProperty sp) throws Exception;
	}

	/**
	 * The block may be preceded by the optional keyword PROPERTIES, as in "PROPERTIES ( ... )".
	 */
	public static AbstractModifier<?> createServicePropertiesCreateSyntax() throws RuntimeException{
		return createServicePropertiesFullSyntax("PROPERTIES");
	}

	/**
	 * When exists is true, the block may be preceded by the optional words ADD PROPERTY. When it
	 * is false, the empty noun means only the bare block is accepted.
	 */
	public static AbstractModifier<?> createServicePropertiesAlterSyntax(boolean exists) throws RuntimeException{
		return createServicePropertiesFullSyntax( exists ? "ADD PROPERTY" : "");
	}

	public static AbstractModifier<?> createServicePropertiesFullSyntax( String noun ) throws RuntimeException{
		CompoundModifier cm = new CompoundModifier("propertiescompound");
		// A null or empty noun adds no keyword modifier at all, so the compound holds just the
		// block.
		if(noun != null && noun.length() > 0){
			// The keyword is marked not required, so the block alone also parses.
			cm.addModifier(new Modifier(noun)).setRequired(false);
		}
		cm.addModifier(createServicePropertiesBlockSyntax()).setSyntaxHint( new SyntaxHint(" ", true));

		return cm;
	}

	public static AbstractModifier<?> createServicePropertiesBlockSyntax() throws RuntimeException{
		
		// The block is named "PropertiesBlock", which is the name
		// parseServiceProperties(DSLStatement) looks up. Renaming one without the other makes
		// parsing find no block.
		BlockModifier bm = new BlockModifier("","PropertiesBlock");
		
		// Each scalar and factory type gets its syntax from PropertyTypeSyntaxes, wrapped so the
		// type can occur on many lines of the block.
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.STRING).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.URL).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.PASSWORD).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.XML).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.TEXT).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.SQL).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.NUMERIC).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.DECIMAL).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.ENUMERATION).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.BOOLEAN).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.JDBC_FACTORY).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.TRANSPORT_FACTORY).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.CLIENT_FACTORY).getSyntax()));
		bm.addModifier(wrapToRepatable(PropertyTypeSyntaxes.getPropertySyntax(ServicePropertyType.OBJECT).getSyntax()));
		// The list and table syntaxes are built with the block itself. The sample in main nests a
		// LIST inside a TABLE body.
		bm.addModifier(wrapToRepatable((new PropertyTypeSyntaxes.ListPropertySyntax(bm)).getSyntax()));
		bm.addModifier(wrapToRepatable((new PropertyTypeSyntaxes.TablePropertySyntax(bm)).getSyntax()));
		
		// A hand-written summary of the grammar above, set as a plain string. Adding or removing a
		// property type in the block means editing this text as well.
		bm.setCompactSyntax(
			"(\n" +
			"   {string | url | password | xml | text | sql | numeric | decimal | enumeration | boolean} <PropertyName>\n" +
			"      [= {'<PropertyValue>' | <PropertyValue>}] [range ({'<Value1>' | <Value1>},... )]\n" +
			"      [label '<labelName>'] [description '<description>'] [group '<groupName>'] [required],...,\n" +
			"   {jdbc_factory | transport_factory | client_factory } <PropertyName> [ type <FactoryType>] \n" +
			"      [lable '<labelName>'] [description '<description>'] [group '<groupName>'] [required],...,\n" +
			"   object <PropertyName> [ type <ObjectType>] [ctx_namespace '<ctxNamespace>'] [range (<ObjectType>.<ObjectName>,... )]\n" +
			"      [label '<labelName>'] [description '<description>'] [group '<groupName>'] [required],...,\n" +
			"   {list | table} <PropertyName> [(<property>, ...)] [label '<labelName>'] [description '<description>'] [group '<groupName>'] [required],...,\n" +
			")"
			);
		
		return bm;
		
	}

	/**
	 * The wrapper's name is the inner modifier's name plus "line"; for example, a modifier named
	 * "x" yields "xline".
	 */
	protected static RepeatableModifier wrapToRepatable(AbstractModifier<?> modifier){
		return new RepeatableModifier(modifier.getName() + "line")
			.addModifier(modifier)
			.setSyntaxHint( new SyntaxHint(" ", true));
	}

	/**
	 * Returns null when the statement has no properties block, so callers must check for null.
	 * Otherwise it returns a new ConfigurationProperties filled from the block.
	 */
	public static ConfigurationProperties parseServiceProperties(DSLStatement stmt) throws Exception{
		
		if( stmt.getBlock("PropertiesBlock").isPresent()){
			return parseServiceProperties(stmt.getBlock("PropertiesBlock"));
		}

		return null;

	}

	/**
	 * Adds the block's properties into the caller's scp. If the statement has no block, scp is
	 * left unchanged.
	 */
	public static void parseServiceProperties(ServiceConfigurationProperties scp, DSLStatement stmt) throws Exception{
		
		if( stmt.getBlock("PropertiesBlock").isPresent()){
			parseServiceProperties(scp, stmt.getBlock("PropertiesBlock"));
		}

	}

	/**
	 * ConfigurationProperties is handed to the overload that takes ServiceConfigurationProperties,
	 * so it must be usable as that type.
	 */
	public static ConfigurationProperties parseServiceProperties(StatementBlockValue block) throws Exception{
		ConfigurationProperties scp = new ConfigurationProperties();

		parseServiceProperties(scp, block);

		return scp;
	}

	public static void parseServiceProperties(final ServiceConfigurationProperties scp, StatementBlockValue block) throws Exception{
		// Each parsed property is added to scp as soon as it is parsed, in line order.
		parseServiceProperties(block, sp -> scp.addProperty(sp));
	}

	/**
	 * Processes lines from index 0 up to getLinesCount() - 1. An empty block makes no observer
	 * calls.
	 */
	public static void parseServiceProperties(StatementBlockValue block, PropertyObserver observer) throws Exception{
		
		for(int i = 0; i < block.getLinesCount(); i++){
			StatementValueList line = block.getLineByIndex(i);
			try {
				StatementModifierValue smv = line.getModifier("PropertyType");
				if( smv.isPresent()){
					// The token of the PropertyType modifier, such as NUMERIC, selects the
					// matching syntax. That syntax's parse turns the whole line into one property.
					PropertyTypeSyntaxes.PropertySyntax pt = PropertyTypeSyntaxes.getPropertySyntax(smv.getToken());
					ServiceConfigurationProperty sp = pt.parse(line);
					observer.onProperty( sp );
				}else{
					// This is thrown inside the try, so it is reported through the same line-level
					// message as any other failure.
					throw new Exception("Modifier 'PropertyType' is missing.");
				}
			}catch(Exception e){
				// The first failing line stops the loop, and later lines are not processed.
				// Properties already passed to the observer stay added. Only the message of the
				// cause is kept, prefixed with the line text.
				throw new Exception("Failed to process line '" + line.toString() + "'. Cause: " + e.getMessage());
			}
		}

	}

	
	/**
	 * Builds a CREATE SERVICE TYPE syntax with a properties block, prints its syntax forms, parses
	 * a sample script and prints the parsed statement and the serialised properties.
	 */
	public static void main(String[] args) throws Exception {

		DSLStatementSyntax dss = new DSLStatementSyntax("Create service type operation.");
		
		dss
		.setAction("CREATE SERVICE TYPE")
		.addActionParameter( new IdentifierParameter("ServiceType"));

		dss.addModifier(createServicePropertiesCreateSyntax());

		// The assembled syntax is validated before it is printed or used for parsing.
		dss.validate();

		System.out.println(dss.getSyntax());
		System.out.println(dss.getFullSyntax());
		
		String testscript = 
			"create service type Type\n" +
			"PROPERTIES (\n" +
			"  NUMERIC worker.threads = 5 RANGE(5,6) DESCRIPTION 'wer',\n" +
			"  LIST monitors (\n" +
			"    STRING str = 'sample',\n" +
			"    STRING str1 = 'sample'\n" +
			"  ),\n" +
			"  TABLE monitorstable (\n" +
			"    STRING str = 'sample',\n" +
			"    STRING str1 = 'sample',\n" +
			"    LIST monitors (\n" +
			"      STRING str = 'sample',\n" +
			"      STRING str1 = 'sample'\n" +
			"    ) DESCRIPTION 'asdfsadgas'\n" +
			"  ),\n" +
			"  LIST monitors1,\n" +
			"  ENUMERATION enum1 = er RANGE(q,er), \n" +
			"  BOOLEAN boolean1 = TRUE,\n" +
			"  OBJECT object1 TYPE Type1 CTX_NAMESPACE 'qwe',\n" +
			"  JDBC_FACTORY factory1 TYPE T\n" +
			")";
		
		DSLStatement stmt = dss.parse(testscript);
		
		System.out.println(stmt.toString());

		// The sample contains a PROPERTIES block, so a non-null result is expected here.
		ConfigurationProperties props = ServicePropertiesSyntax.parseServiceProperties(stmt);
		
		System.out.println(XSerializerFactory.getInstance().createSerializer("qwe").serialize(props));

	}

	

}
