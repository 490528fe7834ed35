/*
 * Defines and runs a trigger that executes a script for a system event of a given
 * SystemEventTriggerType. The constructor builds the compiled event definition and leaves the
 * enabled flag false. recompileTriggerInternal reparses the stored rpl source inside the trigger's
 * dataspace and swaps in the new routine. execute runs the routine's statement with the session
 * temporarily pointed at this trigger and its schema, restoring the session afterwards, and getSQL
 * renders the CREATE EVENT TRIGGER statement from the current state.
 */
package com.alvitra.ds.trigger;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.ParserCommand;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.RplSchemaObject;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerCompiledDefinition;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.moderator.EventFlowEntity;

// CREATE EVENT TRIGGER [trigger_name] ON [system_event_trigger_type] AS [script]
public class SystemEventTrigger extends EventTriggerDefSQL implements RplSchemaObject {

     protected SystemEventTriggerType systemTriggerType = null;

     public SystemEventTrigger(NameManager.ObjectName name, SystemEventTriggerType systemTriggerType, RplScript routine, EventScope eventScope) {

          this.name = name;
          this.routine = routine;
          this.systemTriggerType = systemTriggerType;

          // New triggers start with enabled set to false; execute checks isEnabled before doing
          // any work.
          this.enabled = false;

          // A failure while building the definition is logged and moves the trigger into suspect
          // state instead of failing construction.
          try {
               EventTriggerDefinition definition = new EventTriggerDefinition();
               definition.setName(name.name);
               definition.setEventScope(eventScope);
               triggerDefinition = new EventTriggerCompiledDefinition(definition);
               // Raised event IDs are copied only when the routine exists and lists at least one.
               if(routine != null && routine.eventIds != null && routine.eventIds.size() > 0) {
                    triggerDefinition.setRaisedEventIds(routine.eventIds);
               }
          } catch(Exception e) {
                Trace.logException(this, e, true);
                stateHolder.setSuspectState(DataspaceStateHolder.syntax, e, "Try to alter trigger.");
          }
     }

      public SystemEventTriggerType getSystemTriggerType() {
           return systemTriggerType;
      }

      @Override
      protected boolean recompileTriggerInternal(Session session) {

           if (rpl == null) {
                return false;
           }

           try {
                // Parsing runs inside the trigger's own schema, so names in the script resolve
                // there.
                RplScript newRoutine = (RplScript)RoutineSchema.executeInDataspace(session, getObjectName().schema, (s) -> {
                     String routineSql = rpl;
                     ParserCommand parser = new ParserCommand(session, new Scanner(routineSql));

                     // skip a leading CREATE token
                     if (parser.token.tokenType == 849) {
                          parser.read();
                     }

                     return parser.compileRplRoutine(name, rangeVars);
                });

                // A null result leaves the current routine in place; the old routine is closed
                // only when a replacement exists, and the new one resolves its references before
                // the swap.
                if (newRoutine != null) {

                     if (routine != null) {
                          routine.close();
                     }

                     newRoutine.resolveReferences(session);
                     routine = newRoutine;
                     session.dataspaceStore.schemaManager.replaceReferences(this, this);
                }

                // Reached whether or not a new routine was produced.
                resetState();
           } catch (Exception e) {
                Trace.logError(this, "Unable to recompile object. " + e.getMessage());
                stateHolder.setSuspectState(DataspaceStateHolder.syntax, e, "Try to alter the trigger.");
                return false;
           }

           return true;
      }


      /**
       * A disabled or suspect trigger returns quietly, and a suspect one is logged as skipped. An
       * error result is only logged, while a thrown failure is stored as the last error and
       * rethrown wrapped in DataspaceException.
       */
      public void execute(Session session) {

          if(!isEnabled()) {
              return;
          }

          if(stateHolder.isSuspectState()) {
               Trace.logError(this, "Unable to execute system trigger " + name.name + " (" + systemTriggerType.name() + "). Skipped.");
               return;
          }

        // Saved so the finally block can put back the caller's dataspace.
        NameManager.ObjectName currentDataspace = session.currentDataspace;

          try {
               session.sessionContext.rplObject = this;
               session.sessionContext.triggerDefinition = triggerDefinition;
               session.currentDataspace = name.schema;

               int variableCount = routine.getVariableCount();
               session.sessionContext.routineVariables = new Object[variableCount];

               // Runs the routine's own statement directly, with no arguments bound.
               Result result = routine.statement.execute(session);

               session.sessionContext.closeRoutineVariables();

               if (result.isError()) {
                   Trace.logError(this, "System event trigger " + name.name + " (" + systemTriggerType.name() + ") execution failure. " + result.getException().getMessage());
               }
           } catch (Throwable t) {
               Trace.logException(this, t, true);
               stateHolder.setLastError(t.getMessage());
               throw new DataspaceException(t);
          } finally {
               session.sessionContext.rplObject = null;
               session.sessionContext.triggerDefinition = null;
               session.currentDataspace = currentDataspace;
          }

           // Reached only after a normal run, including one whose result was an error, so the last
           // error is cleared in both cases.
           stateHolder.setLastError("");
     }


     /**
      * Produces, for example, CREATE EVENT TRIGGER s.t ON PERSIST EVENT SCOPE <scope>  AS <body>
      * ENABLE, using the compiled statement's SQL when it exists and the stored rpl text
      * otherwise.
      */
     @Override
     public String getSQL() {
          StringBuffer sb = new StringBuffer(256);

          sb.append("CREATE").append(' ');
          sb.append("EVENT").append(' ');
          sb.append("TRIGGER").append(' ');
          sb.append(name.getSchemaQualifiedStatementName()).append(' ');
          sb.append("ON").append(' ');
          sb.append(systemTriggerType.name());
          sb.append(' ');
          sb.append("EVENT").append(' ');
          sb.append("SCOPE").append(' ');
          sb.append(triggerDefinition.getEventScope().name()).append(' ');

          if(routine != null && routine.statement != null) {
               sb.append(' ').append("AS").append(' ');
               sb.append(routine.statement.getSQL());

          } else {
               sb.append(' ').append("AS").append(' ');
               sb.append(rpl);
          }

          if(isAutoEnable()) {
               sb.append(" ").append("ENABLE");
          }

          return sb.toString();
     }


        @Override
        public int getActionTimingIndex() {
            return 7;
        }

        @Override
        public String getActionTimingString() {
            return "ON";
        }


      @Override
      public String getOperationTypeString() {
          return systemTriggerType.name();
     }
     @Override
     public EventFlowEntity getEntity() {
          return EventFlowEntity.DATASPACE_SYSTEM_TRIGGER;
     }

}
