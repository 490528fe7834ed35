/*
 * Implements the pwd command, which takes no parameters and answers with the connection service's
 * current path, the same path that put, rename and rm open their file systems on.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class PwdDropBoxOperation extends AbstractDropBoxConnectionOperation {
   public static final String NAME = "pwd";

   public PwdDropBoxOperation() {
      createDSLSyntax(PwdDropBoxOperation.NAME);
      syntax.setAction("PWD");
      syntax.setDescription("Returns current directory path.");
   }

   @Override
   public SLStatement<MFSession> convertDslToSl(DSLStatement dslStatement) throws ParsingException {
      return new Definition();
   }

   @Override
   protected SLResponse onInvoke(
      SLStatement<MFSession> samlStatement,
      MFSession session,
      DropBoxConnectionService dropBoxConnectionService,
      DropBoxAccessor dropBoxAccessor
   ) throws Exception {
      // Only reads the path; no file system is opened and the connection state is not changed.
      return new SLResponse(
         dropBoxConnectionService.getCurrentPath()
      );
   }

   static class Definition extends AbstractSLStatement<MFSession> {

      protected Definition() {
         super("pwd");
      }

   }
}
