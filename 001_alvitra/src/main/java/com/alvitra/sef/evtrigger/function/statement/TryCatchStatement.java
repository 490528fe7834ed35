/*
 * Runs a try block and, when it ends with a TriggerFunctionException, hands the error to an
 * optional catch block as a language exception value, then runs an optional finally block. Disable
 * and invalidate exceptions pass through unchanged. Validate, compile, reset and toString each
 * visit the try, catch and finally blocks in that order. Compile rejects a try with neither catch
 * nor finally, except in complete mode.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.sdo.excp.LanguageException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionDisableException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionInvalidateException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

/**
 * Statement for handling exceptions: if TRY statement block throws an exception
 * then the exception will be assigned to the parameter into the CATCH block.
 * Disable and invalidate exceptions are not caught. Statements in the FINALLY
 * block are always executed.
 */
public class TryCatchStatement extends AbstractStatementWithErrorHandling {
    /**
     * Required: execute, validate, compile, reset and toString use it without a null check, so
     * setTryBlock must be called before any of them.
     */
    StatementBlock tryBlock;
    StatementBlock catchBlock;
    StatementBlock finallyBlock;
    /**
     * Name of the catch variable; it is looked up in the catch block's own variable pool, and it
     * is set together with the catch block.
     */
    String exceptionName;

    public TryCatchStatement(AbstractStatement parent) {
        super(Statement.StatementType.TRY_CATCH, parent);
    }

    public void setTryBlock(StatementBlock block) {
        tryBlock = block;
    }

    public void setCatchBlock(StatementBlock block, String exceptionName) {
        this.catchBlock = block;
        this.exceptionName = exceptionName;
    }

    public void setFinallyBlock(StatementBlock block) {
        this.finallyBlock = block;
    }

    @Override
    protected void onExecute(TriggerFunctionContext context)
            throws ExpressionExecutionException, TriggerFunctionException {
        try {
            tryBlock.execute(context);
        } catch (TriggerFunctionDisableException e) {
            throw e;
        } catch (TriggerFunctionInvalidateException e) {
            throw e;
        } catch (TriggerFunctionException e) {
            if (catchBlock != null) {
                try {
                    // The caught exception is wrapped so the script sees it as a value of the
                    // "exception.Language" event type created below.
                    LanguageException languageException =
                            LanguageException.create(e);
                    Type<?> languageExceptionType;
                    try {
                        languageExceptionType =
                                TypeFactory.createEventType(context,
                                        "exception.Language");
                    } catch (Exception typeExcep) {
                        // A failure to build the event type becomes a TriggerFunctionException
                        // that keeps the original as its cause.
                        throw initException(new TriggerFunctionException(
                                "Failed to create Event type for eventId ["
                                        + "exception.Language"
                                        + "]. Cause: "
                                        + typeExcep.getMessage(), typeExcep));
                    }
                    // The variable must already be declared in the catch block's pool; with no
                    // parser context, only that pool, its parents and already-cached system
                    // variables are searched.
                    Variable variable =
                            catchBlock.getStatementContext().getVariablePool()
                                    .getVariable(exceptionName);
                    // Assignment first resets the old value, closing it if it is Closeable; if the
                    // variable is final and already set, it throws ValueConversionException.
                    variable.assignValue(languageException,
                            languageExceptionType, context);
                    catchBlock.execute(context);
                } catch (ValueConversionException e1) {
                    // Only conversion errors are wrapped here; any other exception thrown by the
                    // catch block propagates unchanged, after the finally block.
                    throw initException(new TriggerFunctionException(e1
                            .getMessage(), e1));
                }
            }
        } finally {
            // Runs after normal completion, after a handled exception and when an exception is
            // rethrown; an exception from this block replaces any pending one.
            if (finallyBlock != null) {
                finallyBlock.execute(context);
            }
        }
    }

    @Override
    protected void onValidate(TriggerFunctionContext context)
            throws ExpressionExecutionException, TriggerFunctionException {
        tryBlock.validate(context);
        if (catchBlock != null) {
            catchBlock.validate(context);
        }
        if (finallyBlock != null) {
            finallyBlock.validate(context);
        }
    }

    @Override
    protected void onCompile(TriggerFunctionContext context)
            throws ExpressionExecutionException, TriggerFunctionException {
        tryBlock.compile(context);
        if (catchBlock != null) {
            catchBlock.compile(context);
        }
        if (finallyBlock != null) {
            finallyBlock.compile(context);
        }

        // This check runs only after all blocks have compiled, so errors inside the blocks are
        // reported first.
        if (finallyBlock == null && catchBlock == null
                && !context.isCompleteMode()) {
            throw initException(new TriggerFunctionException(
                    "At less catch or finally block should be specified "
                            + "after try block."));
        }
    }

    @Override
    public void reset(boolean withTransient) {
        // The flag is passed down so each block can keep or clear its transient variables.
        super.reset(withTransient);
        tryBlock.reset(withTransient);
        if (catchBlock != null) {
            catchBlock.reset(withTransient);
        }
        if (finallyBlock != null) {
            finallyBlock.reset(withTransient);
        }
    }

    @Override
    public void toString(StringBuilder sb) {
        // Produces "try", the try block, then "catch" and "finally" sections only for blocks that
        // are present.
        sb.append("try\n");
        tryBlock.toString(sb);
        if (catchBlock != null) {
            sb.append("catch\n");
            catchBlock.toString(sb);
        }
        if (finallyBlock != null) {
            sb.append("finally\n");
            finallyBlock.toString(sb);
        }
    }

}
