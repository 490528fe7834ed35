/*
 * Infers an XsdSchema from a sample JSON document by walking its tree recursively. Objects become
 * complex types, arrays become list types holding one repeated element, and scalars become simple
 * types based on the sample value. A stack of field names tracks the position, and its path
 * string, such as //order/items, is the key for the caller's type-name and alias maps. Each name
 * is therefore pushed before those lookups and popped once its subtree is done.
 */
package com.alvitra.omf.xsd;

import com.fasterxml.jackson.databind.JsonNode;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class JsonParser extends AbstractParser {

	/**
	 * Holds the field names from the root down to the current node; getElementPath returns // only
	 * while it is empty.
	 */
	private Stack<String> jsonPathStack = new Stack<String>();
	
	@Override
	protected XsdSchema onParse(Reader in,
			Map<String, String> typesMap,
			Map<String, String> aliasesMap) throws XsdException
	{
		JsonNode root;
		try
		{
			root = JSONSerializerFactory.getInstance().getDefaultEmptyMapper().readTree(in);
		}
		catch (Exception exception)
		{
			throw new XsdException("Failed to parse json data. Cause: " + exception.getMessage());
		}
		// Reset on every call so that names left on the stack by an earlier parse that threw
		// midway cannot leak into this one.
		jsonPathStack = new Stack<String>();
		schema = new XsdSchema();
		
		// Top element must be an array or an object with a single child element,
		// unless a type name for // is given in the types map.
		if (!root.isObject() && !root.isArray())
		{
			throw new XsdException("Top element should be an object or an array.");
		}
		if (root.isArray())
		{
			if (getTypeName(typesMap) == null)
			{
				throw new XsdException("Type of wrapper using AS modifier should be specified for JSON that represents array.");
			}
		}
		else if (getTypeName(typesMap) == null && root.size() != 1)
		{
			throw new XsdException("If top element represents an object then this object should consist of single element or typename for // should be defined.");
		}
		
		parse(root, null, typesMap, aliasesMap);
		return schema;
	}
	
	private void parse(JsonNode root, XsdElement ownerElement, Map<String, String> typesMap, Map<String, String> aliasesMap) throws XsdException
	{
		if (root.isObject())
		{
			parseObject(root, ownerElement, typesMap, aliasesMap);
		}
		else if (root.isArray())
		{
			if (jsonPathStack.size() == 0) // Root element is an array
			{
				parseRootArray(root, typesMap, aliasesMap);
			}
			else
			{
				parseArray(root, ownerElement, typesMap, aliasesMap);
			}
		}
		else if (root.isTextual() || root.isNumber() || root.isNull() || root.isBoolean())
		{
			parsePrimitives(root, ownerElement, typesMap);
		}
		else
		{
			throw new XsdException("Internal error. Unknown json node type '" + root.getNodeType() + "'.");
		}
	}
	
	/**
	 * A type given for the current path wins; otherwise an object without exactly one field
	 * becomes map, and a single-field object is unwrapped so its key names the type and its value
	 * is expanded. With no types, {"Order":{"id":1}} at the root gives a global Order type with
	 * field id. A field a holding {"b":{"c":1}} gives type b with field c at path //a/c, because
	 * only the root unwrap pushes the key.
	 */
	private void parseObject(JsonNode root, XsdElement ownerElement, Map<String, String> typesMap, Map<String, String> aliasesMap) throws XsdException
	{
		boolean needToPop = false;
		String objectTypeName = getTypeName(typesMap);
		boolean suppressGenericType = false; 
		if (objectTypeName == null && root.size() != 1)
		{
			objectTypeName = "map";
		}
		if (objectTypeName == null)
		{
			Iterator<Map.Entry<String,JsonNode>> iterator = root.fields();
			// The object has exactly one field here, so next() returns it.
			iterator.hasNext();
			Map.Entry<String,JsonNode> entry = iterator.next();
			objectTypeName = entry.getKey();
			root = entry.getValue();
			
			if (ownerElement == null)
			{
				jsonPathStack.push(entry.getKey());
				needToPop = true;
			}
		}
		else
		{
			// Types named by the caller or by the map fallback suppress the generic type; only
			// unwrapped single-field names leave it on.
			suppressGenericType = true;
		}
			
		ComplexType objectElementType = new ComplexType(objectTypeName);
		objectElementType.setSuppressGenericType(suppressGenericType);
		XsdElement objectElement = new XsdElement(objectTypeName);
		objectElement.setType(objectElementType);
		objectElement.setAlias(resolveAlias(aliasesMap, objectElement.getName()));
		// Only the first object with a given type name becomes a global element; later ones still
		// build a fresh ComplexType for their owner.
		if (!schema.existsType(objectTypeName))
		{
			schema.addElement(objectElement);
		}
		
		if (ownerElement != null)
		{
			objectElement.setIsGlobal(false);
			ownerElement.setType(objectElement.getType());
		}
		
		if (root.isObject())
		{
			Iterator<Map.Entry<String,JsonNode>> fields = root.fields();
			while (fields.hasNext())
			{
				Map.Entry<String, JsonNode> entry = fields.next();
				XsdElement fieldElement = new XsdElement(entry.getKey());
				fieldElement.setIsGlobal(false);
				((ComplexType)objectElement.getType()).addElement(fieldElement);
				// Pushing first makes the alias lookup and onBeforeParse see the field's own path;
				// the pop restores the parent path for the next field.
				jsonPathStack.push(entry.getKey());
				fieldElement.setAlias(resolveAlias(aliasesMap, fieldElement.getName()));
				JsonNode value = onBeforeParse(entry.getKey(), entry.getValue(), getElementPath(), typesMap);
				parse(value, fieldElement, typesMap, aliasesMap);
				jsonPathStack.pop();
			}
		}
		else
		{
			// Reached when an unwrapped single field holds a scalar or an array, e.g. {"count":5}
			// at the root with no type given.
			throw new XsdException("Unexpected json element at path '" + getElementPath() + "' should be an object or type of parent element should be specified or set to map.");
		}
		
		if (needToPop)
		{
			jsonPathStack.pop();
		}
		return;
	}
	
	/**
	 * onParse guarantees a type name for // here. A slash splits it once: Orders/items gives
	 * wrapper Orders with field items, and without a slash the field is named entries.
	 */
	private void parseRootArray(JsonNode root, Map<String, String> typesMap, Map<String, String> aliasesMap) throws XsdException
	{
		String arrayWrapperTypeName = getTypeName(typesMap);
		String entriesName = "entries";
		int slashPos = arrayWrapperTypeName.indexOf("/");
		if (slashPos != -1)
		{
			entriesName = arrayWrapperTypeName.substring(slashPos + 1);
			arrayWrapperTypeName = arrayWrapperTypeName.substring(0, slashPos);
		}
		
		ComplexType objectElementType = new ComplexType(arrayWrapperTypeName);
		objectElementType.setSuppressGenericType(true);
		XsdElement objectElement = new XsdElement(arrayWrapperTypeName);
		objectElement.setType(objectElementType);
		objectElement.setAlias(resolveAlias(aliasesMap, objectElement.getName()));
		schema.addElement(objectElement);
		
		XsdElement fieldElement = new XsdElement(entriesName);
		fieldElement.setIsGlobal(false);
		((ComplexType)objectElement.getType()).addElement(fieldElement);
		jsonPathStack.push(entriesName);
		fieldElement.setAlias(resolveAlias(aliasesMap, fieldElement.getName()));
		// With the entries name pushed, parse routes the array to parseArray, which always leaves
		// a ComplexType on the field, so the cast below holds.
		parse(root, fieldElement, typesMap, aliasesMap);
		((ComplexType)fieldElement.getType()).setImplicit(true);
		jsonPathStack.pop();
	}
	
	/**
	 * Only the first element is parsed, at the array's own path, so a type given for that path
	 * applies to the elements. An empty array needs that type: a known base type becomes an EDL
	 * type, anything else an empty ComplexType of that name. The result is then wrapped in a list
	 * type named, say, Item_ARRAY for element type Item, holding one unbounded element named
	 * element.
	 */
	private void parseArray(JsonNode root, XsdElement ownerElement, Map<String, String> typesMap, Map<String, String> aliasesMap) throws XsdException
	{
		String typeName = getTypeName(typesMap);
		if (root.size() < 1 && typeName == null)
		{
			throw new XsdException("Json array at path '" + getElementPath() + "' should have at least one element or type for this element should be defined.");
		}
		if (root.size() < 1)
		{
			if (TypeFactory.getBaseType(typeName) != null)
			{
				ownerElement.setType(EDLType.createType(typeName));
			}
			else
			{
				ownerElement.setType(new ComplexType(typeName));
			}
		}
		else
		{
			parse(root.get(0), ownerElement, typesMap, aliasesMap);
		}
		
		XsdElement xsdElement = new XsdElement("element");
		xsdElement.setType(ownerElement.getType());
		xsdElement.setAlias(resolveAlias(aliasesMap, xsdElement.getName()));
		xsdElement.setMaxOccurs(-1);
		
		ComplexType elementType = new ComplexType(ownerElement.getType().getName() + "_ARRAY");
		elementType.setIsList(true);
		elementType.addElement(xsdElement);
		
		if (ownerElement.getType() instanceof ComplexType)
		{
			elementType.setSuppressGenericType(((ComplexType)ownerElement.getType()).isSuppressGenericType());
		}
		
		ownerElement.setType(elementType);
	}
	
	/**
	 * The sample's text becomes the default value, or null for JSON null. Without a type for the
	 * path, text and null give xs:string, while numbers are classed by Jackson's number type and
	 * booleans as Boolean, then converted to an xs: name for InternalType; a given type name goes
	 * to EDLType instead.
	 */
	private void parsePrimitives(JsonNode root, XsdElement ownerElement, Map<String, String> typesMap) throws XsdException
	{
		String defaultValue = null;
		if (!root.isNull())
		{
			defaultValue = root.asText();
		}
		ownerElement.setDefaultValue(defaultValue);
		String typeName = getTypeName(typesMap);
		if (typeName == null)
		{
			typeName = "xs:string";
			if (root.isNumber())
			{
				Class<?> typeClass = Integer.class;
				switch (root.numberType())
				{
					case INT :
						typeClass = Integer.class;
						break;
					case LONG : 
						typeClass = Long.class;
						break;
					case BIG_INTEGER :
						typeClass = BigInteger.class;
						break;
					case FLOAT :
						typeClass = Float.class;
						break;
					case DOUBLE :
						typeClass = Double.class;
						break;
					case BIG_DECIMAL :
						typeClass = BigDecimal.class;
						break;
					default :
						break;
				}
				typeName = InternalType.convertToXsdType(TypeFactory.resolveBasicType(typeClass).getName());
			}
			else if (root.isBoolean())
			{
				typeName = InternalType.convertToXsdType(TypeFactory.resolveBasicType(Boolean.class).getName());
			}			
			ownerElement.setType(InternalType.createType(typeName));
		}
		else
		{
			ownerElement.setType(EDLType.createType(typeName));
		}
	}
	
	/**
	 * Hook for subclasses to replace a field's value before it is parsed; path already ends with
	 * the field's key. By default the value is returned unchanged.
	 */
	protected JsonNode onBeforeParse(String key, JsonNode value, String path, Map<String, String> typesMap)
	{
		return value;
	}
	
	/**
	 * A stack [order, items] gives //order/items, and empty or null names are skipped.
	 */
	protected String getElementPath()
	{
		if (jsonPathStack.size() == 0)
		{
			return "//";
		}
		StringBuilder path = new StringBuilder();
		path.append("/");
		for (int i = 0; i < jsonPathStack.size(); i++)
		{
			String s = jsonPathStack.get(i);
			if (s != null && s.length() > 0)
			{
				path.append("/" + s);
			}
		}
		return path.toString();
	}
	
	protected String getTypeName(Map<String, String> typesMap)
	{
		if (typesMap == null)
		{
			return null;
		}
		return typesMap.get(getElementPath());
	}
	
	protected String getAlias(Map<String, String> aliasMap)
	{
		if (aliasMap == null)
		{
			return null;
		}
		return aliasMap.get(getElementPath());
	}
	
	/**
	 * Looks up the alias for the current path and passes it, with the name, to the overload that
	 * takes an alias string.
	 */
	protected String resolveAlias(Map<String, String> aliasMap, String name)
	{
		return resolveAlias(getAlias(aliasMap), name);
	}

}
