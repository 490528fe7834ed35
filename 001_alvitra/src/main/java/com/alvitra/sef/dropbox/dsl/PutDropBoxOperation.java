/*
 * Copies a single source file into a dropbox path resolved from the connection's current
 * directory. onInvoke opens a dropbox file system on the current path and confirms the source
 * exists and is not a directory. It then picks the destination: an existing directory, or a path
 * ending in /, receives the source's file name, and any other path is used as the file name
 * itself. In both cases the parent directory must already exist before the bytes are streamed with
 * the session's transfer buffer size.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.SLFilePathCompleter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PutDropBoxOperation extends AbstractDropBoxConnectionOperation {
   public static final String NAME = "put";

   public PutDropBoxOperation() {
      createDSLSyntax(PutDropBoxOperation.NAME);
      // Registers the src and dst parameters whose names convertDslToSl reads back.
      syntax
         .setAction("PUT")
         .addParameter(
            new DropBoxPathParameter("src local file")
               .setCompleter(new SLFilePathCompleter(false))
               .setName("src")
         )
         .addParameter(
            new DropBoxPathParameter("dst dropbox path").setName("dst")
         );
      syntax.setDescription("Put a local file into a dropbox.\n\nAutocompletion can be used to explore file locations based on Server or Client session context.");
      syntax.setExamples("put \"./data/samples/CORD19-metadata.csv\" \"my-metadata.csv\"");
   }

   @Override
   public SLStatement<MFSession> convertDslToSl(DSLStatement dslStatement) throws ParsingException {
      // Both paths are kept as typed, quotes included; they are unquoted only in onInvoke.
      return new Definition(
         dslStatement.<String>getParameter("src").getValue(),
         dslStatement.<String>getParameter("dst").getValue()
      );
   }

   @Override
   protected SLResponse onInvoke(
      SLStatement<MFSession> samlStatement,
      MFSession session,
      DropBoxConnectionService dropBoxConnectionService,
      DropBoxAccessor dropBoxAccessor
   ) throws Exception {
      // The file system is closed when the method returns or throws, on every branch below.
      try (
         FileSystem fileSystem = dropBoxAccessor.createFileSystemOnPath(
            dropBoxConnectionService.getCurrentPath(),
            session.getOwnerName(),
            dropBoxConnectionService.getDropBoxPathNotation()
         )
      ) {
         String src = unquote(((Definition) samlStatement).src);
         // The factory chooses the file utilities for src from the session, and the same utils
         // object later opens the input stream.
         SLFileUtils utils = (SLFileUtils) (new SLFileUtilsFactory()).create(session, src);
         if (!utils.exists(src)) {
            throw new Exception("Source file doesn't exist.");
         } else {
            if (utils.isDirectory(src)) {
               throw new Exception("Source file is a directory.");
            }

            String dst = unquote(((Definition) samlStatement).dst);
            // dst is taken as a full file path unless it is an existing directory or ends with /;
            // for dst my.csv the parent is null, so ./ is the directory that must exist.
            if ((!fileSystem.exists(dst) || !fileSystem.isDirectory(dst)) && !dst.endsWith("/")) {
               Path dstParentPath = Paths.get(dst).getParent();
               String dstParent = dstParentPath != null ? dstParentPath.toString() + "/" : "./";
               if (!fileSystem.exists(dstParent)) {
                  throw new Exception("Destination directory doesn't exist.");
               } else if (!fileSystem.exists(dstParent) || !fileSystem.isDirectory(dstParent)) {
                  throw new Exception("Destination directory is not a directory.");
               } else {
                  try (
                     SLFileInputStream inputStream = utils.createSLFileInputStream(src);
                     OutputStream outputStream = fileSystem.create(dst, false)
                  ) {
                     inputStream.open();
                     BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                        outputStream, session.getSLSessionData().getTransferBufferSize()
                     );
                     BufferedInputStream bufferedInputStream = new BufferedInputStream(
                        inputStream, session.getSLSessionData().getTransferBufferSize()
                     );
                     FileIOUtils.copy(bufferedInputStream, bufferedOutputStream);
                     // Flushing is needed because try-with-resources closes only the inner
                     // streams, not this buffer.
                     bufferedOutputStream.flush();
                  }

                  return new SLResponse();
               }
            } else {
               // Appends the source's file name, so src ./data/a.csv with dst out/ becomes
               // out/a.csv.
               dst = Paths.get(dst, (new File(src)).getName()).toString();
               Path dstParentPath = Paths.get(dst).getParent();
               String dstParent = dstParentPath != null ? dstParentPath.toString() + "/" : "./";
               if (!fileSystem.exists(dstParent)) {
                  throw new Exception("Destination directory doesn't exist.");
               } else if (!fileSystem.exists(dstParent) || !fileSystem.isDirectory(dstParent)) {
                  throw new Exception("Destination directory is not a directory.");
               } else {
                  try (
                     SLFileInputStream inputStream = utils.createSLFileInputStream(src);
                     OutputStream outputStream = fileSystem.create(dst, false)
                  ) {
                     inputStream.open();
                     BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                        outputStream, session.getSLSessionData().getTransferBufferSize()
                     );
                     BufferedInputStream bufferedInputStream = new BufferedInputStream(
                        inputStream, session.getSLSessionData().getTransferBufferSize()
                     );
                     FileIOUtils.copy(bufferedInputStream, bufferedOutputStream);
                     bufferedOutputStream.flush();
                  }

                  return new SLResponse();
               }
            }
         }
      }
   }

   /**
    * Carries the raw src and dst strings from parsing to invocation.
    */
   static class Definition extends AbstractSLStatement<MFSession> {
      private final String src;
      private final String dst;

      protected Definition(String src, String dst) {
         super("put");
         this.src = src;
         this.dst = dst;
      }
   }
}
