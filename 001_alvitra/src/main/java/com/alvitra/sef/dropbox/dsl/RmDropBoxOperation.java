/*
 * Implements rm, deleting a file or directory in the dropbox relative to the connection's current
 * path, recursively when the optional -R modifier is present. The unquoted path is passed to the
 * file system's delete together with that flag. A false result is turned into an exception, so a
 * successful response means the file system reported the deletion.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;

public class RmDropBoxOperation extends AbstractDropBoxConnectionOperation {
   public static final String NAME = "rm";

   public RmDropBoxOperation() {
      createDSLSyntax(RmDropBoxOperation.NAME);
      // setEndDelimiterToCommandEnd makes the path take the rest of the command, as in the
      // wildcard examples below.
      syntax
         .setAction("RM")
         .addModifier(
            new Modifier("-R").setRequired(false)
         )
         .addParameter(
            new DropBoxPathParameter("path").setEndDelimiterToCommandEnd()
         );
      syntax.setDescription("Remove files/directories.");
      syntax.setExamples(
         "rm file1.txt\n"
            + "rm -r myfolder\n"
            + "rm *.xml\n"
            + "rm somefolder/*.xml\n"
      );
   }

   @Override
   public SLStatement<MFSession> convertDslToSl(DSLStatement dslStatement) throws ParsingException {
      // The presence of -R becomes the recursive flag; without it, delete is called
      // non-recursively.
      return new Definition(
         dslStatement.existsModifier("-R"),
         dslStatement.<String>getParameter("path").getValue()
      );
   }

   @Override
   protected SLResponse onInvoke(
      SLStatement<MFSession> samlStatement,
      MFSession session,
      DropBoxConnectionService dropBoxConnectionService,
      DropBoxAccessor dropBoxAccessor
   ) throws Exception {
      try (
         FileSystem fileSystem = dropBoxAccessor.createFileSystemOnPath(
            dropBoxConnectionService.getCurrentPath(),
            session.getOwnerName(),
            dropBoxConnectionService.getDropBoxPathNotation()
         )
      ) {
         // delete's boolean result is the only failure signal checked here; false raises the
         // exception below while the file system stays closed by try-with-resources.
         if (
            !fileSystem.delete(
               unquote(((Definition) samlStatement).path),
               ((Definition) samlStatement).recursively
            )
         ) {
            throw new Exception("Failed to delete file or directory.");
         }
      }

      return new SLResponse();
   }

   static class Definition extends AbstractSLStatement<MFSession> {
      /**
       * Set from the -R modifier and passed unchanged as delete's recursive argument.
       */
      private boolean recursively;
      private final String path;

      protected Definition(boolean recursively, String path) {
         super("rm");
         this.recursively = recursively;
         this.path = path;
      }
   }
}
