/*
 * Lists the categories that completion suggestions can be grouped under, each constant holding a
 * fixed label passed to its constructor and returned unchanged by getGroupName. The enum only
 * stores these labels. The declared order of the constants is also their ordinal order, so
 * reordering them changes ordinal() and compareTo results.
 */
package com.alvitra.slex.lang.completion;

public enum SuggestionGroup {
	OPERATION("Operations"),
	DATASPACE_OPERATION("Dataspace Operations"),
	RUNTIME_OPERATION("Runtime Operations"),
	SERVICE_OPERATION("Service Operations"),
	EVENT_PROPERTY("Properties"),
	ELEMENT("Elements"),
	METHOD("Methods"),
	VARIABLE("Variables"),
	FUNCTION_UNIT("Function Libraries"),
	STATEMENT("Statements"),
	SERVICE_EVENT_HANDLER("Service Calls"),
	CONSOLE_OPERATIONS("Console Operations"),
	SESSION_OPERATIONS("Session Operations"),
	TOOL_OPERATIONS("Tool Operations"),
	TYPE_COMPLEX("Complex Types"),
	TYPE_PRIMITIVE("Primitive Types"),
	TYPE_COLLECTION("Collection Types"),
	TYPE_CONTEXT("System Contexts"),
	TYPE_DATASPACE_COLLECTION("Dataspace Collection Types"),
	PATH("Paths"),
	COLUMN("Tuples"),
	COLLECTION("Collections"),
	FUNCTION("System Functions"),
	ROUTINE("User Functions"),
	DIRECTORY_TABLE("Directory Tables"),
	FILE_TABLE("File Tables"),
	JOURNAL_FILE_TABLE("Journal File Tables"),
	FUNCTION_TABLE("Function Tables"),
	MAP("Maps"),
	SOURCE_STREAM("Source Streams"),
	VIEW("Views"),
	VIRTUAL_TABLE("Virtual Tables"),
	TABLE("Tables"),
	JOB("Jobs"),
	ACTOR("Actors"),
	TRIGGER("Triggers"),
	TIMER("Timers"),
	SCHEMA("Schemas"),
	REPLICATION_TARGET("Replication Targets"),
	REPLICATION_SOURCE("Replication Sources"),
	FILE_SERVER("File Servers"),
	NOSQL_SERVER("NOSQL Servers"),
	SQL_SERVER("SQL Servers"),
	GROUP("Groups"),
	USER("Users"),
	DOMAIN("Domains"),
	TYPE("Types"),
	REFERENCE_LINK("Reference Links"),
	SCHEMA_OBJECT("Schema Objects"),
	EVENT_ID("Event IDs"),
	REPLICATION_QUEUE("Replication Queues"),
	LOG_FILE_TABLE("Log File Tables"),
	SEMAGRAPH_TABLE("Semagraph Tables"),
	AWS_SERVER("AWS Servers"),
	DROPBOX("DropBox"),
	ENUM_VALUE("Enum Value"),
	SEQUENCE("Sequences");

	/**
	 * Set once per constant by the constructor and never reassigned in the shown code, so each
	 * constant reports the label written beside it; for example, COLUMN reports "Tuples".
	 */
	private String groupName;
	SuggestionGroup(String groupName)
	{
		this.groupName = groupName;
	}

	public String getGroupName()
	{
		return groupName;
	}

}
