/*
 * Implements rename from to, moving a dropbox entry within a file system created on the
 * connection's current path with its path notation. Both names are stored as parsed and unquoted
 * only at invoke time. Errors from the file system's rename are not caught here and reach the
 * caller, and success returns an empty response.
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

public class RenameDropBoxOperation extends AbstractDropBoxConnectionOperation {
   public static final String NAME = "rename";

   public RenameDropBoxOperation() {
      createDSLSyntax(RenameDropBoxOperation.NAME);
      syntax
         .setAction("RENAME")
         .addParameter(
            new DropBoxPathParameter("from")
         )
         .addParameter(
            new DropBoxPathParameter("to")
         );
      syntax.setDescription("Renames the file.");
   }

   @Override
   public SLStatement<MFSession> convertDslToSl(DSLStatement dslStatement) throws ParsingException {
      return new Definition(
         dslStatement.<String>getParameter("from").getValue(),
         dslStatement.<String>getParameter("to").getValue()
      );
   }

   @Override
   protected SLResponse onInvoke(
      SLStatement<MFSession> samlStatement,
      MFSession session,
      DropBoxConnectionService dropBoxConnectionService,
      DropBoxAccessor dropBoxAccessor
   ) throws Exception {
      // try-with-resources closes the file system after the rename, whether it succeeds or throws.
      try (
         FileSystem fileSystem = dropBoxAccessor.createFileSystemOnPath(
            dropBoxConnectionService.getCurrentPath(),
            session.getOwnerName(),
            dropBoxConnectionService.getDropBoxPathNotation()
         )
      ) {
         fileSystem.rename(
            unquote(((Definition) samlStatement).from),
            unquote(((Definition) samlStatement).to)
         );
      }

      return new SLResponse();
   }

   /**
    * Holds the from and to names exactly as parsed.
    */
   static class Definition extends AbstractSLStatement<MFSession> {
      private final String from;
      private final String to;

      protected Definition(String from, String to) {
         super("rename");
         this.from = from;
         this.to = to;
      }
   }
}
