/*
 * Builds Olingo CSDL annotations that carry model metadata for EDM elements as plain string
 * values. Each public factory creates a private CsdlAnnotation subclass whose constructor sets the
 * term and a StringConstantAnnotationExpression holding the value. The index and trigger factories
 * first turn their lists into JSON array text. The navigation column factories pass the name
 * through ODataHelper.encodeEntityName, while the spath, description and join factories store
 * their input unchanged.
 */
package com.alvitra.omf.odata.v4.server.jdbc;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.core.MemoryModel;
import org.apache.olingo.commons.api.edm.provider.CsdlAnnotation;
import org.apache.olingo.commons.api.edm.provider.annotation.ConstantAnnotationExpression;
import org.apache.olingo.commons.api.edm.provider.annotation.DynamicAnnotationExpression;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel;

import java.util.List;
import java.util.stream.Collectors;

public class OdataAnnotations {
	/**
	 * Term keys used only by the private annotation subclasses below, so callers can set these
	 * terms only through the matching factory methods.
	 */
	private static final String TERM_TYPE_GROUP = "type.group";
	private static final String TERM_TYPE_NAME = "type.name";
	private static final String TERM_COLLECTION_TYPE = "collection.type";
	private static final String TERM_COLLECTION_MEMORY_MODEL = "collection.memory.model";
	private static final String TERM_SERVER_TYPE = "server.type";

	/**
	 * Public term keys, passed to StringAnnotation by the factories; other classes can refer to
	 * the same strings when they read annotations back.
	 */
	public static final String TERM_NAVIGATION_SOURCE_COLUMN_NAME = "source.column.name";
	public static final String TERM_NAVIGATION_TARGET_COLUMN_NAME = "target.column.name";
	public static final String TERM_NAVIGATION_SOURCE_SPATH = "source.spath";
	public static final String TERM_NAVIGATION_TARGET_SPATH = "target.spath";
	public static final String TERM_COLLECTION_INDEXES = "collection.indexes";
	public static final String TERM_COLLECTION_TRIGGERS = "collection.triggers";

	public static final String TERM_NAVIGATION_LINK_DESCRIPTION = "link.description";
	public static final String TERM_NAVIGATION_LINK_FACETS_JOIN = "link.facets.join";
	public static final String TERM_NAVIGATION_LINK_ASPECTS_JOIN = "link.aspects.join";

	
	/**
	 * Creates type group annotation 
	 * @param typeGroup type group
	 * @return annotation
	 */
	public static CsdlAnnotation typeGroup(OdataExtendedTypeGroup typeGroup) {
		return new AnnotationTypeGroup(typeGroup); 
	}

	/**
	 * Creates type name annotation 
	 * @param typeName type name
	 * @return annotation
	 */
	public static CsdlAnnotation typeName(String typeName) {
		return new AnnotationTypeName(typeName); 
	}
	
	/**
	 * Creates collection type annotation 
	 * @param collectionType collection type
	 * @return annotation
	 */
	public static CsdlAnnotation collectionType(CollectionType collectionType) {
		return new AnnotationCollectionType(collectionType); 
	}

	/**
	 * Creates collection memory model annotation 
	 * @param memoryModel memory model
	 * @return annotation
	 */
	public static CsdlAnnotation collectionMemoryModel(MemoryModel memoryModel) {
		return new AnnotationCollectionMemoryModel(memoryModel); 
	}
	/**
	 * Creates virtual server type annotation 
	 * @param type server type
	 * @return annotation
	 */
	public static CsdlAnnotation virtualServerType(String type) {
		return new AnnotationServerType(type); 
	}

	/**
	 * Creates source column name annotation 
	 * @param columnName source column name
	 * @return annotation
	 */
	public static CsdlAnnotation navigationSourceColumn(String columnName) {
		// The column name is stored in its ODataHelper.encodeEntityName form, so a reader of this
		// annotation gets the encoded name rather than the raw column name.
		return new StringAnnotation(TERM_NAVIGATION_SOURCE_COLUMN_NAME, ODataHelper.encodeEntityName(columnName)); 
	}
	
	/**
	 * Creates target column name annotation 
	 * @param columnName target column name
	 * @return annotation
	 */
	public static CsdlAnnotation navigationTargetColumn(String columnName) {
		return new StringAnnotation(TERM_NAVIGATION_TARGET_COLUMN_NAME, ODataHelper.encodeEntityName(columnName)); 
	}
	
	/**
	 * Creates source spath annotation 
	 * @param spath source spath
	 * @return annotation
	 */
	public static CsdlAnnotation navigationSourceSpath(String spath) {
		// Unlike the column annotations, the spath is stored exactly as given, with no encoding.
		return new StringAnnotation(TERM_NAVIGATION_SOURCE_SPATH, spath);
	}

	/**
	 * Creates target spath annotation 
	 * @param spath target spath
	 * @return annotation
	 */
	public static CsdlAnnotation navigationTargetSpath(String spath) {
		return new StringAnnotation(TERM_NAVIGATION_TARGET_SPATH, spath);
	}

	/**
	 * Creates link description annotation 
	 * @param description link description
	 * @return annotation
	 */
	public static CsdlAnnotation navigationLinkDescription(String description) {
		return new StringAnnotation(TERM_NAVIGATION_LINK_DESCRIPTION, description);
	}

	/**
	 * Creates link facets join annotation 
	 * @param sql link facets join
	 * @return annotation
	 */
	public static CsdlAnnotation navigationLinkFacetsJoin(String sql) {
		// The SQL text becomes the annotation value verbatim; no parsing or checking happens here.
		return new StringAnnotation(TERM_NAVIGATION_LINK_FACETS_JOIN, sql);
	}

	
	/**
	 * Creates link aspects join annotation 
	 * @param sql link aspects join
	 * @return annotation
	 */
	public static CsdlAnnotation navigationLinkAspectsJoin(String sql) {
		return new StringAnnotation(TERM_NAVIGATION_LINK_ASPECTS_JOIN, sql);
	}
	
