package com.alvitra.sef.dropbox;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractDropBoxTableManager;
import com.alvitra.sef.dropbox.DropBoxTable.DropBoxTableItem;
import com.alvitra.sef.dropbox.DropBoxTable.DropBoxTableItemState;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.tools.mnode.MNodeContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps the per-node copy of the DropBox table in step with the deployment and the management
 * node. Changes to dropBoxTable are made while holding its monitor, and each change is followed by
 * saving a clone through the factory, so the live table is never handed to storage.
 */
public class DropBoxTableManager extends AbstractDropBoxTableManager {

    static public enum DropBoxTableOperation {
        REMOVE                  ("remove"),
        JOIN_TO_MNODE           ("joinToMnode"),
        JOIN                    ("join"),
        GET_DROPBOXES_TABLE     ("getDropBoxesTable"), 
        ITEMS_BROADCAST         ("itemsBroadcast"), 
        /**
         * JOINED_ITEMS_RESPONSE carries the same wire name as ITEMS_BROADCAST, so any lookup by
         * name cannot tell the two apart; dispatch inside this class goes by the enum constant.
         */
        JOINED_ITEMS_RESPONSE   ("itemsBroadcast"),
        EVICT_DROPBOX_ITEMS         ("evictDropBoxItems");

        DropBoxTableOperation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }        
        
