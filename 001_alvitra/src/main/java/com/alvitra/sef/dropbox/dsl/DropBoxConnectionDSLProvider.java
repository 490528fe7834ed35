/*
 * Builds the command set of one drop box connection. The constructor registers one instance of
 * each operation against the given connection service, then activates the provider for that
 * service. The set mixes the drop box commands of this package (navigation, transfer, copying,
 * merging, path notation, and administration of the connected drop box) with shared runtime
 * operations for transfer buffer size, session context, runtime context display and file sharing.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.runtime.mf.operation.ShowRuntimeContextOperation;
import com.alvitra.runtime.mf.operation.dropbox.DescribeSharedFileDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.GetSharedFileUrlDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.ListSharedFilesDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.ShareFileDropBoxOperation;
import com.alvitra.runtime.mf.operation.dropbox.UnshareFileDropBoxOperation;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.GetTransferBufferSizeOperation;
import com.alvitra.slex.SetSessionContextOperation;
import com.alvitra.slex.SetTransferBufferSizeOperation;

public class DropBoxConnectionDSLProvider extends AbstractDSLProvider<DropBoxConnectionService> {
    final private static String NAME = "DropBoxConnectionDSLProvider";

    /**
     * Package-private; DropBoxConnectionLexiconProcessor.createBaseProvider builds it. Activation
     * comes last, after every operation is registered.
     */
    DropBoxConnectionDSLProvider(DropBoxConnectionService callable) {
        super(NAME, callable);

        registerOperation(new LsDropBoxOperation());
        registerOperation(new CdDropBoxOperation());
        registerOperation(new PwdDropBoxOperation());
        registerOperation(new MkdirDropBoxOperation());
        registerOperation(new RmDropBoxOperation());
        registerOperation(new RenameDropBoxOperation());
        registerOperation(new CpDropBoxOperation());
        registerOperation(new GetDropBoxOperation());
        registerOperation(new PutDropBoxOperation());
        registerOperation(new SetTransferBufferSizeOperation<>());
        registerOperation(new GetTransferBufferSizeOperation<>());
        registerOperation(new SetSessionContextOperation<>());
        registerOperation(new DescribeDropBoxInConnectionOperation());
        registerOperation(new AlterDropBoxInConnectionOperation());
        registerOperation(new GrantDropBoxInConnectionOperation());
        registerOperation(new RevokeDropBoxInConnectionOperation());
        registerOperation(new SetPathNotationDropBoxOperation());
        registerOperation(new GetPathNotationDropBoxOperation());
        registerOperation(new ShowRuntimeContextOperation<>());
        registerOperation(new ShareFileDropBoxOperation());
        registerOperation(new UnshareFileDropBoxOperation());
        registerOperation(new ListSharedFilesDropBoxOperation());
        registerOperation(new DescribeSharedFileDropBoxOperation());
        registerOperation(new GetSharedFileUrlDropBoxOperation());
        registerOperation(new MergeFilesDropBoxOperation());
        registerOperation(new MputDropBoxOperation());

        activate(callable);
    }
}
