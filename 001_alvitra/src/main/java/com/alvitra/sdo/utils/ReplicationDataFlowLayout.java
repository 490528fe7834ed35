/*
 * Stores where the parts of a replication data flow diagram are placed. Maps from element name to
 * Point hold sources, replicas, database servers, triggers and transforms. Lists hold entry,
 * text-label and note-group vertices, and a map holds named lists of callout vertices. Each
 * collection getter returns a fresh, unstored empty collection while its field is null, so changes
 * made through it are lost until a setter installs a real one. The three nested classes are
 * public-field holders whose constructors set every field.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Layout data information for ReplicationDataFlow
 */
public class ReplicationDataFlowLayout extends CloneableDataObject {

    private int x0;
    /**
     * Keyed by element name; a name can hold one Point, and putting it again replaces it.
     */
    private HashMap<String, Point> replicationSourceLayout;
    private HashMap<String, Point> replicaLayout;
    private HashMap<String, Point> dbServersLayout;
    private HashMap<String, Point> triggersLayout;
    private HashMap<String, Point> transformsLayout;
    private ArrayList<InfoVertex> textLabels;
    /**
     * Each key maps to its own list of callout vertices, so one name can carry several callouts.
     */
    private HashMap<String, ArrayList<InfoVertex>> callouts;
    private ArrayList<EntryVertex> entries;
    private ArrayList<NoteGroupVertex> noteGroups;


    public int getX0() {
        return x0;
    }

    public void setX0(int x0) {
        this.x0 = x0;
    }

    public HashMap<String, Point> getReplicationSourceLayout() {
        // The new map is not kept, so putting into it before setReplicationSourceLayout changes
        // nothing.
        return replicationSourceLayout == null ? new HashMap<String, Point>() : replicationSourceLayout;
    }

    public void setReplicationSourceLayout(HashMap<String, Point> replicationSourceLayout) {
        this.replicationSourceLayout = replicationSourceLayout;
    }

    public HashMap<String, Point> getReplicaLayout() {
        return replicaLayout == null ? new HashMap<String, Point>() : replicaLayout;
    }

    public void setReplicaLayout(HashMap<String, Point> replicaLayout) {
        this.replicaLayout = replicaLayout;
    }

    public HashMap<String, Point> getDbServersLayout() {
        return dbServersLayout == null ? new HashMap<String, Point>() : dbServersLayout;
    }

    public void setDbServersLayout(HashMap<String, Point> dbServersLayout) {
        this.dbServersLayout = dbServersLayout;
    }

    public HashMap<String, Point> getTriggersLayout() {
        return triggersLayout == null ? new HashMap<String, Point>() : triggersLayout;
    }

    public void setTriggersLayout(HashMap<String, Point> triggersLayout) {
        this.triggersLayout = triggersLayout;
    }

    public HashMap<String, Point> getTransformsLayout() {
        return transformsLayout == null ? new HashMap<String, Point>() : transformsLayout;
    }

    public void setTransformsLayout(HashMap<String, Point> transformsLayout) {
        this.transformsLayout = transformsLayout;
    }

    public ArrayList<EntryVertex> getEntries() {
        // The same unstored-empty rule applies to every list and map getter below.
        return entries == null ? new ArrayList<EntryVertex>() : entries;
    }

    public void setEntries(ArrayList<EntryVertex> entries) {
        this.entries = entries;
    }

    public ArrayList<NoteGroupVertex> getNoteGroups() {
        return noteGroups == null ? new ArrayList<NoteGroupVertex>() : noteGroups;
    }

    public void setNoteGroups(ArrayList<NoteGroupVertex> noteGroups) {
        this.noteGroups = noteGroups;
    }

    public ArrayList<InfoVertex> getTextLabels() {
        return textLabels == null ? new ArrayList<InfoVertex>() : textLabels;
    }

    /**
     * The parameter type is the same nested InfoVertex that getTextLabels returns.
     */
    public void setTextLabels(ArrayList<ReplicationDataFlowLayout.InfoVertex> textLabels) {
        this.textLabels = textLabels;
    }

    public HashMap<String, ArrayList<InfoVertex>> getCallouts() {
        return callouts == null ? new HashMap<String, ArrayList<InfoVertex>>() : callouts;
    }

    public void setCallouts(HashMap<String, ArrayList<InfoVertex>> callouts) {
        this.callouts = callouts;
    }

    @Override
    public ReplicationDataFlowLayout clone() {
        // Copies rely entirely on CloneableDataObject; this override only narrows the return type.
        return (ReplicationDataFlowLayout) super.clone();
    }


    /**
     * Entity data for vertex
     */
    public static class NoteGroupVertex {
        /**
         * A note group is in one of two states; the field holding it may also be null.
         */
        public enum State {
            NOTE,
            OPERATION
        }

        public String title;
        public String description;
        public String iconName;
        public Point location;
        /**
         * Size is held as a Point, just like location.
         */
        public Point size;
        public State state;
        /**
         * Unlike the config's colors, no fallback applies here, so null stays null.
         */
        public Color background;

        public NoteGroupVertex(String title, String description, String iconName, Point location,
                Point size, State state, Color background) {
            this.title = title;
            this.description = description;
            this.iconName = iconName;
            this.location = location;
            this.size = size;
            this.state = state;
            this.background = background;
        }
    }

    /**
     * Entity data for vertex
     */
    public static class EntryVertex {
        public String name;
        /**
         * Both flags are primitives and default to false only when the constructor is given false.
         */
        public boolean pinned;
        public boolean watcherHidden;

        public EntryVertex(String name, boolean pinned, boolean watcherHidden) {
            this.name = name;
            this.pinned = pinned;
            this.watcherHidden = watcherHidden;
        }
    }

    /**
     * Entity data for vertex
     */
    public static class InfoVertex {
        /**
         * The label list is stored by reference, so later changes to the passed list show here.
         */
        public List<String> labels;
        public String iconName;
        public String iconPosition;
        public Color background;
        /**
         * Boxed, so border may be null, unlike the primitive pinned and hidden flags.
         */
        public Boolean border;
        public Point position;
        public boolean pinned;
        public boolean hidden;

        /**
         * Every field is public and set only here; nothing checks the arguments.
         */
        public InfoVertex(List<String> labels, String iconName, String iconPosition, Color background,
            Boolean border, Point position, boolean pinned, boolean hidden) {
            this.labels = labels;
            this.iconName = iconName;
            this.iconPosition = iconPosition;
            this.background = background;
            this.border = border;
            this.position = position;
            this.pinned = pinned;
            this.hidden = hidden;
        }
    }

}