        private String name;
    }
    
    /**
     * Payload for one table synchronization call. The items list is read and, for JOIN_TO_MNODE
     * duplicates, changed in place and returned to the caller.
     */
    static public class DropBoxTableSynchronizationData {
        public DropBoxTableOperation operation;
        public List<DropBoxTableItem> items;
    }

    private RuntimeContext context;
    private DropBoxManager dropBoxManagerLocal;
    private DropBoxTableFactory dropBoxTableFactory;
    private DropBoxTable dropBoxTable;
    private DropBoxTableSynchronizationMonitor dropBoxTableSynchronizationMonitor;


    public DropBoxTableManager(RuntimeContext context, DropBoxManager dropBoxManagerLocal) throws FabricException {
        super(context);

        this.context = context;
        this.dropBoxManagerLocal = dropBoxManagerLocal;

        dropBoxTableFactory = new DropBoxTableFactory();
        // The table is loaded from storage before anything else, because updateOldStates and
        // synchronizeLocalDropBoxes both work on it.
        dropBoxTable = this.dropBoxTableFactory.create();

        // Update items loaded in an old state from local storage and resave the table.
        if (dropBoxTable.updateOldStates()) {
            // The table is saved again only when updateOldStates reports that something changed.
            dropBoxTableFactory.updateObject(dropBoxTable.clone());
        }
        
        // This must run after the table is loaded and before open, so the local items already
        // reflect the current deployment when the monitor or a remote request first reads them.
        synchronizeLocalDropBoxes();

    }

    @Override
    public void open() {
        // Only a management node runs the periodic sysplex synchronization. A tNode only answers
        // requests.
        if (isMNode()) {
            dropBoxTableSynchronizationMonitor = new DropBoxTableSynchronizationMonitor();
            dropBoxTableSynchronizationMonitor.start();
        }
        
        super.open();
    }

    @Override
    public void destroy() {
        // The monitor is stopped after super.destroy. Any in-flight
        // synchronizeDropBoxesTableUnderThisMnode run sees a null dropBoxTable only once this
        // method has cleared it.
        super.destroy();

        if (dropBoxTableSynchronizationMonitor != null) {
            dropBoxTableSynchronizationMonitor.stop();
            dropBoxTableSynchronizationMonitor = null;
        }
        
        if (dropBoxTableFactory != null) {
            dropBoxTableFactory.destroy();
            dropBoxTable = null;            
        }
    }
    
    public DropBoxTable getDropBoxTable() {
        // Callers get a clone, so their changes never reach the managed table.
        return dropBoxTable.clone();
    }

    private boolean isMNode() {
        return context.getNodeRole() == FabricNodeRole.MANAGEMENT_NODE;
    }

    /**
     * When node starts up it loads table from storage. We need to bring table up-to local date 
     * according to current deployment.
     */
    private void synchronizeLocalDropBoxes() {

        synchronized (dropBoxTable) {
    
            // Make sure node knows about all deployed DropBoxes. Add items for deployed but not listed.
            for (DropBox dropBox : dropBoxManagerLocal.getDropBoxes()) {
                // Disabled DropBoxes get no item, and the removal pass below drops any item a
                // disabled DropBox already had.
                if (!dropBox.isEnabled()) {
                    continue;
                }

                DropBoxTableItem localItem = dropBoxTable.lookupDropBoxTableItem(dropBox.getName(), context.getName()); 
                if (localItem == null) {
                    // Add new item.
                    localItem = dropBoxTable.addDropBoxTableItem(dropBox.getName(), context.getName(), dropBox.getOwner(), null);
    
                    Trace.logInfo(this, "DropBox {}@{} has been added to the table.",
                            dropBox.getName(), context.getName());
    
                    if (isMNode()) {
                        // If Management Node, make sure that first item of the same name is marked as pinned.
                        List<DropBoxTableItem> itemsWithTheSameName = dropBoxTable.listDropBoxTableItemsSortedDesc(dropBox.getName()); 
                        // On a management node a new item is pinned with a global count when it is
                        // the only item of its name, or when the first item of the sorted list has
                        // joinTimestamp 0. For example, with items [0, 0] the new item is pinned.
                        // With [17, 0], 17 already holds the name and nothing is pinned.
                        if (itemsWithTheSameName.size() == 1 || itemsWithTheSameName.get(0).getJoinTimestamp() == 0) {
                            localItem.setJoinTimestamp(nextGlobalCount());
    
                            Trace.logInfo(this, "DropBox {}@{} joinTimestamp has been set to {}.",
                                    dropBox.getName(), context.getName(), localItem.getJoinTimestamp());
                        }
                    }
                }
            }
    
            // Remove items for DropBoxes which are no longer deployed or enabled.
            for (DropBoxTableItem item: dropBoxTable.lookupDropBoxTableItemsForNode(context.getName())) {
    
                DropBox dropBox = dropBoxManagerLocal.lookupDropBox(item.getDropBoxName());
                if (dropBox == null || !dropBox.isEnabled()) {
                    dropBoxTable.removeDropBoxItem(item.getDropBoxName(), item.getDropBoxNodeName());
                }
            }
    
            // Mark local items as online and others as offline.
            for (DropBoxTableItem item: dropBoxTable.getItems()) {
                // EVICTED items keep their state across restarts. Only an explicit join brings
                // them back.
                if (item.getState() == DropBoxTableItemState.EVICTED) {
                    continue;
                }
    
                if (item.getDropBoxNodeName().equals(context.getName())) {
                    // A management node owns its local items, so they go straight to ONLINE_GLOBAL
                    // with this node as mnode. A tNode stays standalone until the management node
                    // joins the item.
                    item.setState(isMNode() ? DropBoxTableItemState.ONLINE_GLOBAL : DropBoxTableItemState.ONLINE_STANDALONE);
                    if (isMNode()) {
                        item.setMnodeName(context.getName());
                    }
                }
                else {
                    item.setState(DropBoxTableItemState.OFFLINE);
                }
            }
        }

        // The table is saved outside the lock, and a clone is saved, so storage never holds a
        // reference to the live table.
        dropBoxTableFactory.updateObject(dropBoxTable.clone());
    }
    
    /**
     * Synchronize local table with master's table broadcasted by mNode.
     * 
     * @param dropBoxTableMNode Table coming from mNode;
     */
    public void mergeDropBoxTableFromMNode(DropBoxTable dropBoxTableMNode) {

        boolean tableChanged = false;
        synchronized (dropBoxTable) {
            // Remove remote items which the master table no longer contains.
            for (DropBoxTableItem itemLocal : dropBoxTable.getItems()) {
    
                // An item is kept if it is local, or if it is on a management node and belongs to
                // another mnode, or if the master still lists it. On a management node only items
                // under this mnode can be removed here.
                if (itemLocal.getDropBoxNodeName().equals(context.getName()) ||
                        // For mNode we need to remove only local nodes.
                        (isMNode() && !context.getName().equals(itemLocal.getMnodeName())) ||
                        dropBoxTableMNode.lookupDropBoxTableItem(itemLocal.getDropBoxName(), itemLocal.getDropBoxNodeName()) != null) {
                    // Local DropBoxes from current mNode / tNode or
                    // remote but exists on mNode - fine.
                    continue;
                }
    
                tableChanged = true;
    
                // Remote dropbox has been removed. Since local node not yet received table update
                // from master the only way not to lose correct state of a DropBox on the remote 
                // node, lets remove this item. Single action to bring tables on local node and master to same state.
                dropBoxTable.removeDropBoxItem(itemLocal.getDropBoxName(), itemLocal.getDropBoxNodeName());
                
                Trace.logInfo("DropBox {}@{} removed.", 
                        itemLocal.getDropBoxName(), itemLocal.getDropBoxNodeName());
            }

            List<DropBoxTableItem> itemsLocal = dropBoxTable.lookupDropBoxTableItemsForNode(context.getName());
            for (DropBoxTableItem itemLocal : itemsLocal) {
                if (itemLocal.getState() == DropBoxTableItemState.EVICTED ||
                        // Drop Box item exists.
                        dropBoxTableMNode.lookupDropBoxTableItem(itemLocal.getDropBoxName(), itemLocal.getDropBoxNodeName()) != null) {
                    continue;
                }

                tableChanged = true;

                // Local Drop Box removed. Since master has no item for it, lets bring this local item
                // state to standalone state. So we have table on this node exactly matching master table.
                itemLocal.setJoinTimestamp(0L);
                itemLocal.setState(DropBoxTableItemState.ONLINE_STANDALONE);
                
                Trace.logInfo("DropBox {}@{} item timestamp set to 0.", itemLocal.getDropBoxName(), itemLocal.getDropBoxNodeName());
            }

            
            // Overwrite any existing table records with 'master' records. 
            // NOTE: after this we may have table items in vain state: not existing on master, or existing but on EVICTED state. Return them back later on.
            for (DropBoxTableItem itemMaster : dropBoxTableMNode.getItems()) {

                if (itemMaster.getDropBoxNodeName().equals(context.getName())) {
                    // This is local Drop Box. Skip the changes in this record. Only master can authoritive on this.
                    continue;
                }

                DropBoxTableItem itemLocal = dropBoxTable.lookupDropBoxTableItem(itemMaster.getDropBoxName(), itemMaster.getDropBoxNodeName());
                boolean needToTrace = false;
                if (itemLocal != null) {
                    // A trace line is written only for a real difference. The table is still
                    // marked changed and saved for every master item.
                    needToTrace = itemLocal.getJoinTimestamp() != itemMaster.getJoinTimestamp() || 
                            itemLocal.getState() != itemMaster.getState() ||
                            !Objects.equals(itemLocal.getMnodeName(), itemMaster.getMnodeName());
                    
                    // We need to overwrite only pieces which were set by master. And set them same way locally as master set them.
                    itemLocal.setJoinTimestamp(itemMaster.getJoinTimestamp());
                    itemLocal.setState(itemMaster.getState());
                    itemLocal.setMnodeName(itemMaster.getMnodeName());
                }
                else {
                    // Master items this node does not know are added as clones, so later changes
                    // to the local table do not reach the master's object.
                    itemLocal = dropBoxTable.addDropBoxTableItem(itemMaster.clone());
                    needToTrace = true;
                }

                tableChanged = true;

                if (needToTrace) {
                    Trace.logInfo(this, "DropBox {}@{} item synchronized with Management Node [{}]. State: {}, joinTimestamp: {}.",
                            itemLocal.getDropBoxName(), itemLocal.getDropBoxNodeName(), itemLocal.getMnodeName(), itemLocal.getState(), itemLocal.getJoinTimestamp());
                }
            }
        }    

        if (tableChanged) {
            dropBoxTableFactory.updateObject(dropBoxTable.clone());
        }
    }

    /**
     * Called on tNode. Synchronize master table with local table. 
     * Populate master table with new local records and 
     * remove non-matching. For existing records need to set proper state on Master. 
     * 
     * @param dropBoxTableMNode Table coming from mNode.
     */
    public void propagateDropBoxTableToSysplex(DropBoxTable dropBoxTableMNode) {

        try {
            doPropagateDropBoxTableToSysplexRemoved(dropBoxTableMNode);
            doPropagateDropBoxTableToSysplexNotJoined(dropBoxTableMNode);
        }
        catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    private void doPropagateDropBoxTableToSysplexRemoved(DropBoxTable dropBoxTableMNode) {

        // Master knows about local Drop Boxes. These items may need to be removed.
        List<DropBoxTableItem> itemsToRemove = dropBoxTableMNode.lookupDropBoxTableItemsForNode(context.getName());

        if (itemsToRemove.size() > 0) {
            // For all items master knows about, if they are no more exist locally, it means something went wrong. Delete all of the items. For next sync to correct.
            // Exclude all items we have locally for sake of optimization, as no need to send them to MNode.
            List<String> itemNamesLocal = dropBoxTable.lookupDropBoxTableItemsForNode(context.getName()).
                    stream().
                    map(i -> i.getDropBoxName()).
                    collect(Collectors.toList());
            // Local names are taken out, so only items that exist on the master but no longer here
            // are sent for removal. If none remain, nothing is sent.
            itemsToRemove.removeIf(i -> itemNamesLocal.contains(i.getDropBoxName()));

            try {
                if (itemsToRemove.size() > 0) {
                    // This logs itemNamesLocal, the kept local names, and not the items being
                    // removed.
                    Trace.logDebug(this, "Node [" + context.getName() + "] is synchronizing removal of DropBox items {} with Sysplex...",
                            itemNamesLocal);
                    sendDropBoxTableSynchronizationEventToSysplex(DropBoxTableOperation.REMOVE, itemsToRemove);
                    Trace.logInfo(this, "Node [" + context.getName() + "] synchronized removal of DropBox items {} with Sysplex...",
                            itemNamesLocal);
                }

            }
            catch (Exception exception) {
                Trace.logError(this, "Synchronization of DropBoxes (removal items) failed.");
                Trace.logException(this, exception, true);
            }
        }
    }

    /**
     * Sends unjoined or out-of-sync local items to the management node, takes its joinTimestamp,
     * state and mnode name, saves, and then broadcasts the result to the sysplex.
     */
    private void doPropagateDropBoxTableToSysplexNotJoined(DropBoxTable dropBoxTableMNode) {

        // All items which have no join timestamp should be propagated to mNode to be added to table join timestamp.
        // After that when the same table is sent over Sysplex all nodes adjust their tables with these changes.
        List<DropBoxTableItem> itemsToJoin = null; 

        synchronized (dropBoxTable) {
            // Select local items which are not joined yet. Also take items which are online locally and only out of sync at the master.
            itemsToJoin = dropBoxTable.lookupDropBoxTableItemsForNode(context.getName()).
                    stream().
                    filter(i -> i.getState() != DropBoxTableItemState.EVICTED).
                    filter(i -> 
                        // final decision: all items with join timestamp=0 need to be re-joined.
                        i.getJoinTimestamp() == 0 ||
                        dropBoxTableMNode.lookupDropBoxTableItem(i.getDropBoxName(), i.getDropBoxNodeName()) == null || 
                        dropBoxTableMNode.lookupDropBoxTableItem(i.getDropBoxName(), i.getDropBoxNodeName()).getState() != DropBoxTableItemState.ONLINE_GLOBAL).
                    map(DropBoxTableItem::clone).
                    collect(Collectors.toList());
        }

        if (itemsToJoin.size() > 0) {
            try {
                Trace.logDebug(this, "Node [" + context.getName() + "] is synchronizing DropBox {} items with Management Node...", 
                        itemsToJoin.stream().map(DropBoxTableItem::getDropBoxName).collect(Collectors.toList()));
                List<DropBoxTableItem> joinedItems = sendDropBoxItemJoinTableToMnode(DropBoxTableOperation.JOIN_TO_MNODE, itemsToJoin);

                // A null reply means this node is not provisioned under a management node. The
                // table is then left unchanged.
                if (joinedItems != null) {
                    // Synchronize local table with 'joined' item from mNode. Use joinTimestamp from mode and update master mnode name.
                    synchronized(dropBoxTable) {
                        for (DropBoxTableItem joinedItem: joinedItems) {
                            DropBoxTableItem item = dropBoxTable.lookupDropBoxTableItem(joinedItem.getDropBoxName(), joinedItem.getDropBoxNodeName());

                            // This assumes every joined item is still in the local table. An item
                            // removed in the meantime would throw here, and the catch below would
                            // log it.
                            item.setJoinTimestamp(joinedItem.getJoinTimestamp());
                            item.setState(joinedItem.getState());
                            item.setMnodeName(joinedItem.getMnodeName());
                            
                            
                            Trace.logInfo(this, "DropBox {}@{} item synchronized with Management Node [{}], response state: {}, timestamp: {}.",
                                    item.getDropBoxName(), item.getDropBoxNodeName(), item.getMnodeName(), item.getState(), item.getJoinTimestamp());
                        }
                    }

                    dropBoxTableFactory.updateObject(dropBoxTable.clone());

                    Trace.logDebug(this, "Node [" + context.getName() + "] is synchronizing DropBox {} items with Sysplex...", 
                            itemsToJoin.stream().map(DropBoxTableItem::getDropBoxName).collect(Collectors.toList()));
                    sendDropBoxTableSynchronizationEventToSysplex(DropBoxTableOperation.JOIN, joinedItems);
                }
                else {
                    Trace.logInfo(this, "Node [" + context.getName() + "] not provisioned. DropBox items not synchronized.");
                }
            }
            catch (Exception exception) {
                Trace.logError(this, "Synchronization of DropBoxes failed.");
                Trace.logException(this, exception, true);
            }
        }
    }

    /**
     * Called when drop box is added. 
     * 
     * Adds drop box to a table. put it in a state online and then tries to join with mNode.
     * 
     * @param dropBox Drop Box to be added. 
     */
    void propagateJoinDropBoxToSysplex(DropBox dropBox) {

        DropBoxTableItem item = null;

        synchronized(dropBoxTable) {
            // Add new item with no join timestamp. We need that on node status of a drop box is changed (reconnected or disconnected)
            // dropboxes which never been registered at master would not get update and wont appear on mNode
            item = dropBoxTable.addDropBoxTableItem(dropBox.getName(), context.getName(), dropBox.getOwner(), null);
            item.setState(DropBoxTableItemState.ONLINE_STANDALONE);
        }

        try {
            Trace.logInfo(this, "Node [" + context.getName() + "] is synchronizing DropBox {} items with Management Node...",
                    dropBox.getName());

            List<DropBoxTableItem> joinedItems = null;

            // A management node handles the join directly, without sending a message to itself.
            if (context.getNodeRole() == FabricNodeRole.MANAGEMENT_NODE) {
                // It is mnode ti self, process operation locally.
                DropBoxTableSynchronizationData data = new DropBoxTableSynchronizationData();

                data.operation = DropBoxTableOperation.JOIN_TO_MNODE;
                // The list is mutable, because a duplicate outcome changes the item in place and
                // returns it.
                data.items = new ArrayList<>(Arrays.asList(item));

                joinedItems = (List<DropBoxTableItem>) invokeDropBoxTableSynchronizationRequest(data);
            }
            else {
                joinedItems = sendDropBoxItemJoinTableToMnode(
                        DropBoxTableOperation.JOIN_TO_MNODE, new ArrayList<DropBoxTableItem>(Arrays.asList(item)));
            }

            // A non-null empty reply is neither saved nor logged.
            if (joinedItems != null && joinedItems.size() > 0) {
                // Synchronize local table with 'joined' item from mNode. Use joinTimestamp from mode and update master mnode name.
                synchronized(dropBoxTable) {
                    DropBoxTableItem joinedItem = joinedItems.get(0);

                    item.setJoinTimestamp(joinedItem.getJoinTimestamp());
                    item.setState(joinedItem.getState());
                    item.setMnodeName(joinedItem.getMnodeName());

                    Trace.logInfo(this, "Node [{}] synchronized DropBox {} items with Management Node [{}]. State: {}.",
                            context.getName(), dropBox.getName(), item.getMnodeName(), item.getState());
                }

                dropBoxTableFactory.updateObject(dropBoxTable.clone());

                Trace.logDebug(this, "Node [" + context.getName() + "] is synchronizing DropBox {} items with Sysplex...",
                        dropBox.getName());
                sendDropBoxTableSynchronizationEventToSysplex(DropBoxTableOperation.JOIN, joinedItems);
            }
            else if (joinedItems == null){
                Trace.logInfo(this, "Node [" + context.getName() + "] not provisioned. DropBox items not synchronized.");
            }
    
        }
        catch (Exception exception) {
            Trace.logError(this, "Synchronization of DropBoxes failed.");
            Trace.logException(this, exception, true);
            // Failures are passed on to the caller as a DropBoxException, unlike in the periodic
            // synchronization paths.
            throw new DropBoxException(Utils.formatExceptionWithUnrepeatedCauses(exception));
        }
    }

    /**
     * Called on tNode when drop box is removed. 
     * 
     * Removes drop box to a table and tries to synchronize with mNode. 
     * 
     * @param name Name of the Drop Box to be removed. 
     */
    public void propagateRemoveDropBoxToSysplex(String name) {

        // Removes the item and saves the table before any network call, so a failed broadcast
        // still leaves the local removal in place.
        DropBoxTableItem item = dropBoxTable.removeDropBoxItem(name, context.getName());
        dropBoxTableFactory.updateObject(dropBoxTable.clone());

        try {

            // If no local item existed there is nothing to broadcast.
            if (item != null) {
                sendDropBoxTableSynchronizationEventToSysplex(DropBoxTableOperation.REMOVE, new ArrayList<DropBoxTableItem>(Arrays.asList(item)));
            }
        }
        catch (Exception exception) {
            Trace.logError(this, "Synchronization of DropBoxes (remove operation) failed.");
            Trace.logException(this, exception, true);
            throw new DropBoxException(Utils.formatExceptionWithUnrepeatedCauses(exception));
        }
    }
    
    /**
     * Called to synchronize drop boxes table. 
     * Invoked from Sysplex either remotely from other node or internally if mNode itself broadcasted command.
     * 
     * @return internal add operation returns joined table items so they can be propagated to provisioned nodes.
     * @throws Exception
     */
    synchronized public Object invokeDropBoxTableSynchronizationRequest(DropBoxTableSynchronizationData data) throws Exception {

        switch (data.operation) {

            case REMOVE:
                for (DropBoxTableItem item : data.items) {
                    dropBoxTable.removeDropBoxItem(item.getDropBoxName(), item.getDropBoxNodeName());
                    Trace.logInfo(this, "DropBox item {}@{} removed.", item.getDropBoxName(), item.getDropBoxNodeName());
                }

                dropBoxTableFactory.updateObject(dropBoxTable.clone());
                return null;
            
            case JOIN_TO_MNODE: 
                {
                    List<DropBoxTableItem> joinedItems = new ArrayList<DropBoxTableItem>();

                    // One global count is taken for the whole batch, so every newly pinned item in
                    // a call gets the same joinTimestamp.
                    long joinTimestamp = nextGlobalCount(); 
                    for (DropBoxTableItem item : data.items) {
                        synchronized (dropBoxTable) {
                            DropBoxTableItem localItem = null;

                            List<DropBoxTableItem> localItems = dropBoxTable.listDropBoxTableItemsSortedDesc(item.getDropBoxName()); 
                            // A name with no item, or whose first item by join order is unpinned
                            // (0), is free and goes to the requesting node.
                            if (localItems.size() == 0) {
                                // Nobody knows about this DropBox let's pin it to the node which initiated this call. 
                                localItem = dropBoxTable.addDropBoxTableItem(item.getDropBoxName(),
                                        item.getDropBoxNodeName(), item.getOwner(), item.getMnodeName());
                            }
                            else if (localItems.get(0).getJoinTimestamp() == 0) {
                                // Nobody knows about this DropBox currently. Let's pin it to corresponding node. 
                                localItem = dropBoxTable.addDropBoxTableItem(item.getDropBoxName(),
                                        item.getDropBoxNodeName(), item.getOwner(), item.getMnodeName());
                            }
                            else {
                                // Item with same name already exists on cluster. It may be on same node as is passed via this call. Its just re-join call without changes.
                                localItem = dropBoxTable.lookupDropBoxTableItem(item.getDropBoxName(), item.getDropBoxNodeName());

                                // If a different node's item already holds the name, the
                                // requester's item is refused. If the requester has no item under
                                // that name, the lookup returns null, which also counts as a
                                // duplicate.
                                if (localItem != localItems.get(0)) {
                                    // there is conflict with duplicate drop box names in cluster. 
                                    Trace.logInfo(this, "WARNING: Duplicate DropBox names {}@{} and {}@{}.",
                                            item.getDropBoxName(), item.getDropBoxNodeName(), localItems.get(0).getDropBoxName(), localItems.get(0).getDropBoxNodeName());
                                    
                                    localItem = null;
                                }
                            }

                            if (localItem != null) {
                                // An existing non-zero joinTimestamp is kept, so an item that
                                // joins again keeps its place in the name order.
                                localItem.setJoinTimestamp(item.getJoinTimestamp() == 0 ? joinTimestamp : item.getJoinTimestamp());
                                localItem.setState(DropBoxTableItemState.ONLINE_GLOBAL);

                                if (localItem.getMnodeName() == null) {
                                    localItem.setMnodeName(context.getName());
                                }

                                joinedItems.add(localItem.clone());
                                
                                Trace.logInfo(this, "DropBox item {}@{} joined Management Node [{}].",
                                        localItem.getDropBoxName(), localItem.getDropBoxNodeName(), context.getName());
                            }
                            else {
                                // For duplicate item mark state. Other nodes should recognize only valid items.
                                item.setState(DropBoxTableItemState.DUPLICATE);
                                if (item.getMnodeName() == null) {
                                    item.setMnodeName(context.getName());
                                }

                                // The rejected item is stored as DUPLICATE, so every node that
                                // takes this table sees which copy is not valid.
                                dropBoxTable.replaceDropBoxTableItem(item);
                                
                                joinedItems.add(item);
                            }
                        }
                    }

                    dropBoxTableFactory.updateObject(dropBoxTable.clone());

                    return joinedItems;
                }

            case JOIN: 
                for (DropBoxTableItem item: data.items) {
                    // A replace that returns null means the item was new on this node.
                    DropBoxTableItem oldItem = dropBoxTable.replaceDropBoxTableItem(item);

                    if (oldItem == null) {
                        Trace.logInfo(this, "DropBox item {}@{} joined node [{}].", item.getDropBoxName(), item.getDropBoxNodeName(), context.getName());
                    }
                    else {
                        if (oldItem.getState() != item.getState()) {
                            Trace.logInfo(this, "DropBox item {}@{} state changed from {} to {}.", 
                                    item.getDropBoxName(), item.getDropBoxNodeName(), oldItem.getState(), item.getState());
                        }
                    }
                }

                dropBoxTableFactory.updateObject(dropBoxTable.clone());

                return null;
                
            case GET_DROPBOXES_TABLE:
                
                DropBoxTable table;
                synchronized (dropBoxTable) {
                    //return a clone of just this node's dropBoxItems, because those are all the mnode is allowed to change
                    table = new DropBoxTable(dropBoxTable.lookupDropBoxTableItemsForNode(context.getName()).
                            stream().
                            filter(i -> i.getState() != DropBoxTableItemState.EVICTED).
                            collect(Collectors.toList()));
                }
                
                return table;
                
            case ITEMS_BROADCAST: 
                // A broadcast is merged rather than replaced, so local items are kept as this node
                // knows them.
                mergeDropBoxTableFromMNode(new DropBoxTable(data.items));
                return null;
                
            case JOINED_ITEMS_RESPONSE: 
                for (DropBoxTableItem item : data.items) {
                    dropBoxTable.replaceDropBoxTableItem(item);
                }

                dropBoxTableFactory.updateObject(dropBoxTable.clone());

                return null;
                
            case EVICT_DROPBOX_ITEMS:
                evictDropBoxItemsInternal(data.items);
                break;
                
        }

        // Reached by EVICT_DROPBOX_ITEMS and by any operation without a case.
        throw new Exception("Invalid operation " + data.operation);
    }

    /**
     * @param items List of drop box items to remove from table. 
     * If drop box belongs to this node it gets 'evicted', otherwise it is erased from table.
     */
    private void evictDropBoxItemsInternal(List<DropBoxTableItem> items) {
        
        for (DropBoxTableItem item : items) {

            if (item.getDropBoxNodeName().equals(context.getName())) {
                synchronized (dropBoxTable) {
                    DropBoxTableItem localItem = dropBoxTable.lookupDropBoxTableItem(item.getDropBoxName(), item.getDropBoxNodeName());
                    if (localItem != null) {
                        localItem.setState(DropBoxTableItemState.EVICTED);
                        localItem.setJoinTimestamp(0);
                    }
                }
            }
            else {
                dropBoxTable.removeDropBoxItem(item.getDropBoxName(), item.getDropBoxNodeName());
            }
        }

        dropBoxTableFactory.updateObject(dropBoxTable.clone());
    }
    
    /**
     * Synchronizes items with provisioned tNodes set. 
     * Items which stored on mNode which is not provisioned anymore get marked as disconnected.
     * All active mNodes se of dropboxes is merged to SYSPLEX cluster drop boxes table and broadcasted to all tNodes and mNodes.
     * If new items come from tNodes they added to table and get 'joined' timestamp value. 
     * All active items are pinned to their host nodes.
     */
    public void synchronizeDropBoxesTableOverSysplex() {
        
        if (!isMNode()) {
            return;
        }
        
        boolean tableChanged = false;
        
        tableChanged |= doSynchronizeDropBoxesTableUnderThisMnode();

        tableChanged |= doSynchronizeDropBoxesTableUnderOtherMnodes();
        
        if (tableChanged) {
            dropBoxTableFactory.updateObject(dropBoxTable.clone());
        }

        // Always broadcast new state of the drop boxes config over the sysplex.
        try {
            sendDropBoxTableSynchronizationEventToSysplex(DropBoxTableOperation.ITEMS_BROADCAST, dropBoxTable.getItemsClone());
        } catch (Exception e) {
            // Temporary communication error may occur. 
            // High call for attention if error occur on internal invocation and does not happen on invocation coming from another node. 
            Trace.logException(this, e, true);
        }
    }
    
    /**
     * Synchronizes items with tNodes assigned to this mNode.
     * 
     * @return true if the table has been changed.
     */
    private boolean doSynchronizeDropBoxesTableUnderThisMnode() {
 
        // Nodes to poll are those already under this mnode plus the container's tNodes. The mnode
        // itself is taken out, and its own items are handled at the end.
        Set<String> nodeNames = new HashSet(dropBoxTable.getItemsClone().stream().filter(i -> context.getName().equals(i.getMnodeName())).map(DropBoxTableItem::getDropBoxNodeName).collect(Collectors.toSet()));
        if (context.getContainer() != null) {
            nodeNames.addAll(((MNodeContainer)context.getContainer()).getTnodeNames());
        }
        nodeNames.remove(context.getName());

        // One-element arrays let the lambdas below set the flag.
        boolean[] tableChanged = new boolean[] { false };

        DropBoxTable nodeDropBoxTable;
        List<DropBoxTableItem> itemsToJoin;
        
        for (String nodeName: nodeNames) {
            
            nodeDropBoxTable = null;
            try {
                // For not running nodes exception is expected.
                nodeDropBoxTable = (DropBoxTable)sendDropBoxTableSynchronizationRequestToNode(nodeName, DropBoxTableOperation.GET_DROPBOXES_TABLE, null);
            }
            catch (Exception e) {
                // Do nothing. 
            }

            // An unreachable node and a failed request are treated the same way: all its
            // non-evicted items go OFFLINE.
            if (nodeDropBoxTable == null) {
                synchronized (dropBoxTable) {
                    // If node is not running. Mark all network drop boxes from given node as disconnected.
                    dropBoxTable.getItems().stream().filter(
                            i -> i.getDropBoxNodeName().equals(nodeName) && i.getState() != DropBoxTableItemState.OFFLINE).
                        filter(i -> i.getState() != DropBoxTableItemState.EVICTED).forEach(i -> {
                            i.setState(DropBoxTableItemState.OFFLINE);
                            
                            tableChanged[0] = true;
                            
                            Trace.logInfo(this, "DropBox {}@{} state set to OFFLINE.", i.getDropBoxName(), i.getDropBoxNodeName());
                        });
                }
            }
            else {
                // Node is running but may miss some items. Remove items, join items and set running items to active state.

                // 1. If MNode does not have item from tNode it means item has been removed. Dlete from table.
                // We need to do it in the loop because there is unusual case - duplicate items shouldn't be removed, they can be marked as DUPLICATE.
                for (DropBoxTableItem item: dropBoxTable.lookupDropBoxTableItemsForNode(nodeName)) {
                    // Removal here is not under the lock, unlike the other passes.
                    if(nodeDropBoxTable.lookupDropBoxTableItem(item.getDropBoxName(), item.getDropBoxNodeName()) == null) {
                        dropBoxTable.removeDropBoxItem(item.getDropBoxName(), item.getDropBoxNodeName());

                        tableChanged[0] = true;

                        Trace.logInfo(this, "DropBox {}@{} has been removed from table.", item.getDropBoxName(), item.getDropBoxNodeName());
                    }
                }

                // 2. if item on tNode has no join timestamp, it should be updated. 
                itemsToJoin = new ArrayList<DropBoxTableItem>();
                synchronized (dropBoxTable) {
                    for (DropBoxTableItem item: nodeDropBoxTable.lookupDropBoxTableItemsForNode(nodeName)) {
                        DropBoxTableItem localItem = dropBoxTable.lookupDropBoxTableItem(item.getDropBoxName(), item.getDropBoxNodeName());
                        // An item is re-joined when the mnode lacks it, has it OFFLINE, holds a
                        // different state, or when the node reports timestamp 0.
                        if (localItem == null || localItem.getState() == DropBoxTableItemState.OFFLINE ||
                                localItem.getState() != item.getState() ||
                                item.getJoinTimestamp() == 0) {
                            itemsToJoin.add(item.clone());
                        }
                    }    
                }

                if (itemsToJoin.size() > 0) {
                    DropBoxTableSynchronizationData joinToMnodeOperation = new DropBoxTableSynchronizationData();
                    joinToMnodeOperation.operation = DropBoxTableOperation.JOIN_TO_MNODE; 
                    joinToMnodeOperation.items = itemsToJoin;
                     
                    List<DropBoxTableItem> joinedItems = null;
                    try {
                        // List of items updated with joinTimestamp is received.
                        joinedItems = (List<DropBoxTableItem>)invokeDropBoxTableSynchronizationRequest(joinToMnodeOperation);
                    }
                    catch (Exception e) {
                    }
                  
                    try {
                        // Newly added or joined items is sent back to tNode to get updated.
                        sendDropBoxTableSynchronizationRequestToNode(nodeName, DropBoxTableOperation.JOINED_ITEMS_RESPONSE, joinedItems);
                    }
                    catch (Exception e) {
                        // Temporary communication error may occur. 
                        // High call for attention if error occur on internal invocation and does not happen on invocation coming from another node. 
                        Trace.logException(this, e, true);
                    }
                }
            }
        }        

        // Set local items to active.
        synchronized (dropBoxTable) {
            // This node's own items are forced to ONLINE_GLOBAL, even EVICTED ones.
            dropBoxTable.getItems().stream().
                filter(i -> i.getDropBoxNodeName().equals(context.getName())).
                filter(i -> i.getState() != DropBoxTableItemState.ONLINE_GLOBAL).forEach(i -> {
                    i.setState(DropBoxTableItemState.ONLINE_GLOBAL);
                    
                    tableChanged[0] = true;
                });
        }    

        return tableChanged[0];
    }

    /**
     * Synchronizes items assigned to other mNodes.
     * 
     * @return true if the table has been changed.
     */
    private boolean doSynchronizeDropBoxesTableUnderOtherMnodes() {
        
        boolean[] tableChanged = new boolean[] { false };

        synchronized (dropBoxTable) {

            // If some mNodes are not running mark all corresponding items in the table as disconnected. 
            dropBoxTable.getItems().stream().filter(
                    i -> !context.getName().equals(i.getMnodeName())).
                filter(i -> i.getState() != DropBoxTableItemState.OFFLINE).
                map(DropBoxTableItem::getMnodeName).
                distinct().
                filter(name -> !isFabricNodeAttached(name)).
                forEach(name ->
                    dropBoxTable.getItems().stream().filter(
                        i -> name.equals(i.getMnodeName())).
                        filter(i -> i.getState() != DropBoxTableItemState.OFFLINE).forEach(i -> {
                            tableChanged[0] = true;

                            i.setState(DropBoxTableItemState.OFFLINE);
                            
                            Trace.logInfo(this, "DropBox {}@{} state set to OFFLINE.", i.getDropBoxName(), i.getDropBoxNodeName());
                        }
            ));
        }

        return tableChanged[0];
    }
    
    /**
     * @return List of running DropBox items associated either with a node or active network dropbox.
     */
    public List<DropBoxTableItem> listActiveDropBoxItemsForNode(String nodeName) {
        
        List<DropBoxTableItem> items;
        synchronized (dropBoxTable) {
            // Global items come first, then this node's standalone items, with no duplicates
            // between them.
            items = dropBoxTable.getItems().stream().filter(
                i -> i.getState() == DropBoxTableItemState.ONLINE_GLOBAL).collect(Collectors.toList());
            dropBoxTable.getItems().stream().
                filter(i -> !items.contains(i)).
                filter(i -> i.getDropBoxNodeName().equals(nodeName) && i.getState() == DropBoxTableItemState.ONLINE_STANDALONE).forEach(i -> items.add(i)); 
        }

        return items;
    }

    /**
     * Searches for running drop box with given name. 
     */
    public DropBoxTableItem findActiveDropBoxItem(String dropBoxName) {
        
        synchronized (dropBoxTable) { 
            // Items are checked in the order of listDropBoxTableItemsSortedDesc. A global item is
            // preferred over a standalone one, and null is returned if the name has no online
            // item.
            List<DropBoxTableItem> items = dropBoxTable.listDropBoxTableItemsSortedDesc(dropBoxName);
            for (DropBoxTableItem item : items) {
                if (item.getState() == DropBoxTableItemState.ONLINE_GLOBAL) {
                    return  item;
                }
            }
            
            for (DropBoxTableItem item : items) {
                if (item.getState() == DropBoxTableItemState.ONLINE_STANDALONE) {
                    return  item;
                }
            }
        }
        
        return null;
    }

    /**
     * Returns list of distinct node names. 
     * Pay attension that no details of the items is going to be returned to caller. Only node names.
     * 
     * @return List of node names.
     */
    public List<String> listDropBoxNodes() {
        // Return a new list.
        return new ArrayList<String>(
            dropBoxTable.getItemsClone().stream().
            map(DropBoxTableItem::getDropBoxNodeName).
            collect(Collectors.toSet()));
    }
    
    // Evicts DropBox Item
    public void evictDropBoxItem(String dropBoxName, String dropBoxNodeName, String username) {
        
        DropBoxTableItem item = dropBoxTable.lookupDropBoxTableItem(dropBoxName, dropBoxNodeName); 
        if (item == null) {
            throw new DropBoxException("Drop Box item for " + dropBoxName + "@" + dropBoxNodeName + " does not exist.");
        }
        // Only the owner or an admin may evict.
        if (!username.equals(item.getOwner()) && !DropBoxUtils.isAdmin(context, username)) {
            throw new DropBoxException("Only Drop Box owner or admin user can evict DropBox item.");
        }
        
        // A new item is built with only the name and node. Owner "admin" and a null mnode are
        // placeholders, because eviction matches by name and node only.
        List<DropBoxTableItem> items = new ArrayList<DropBoxTableItem>(Arrays.asList(new DropBoxTableItem(dropBoxName, dropBoxNodeName, "admin", null)));
        evictDropBoxItemsInternal(items);
        
        try {
            sendDropBoxTableSynchronizationEventToSysplex(DropBoxTableOperation.EVICT_DROPBOX_ITEMS, items);
        }
        catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Called on 
     * - tNode in case of re-dispatch
     * - mNode in case of node disconnected.
     */
    @Override
    protected void onModeratorAdvisory(FabricModeratorAdvisory event) {
        
        boolean[] changed = new boolean[] {false};
        
        synchronized (dropBoxTable) {
            // On a node disconnect, only that node's items go OFFLINE. On detach from the sysplex,
            // every remote item goes OFFLINE, and a tNode also sets its own items back to
            // standalone.
            if (    event.getType() == ModeratorAdvisoryType.NODE_DISCONNECTED || 
                    event.getType() == ModeratorAdvisoryType.NODE_DISCONNECTED_FORCIBLY) {

                dropBoxTable.getItems().stream().filter(i -> i.getDropBoxNodeName().equals(event.getEntity())).
                    filter(i -> i.getState() != DropBoxTableItemState.EVICTED).
                    filter(i -> i.getState() != DropBoxTableItemState.OFFLINE).forEach(i -> {

                        Trace.logDebug(this, "DropBox {}@{} state changed to OFFLINE from {}.", i.getDropBoxName(), i.getDropBoxNodeName(), i.getState());
                        i.setState(DropBoxTableItemState.OFFLINE);
                        
                        changed[0] = true;
                 });
            }
            else if (   event.getType() == ModeratorAdvisoryType.DETACHED_FROM_SYSPLEX ||
                        event.getType() == ModeratorAdvisoryType.DETACHED_FROM_SYSPLEX_FORCIBLY) {

                // Mark all remote items as offline.
                dropBoxTable.getItems().stream().
                    filter(i -> !i.getDropBoxNodeName().equals(context.getName())).
                    filter(i -> i.getState() != DropBoxTableItemState.EVICTED).
                    filter(i -> i.getState() != DropBoxTableItemState.OFFLINE).forEach(i -> {

                        Trace.logDebug(this, "DropBox {}@{} state changed to OFFLINE from {}.", i.getDropBoxName(), i.getDropBoxNodeName(), i.getState());
                        i.setState(DropBoxTableItemState.OFFLINE);
                        
                        changed[0] = true;
                 });

                if (!isMNode()) {
                    // reset status for local dropbox nodes, which are now not provisioned, toe ONLINE_STANDALONE.
                    dropBoxTable.getItems().stream().
                        filter(i -> i.getDropBoxNodeName().equals(context.getName())).
                        filter(i -> i.getState() != DropBoxTableItemState.EVICTED).
                        filter(i -> i.getState() != DropBoxTableItemState.ONLINE_STANDALONE).forEach(i -> {

                            Trace.logDebug(this, "DropBox {}@{} state changed to ONLINE_STANDALONE from {}.", i.getDropBoxName(), i.getDropBoxNodeName(), i.getState());
                            i.setState(DropBoxTableItemState.ONLINE_STANDALONE);
                            
                            changed[0] = true;
                     });
                }
            }
        }
        
        if (changed[0]) {
            dropBoxTableFactory.updateObject(dropBoxTable.clone());
        }
    }

    private class DropBoxTableSynchronizationMonitor implements Runnable {

        private FabricThread executor = null;
        private volatile boolean isRunning = false;

        /**
         * 30 * 1000 ms is 30 seconds between synchronizations.
         */
        private long checkInterval = 30 * 1000;

        DropBoxTableSynchronizationMonitor() {
            executor = FabricThreadManager.getInstance().createDaemonThread(
                    "EXC:DropBox.TableSynchronization:Monitor", "Synchronizes DropBoxes table over sysplex.", this);
        }

        public synchronized void start() {
            isRunning = true;

            executor.start();
        }

        public synchronized void stop() {
            isRunning = false;

            executor.interrupt();
        }

        @Override
        public void run() {
            while (isRunning) {
                try {
                    Thread.sleep(checkInterval);


                    // isRunning is checked again after the sleep, so a stop during the sleep skips
                    // that round.
                    if (isRunning) {
                        try {
                            synchronizeDropBoxesTableOverSysplex();
                        } catch (Exception exception) {
                            if (exception instanceof InterruptedException) {
                                throw exception;
                            }

                            Trace.logException(this, exception, true);
                        }
                    }

                } catch (InterruptedException exception) {
                    // An interrupt always stops the loop, whether it comes from stop or from
                    // somewhere else.
                    stop();
                }
            }

            executor.stop();
        }
    }
}
