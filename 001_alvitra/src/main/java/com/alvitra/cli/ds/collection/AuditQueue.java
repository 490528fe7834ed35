/*
 * EventQueue that can drop audit by service group or process instance, returning booleans.
 */
package com.alvitra.cli.ds.collection;

public interface AuditQueue extends EventQueue
{
     boolean dropAuditForServiceGroup(String servicegroup);

     boolean dropAuditForProcessInstance(String servicegroup, String processinstance);

}