	/**
	 * Creates collection indexes annotation 
	 * @param  indexes collection indexes
	 * @return annotation
	 */
	public static CsdlAnnotation indexes(List<JdbcModel.JdbcIndex> indexes) {
		
		// Produces JSON array text, for example
		// [{"name":"IX_A","unique":true,"columns":[{"name":"C1","asc":true}]}]; the builder starts
		// with only "[" in it.
		StringBuilder result = new StringBuilder("[");
		// Sorting by index name makes the output independent of the order of the input list.
		indexes.stream()
		.sorted((i1, i2) -> i1.indexName.compareTo(i2.indexName))
		.forEach(i -> {
			// A length of 1 means only "[" has been written, so this is the first index and just
			// opens its object; each later index closes the previous object and opens a new one
			// with "},{". For indexes A and B this yields [{...A...},{...B...}].
			if (result.length() == 1) {
				result.append("{");
			} 
			else {
				result.append("},{");
			}
			result.append("\"name\":\"").append(i.indexName).append("\",");
			result.append("\"unique\":").append(Boolean.toString(i.isUnique)).append(",");
			result.append("\"columns\":[")
			.append(i.indexColumns.stream().map(c -> "{\"name\":\"" + c.columnName + "\",\"asc\":" + c.isAsc + "}" )
					.collect(Collectors.joining(",")))
			.append("]");
		});
		// The loop leaves the last object open, so it is closed here; with an empty list the
		// builder is still "[" and the result is "[]".
		if (result.length() > 1) {
			result.append("}");
		}
		result.append("]");
		
		return new StringAnnotation(TERM_COLLECTION_INDEXES, result.toString());
	}

	/**
	 * Creates collection triggers annotation 
	 * @param  triggers collection triggers
	 * @return annotation
	 */
	public static CsdlAnnotation triggers(List<String> triggers) {
		// Each trigger name is quoted and the names are comma-joined, so ["t1","t2"] for two
		// triggers and "[]" for an empty list.
		return new StringAnnotation(TERM_COLLECTION_TRIGGERS, "["
				+ triggers.stream().map(n -> "\"" + n + "\"" )
				.collect(Collectors.joining(","))
				+ "]");
	}
	
	/**
	 * Each subclass below only fixes the term and sets a string constant expression in its
	 * constructor.
	 */
	private static class AnnotationTypeGroup extends CsdlAnnotation {
		
		private AnnotationTypeGroup(OdataExtendedTypeGroup typeGroup) {
			super.setTerm(TERM_TYPE_GROUP); 
			// The value is the enum's toString() lowercased, so the stored group name does not
			// depend on the case of the constant.
			super.setExpression(new StringConstantAnnotationExpression(typeGroup.toString().toLowerCase()));
		}
	}	

	private static class AnnotationTypeName extends CsdlAnnotation {
		
		private AnnotationTypeName(String name) {
			super.setTerm(TERM_TYPE_NAME); 
			super.setExpression(new StringConstantAnnotationExpression(name));
		}
	}	

	private static class AnnotationCollectionType extends CsdlAnnotation {
		
		private AnnotationCollectionType(CollectionType collectionType) {
			super.setTerm(TERM_COLLECTION_TYPE); 
			// Uses name(), so the value keeps the constant's exact case, unlike the lowercased
			// type group.
			super.setExpression(new StringConstantAnnotationExpression(collectionType.name()));
		}
	}

	private static class AnnotationCollectionMemoryModel extends CsdlAnnotation {
		
		private AnnotationCollectionMemoryModel(MemoryModel memoryModel) {
			super.setTerm(TERM_COLLECTION_MEMORY_MODEL); 
			super.setExpression(new StringConstantAnnotationExpression(memoryModel.name()));
		}
	}
	
	private static class AnnotationServerType extends CsdlAnnotation {
		
		private AnnotationServerType(String type) {
			super.setTerm(TERM_SERVER_TYPE); 
			super.setExpression(new StringConstantAnnotationExpression(type));
		}
	}
	
	/**
	 * Generic form used for every term that has a public key; the term is supplied by the caller.
	 */
	private static class StringAnnotation extends CsdlAnnotation {
		
		private StringAnnotation(String term, String value) {
			super.setTerm(term); 
			super.setExpression(new StringConstantAnnotationExpression(value));
		}
	}
	
	/**
	 * Read-only string constant: it reports itself as constant and of type String, and its setters
	 * throw, so the value given at construction is the one serialized.
	 */
	private static class StringConstantAnnotationExpression implements ConstantAnnotationExpression {
    	private String value;
    	
    	public StringConstantAnnotationExpression(String value) {
    		this.value = value;
    	}

		@Override
		public boolean isConstant() {
			return true;
		}

		@Override
		public ConstantAnnotationExpression asConstant() {
			return this;
		}

		@Override
		public boolean isDynamic() {
			return false;
		}

		@Override
		public DynamicAnnotationExpression asDynamic() {
			// Throws because isDynamic() returns false; callers must check isDynamic() before
			// calling this.
			throw new UnsupportedOperationException();
		}

		@Override
		public Type getType() {
			return Type.String;
		}

		@Override
		public void setType(Type type) {
			throw new UnsupportedOperationException("Cannot set type for StringConstantAnnotationExpression");
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public void setValue(String value) {
			throw new UnsupportedOperationException("Cannot set value for StringConstantAnnotationExpression");
		}
	}

}
