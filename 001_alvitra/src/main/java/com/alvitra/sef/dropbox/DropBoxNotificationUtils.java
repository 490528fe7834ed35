/*
 * Builds a notification event for one drop-box file operation and raises it on the given
 * connection. The acceptor, connection name, user, operation and drop-box name are attached as
 * string properties. When file info is given, its path is rewritten as a drop-box URL and attached
 * as the event's file state. Any failure is logged and not passed to the caller.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.file.FileMetaInfo;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.enums.EventScope;

public class DropBoxNotificationUtils {

    public static final String DROPBOX_NOTIFICATION_EVENT_ID = "event.dropbox.notification";
    //Event Properties for dropbox notifications
    public static final String USER_PROPERTY = "User";
    public static final String COMPONENT_PROPERTY = "Component";
    public static final String OPERATION_PROPERTY = "Operation";
    public static final String ACCEPTOR_PROPERTY = "Acceptor";
    public static final String DROPBOX_PROPERTY = "DropBox";

    /**
     * The constant's name() is sent as the Operation property, so renaming a constant changes the
     * value emitted in events.
     */
    public enum DropBoxOperationType {
        REMOVE,
        UPLOAD,
        DOWNLOAD,
        MKDIR,
        CREATE_TMP_FILE,
        CREATE_NEW_FILE,
        OPEN_FOR_WRITE,
        OPEN_FOR_APPEND,
        OPEN_FOR_READ,
        FILE_CREATED,
        FILE_APPENDED,
        DELETE,
        COPY,
        RENAME,
        MOVE,
        TRUNCATE
    }

    public static void sendDropBoxNotification(
            FabricConnection fabricConnection,
            DropBox dropBox,
            String userName,
            String acceptorName,
            DropBoxOperationType operationType,
            FileInfo fileInfo
    ) {
        try {
            FileEvent notification = (FileEvent) EventDatagramFactory.getInstance().
                    createEvent(DROPBOX_NOTIFICATION_EVENT_ID);
            notification.setEventStringProperty(ACCEPTOR_PROPERTY, acceptorName);
            notification.setEventStringProperty(COMPONENT_PROPERTY, fabricConnection.getName());
            notification.setEventStringProperty(USER_PROPERTY, userName);
            notification.setEventStringProperty(OPERATION_PROPERTY, operationType.name());
            notification.setEventStringProperty(DROPBOX_PROPERTY, dropBox.getName());

            if (fileInfo != null) {
                String filepath;
                // For example, path "in" with name "a.txt" gives "in/a.txt", while a null, empty
                // or "." path (after trimming) gives just "a.txt".
                if (fileInfo.getPath() != null && fileInfo.getPath().length() > 0 && !fileInfo.getPath().trim().equals(".")) {
                    filepath = fileInfo.getPath() + "/" + fileInfo.getName();
                } else {
                    filepath = fileInfo.getName();
                }
                //set path prefixed with dropbox-name
                fileInfo.setAbsolutePath(DropBoxUtils.getDropBoxURL(
                    dropBox.getName(), filepath
                ));
                FileMetaInfo state = new FileMetaInfo(fileInfo);
                notification.init(state);
            }

            // Locking on the dropBox object makes the is-bound check and the bind a single step
            // for threads that share that object, so the producer is bound once before the first
            // raise.
            synchronized (dropBox) {
                if (!fabricConnection.isBoundEventId(DROPBOX_NOTIFICATION_EVENT_ID)) {
                    fabricConnection.bindProducerFor(DROPBOX_NOTIFICATION_EVENT_ID);
                }
                fabricConnection.raiseEvent(notification, EventScope.INHERITED, 0);
            }

        } catch (Exception e) {
            // Failures are only logged, so callers get no sign that a notification was lost.
            Trace.logError(DropBoxNotificationUtils.class,
            	"Failed to send DropBox notification for dropbox [" + dropBox.getName() + "].");
            Trace.logException(DropBoxNotificationUtils.class, e, true);
        }
    }
}
