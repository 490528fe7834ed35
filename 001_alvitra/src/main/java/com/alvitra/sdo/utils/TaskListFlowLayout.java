/*
 * Holds the saved layout of a task list flow diagram: a map of task placements keyed by string,
 * free text labels, note groups, and three groups of callouts. The nested classes are plain
 * holders with public fields, and their constructors only store the references they are given.
 * Task placements and text labels start as empty collections. The other collections start as null,
 * and their getters hand back a new empty collection while the field is unset.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Layout for task list flow
 */
public class TaskListFlowLayout extends CloneableDataObject {
    private int x0;
    /**
     * Starts as an empty map, so getTasksLayout returns null only if setTasksLayout was given
     * null.
     */
    private HashMap<String, Task> tasksLayout = new HashMap<String, Task>();
    private ArrayList<TextLabel> textLabels = new ArrayList<TextLabel>();

    /**
     * Note groups and the three callout maps stay null until their setters run; their getters hide
     * this from callers.
     */
    private ArrayList<NoteGroupVertex> noteGroups;
    private HashMap<String, ArrayList<InfoVertex>> callouts;
    private HashMap<String, InfoVertex> notifyCallouts;
    private HashMap<String, InfoVertex> metasetCallouts;
    private Point mainTextLabelLocation;

    /**
     * Stores a block of label lines at a position, with an optional icon and background; the list
     * passed in is kept, not copied.
     */
    public static class TextLabel {
        public List<String> labels;
        public Point position;
        public String iconName;
        public String iconPosition;
        public Color background;

        public TextLabel(List<String> labels, Point position, String iconName, String iconPosition,
                         Color background) {
            this.labels = labels;
            this.position = position;
            this.iconName = iconName;
            this.iconPosition = iconPosition;
            this.background = background;
        }
    }

    /**
     * One task's placement in the flow; icon holds the array it was given, so later changes to
     * that array show up here.
     */
    public static class Task {
        public String taskName;
        public String shortName;
        public Point position;
        public String iconName;
        public boolean pinned;
        public byte[] icon;

        public Task(String taskName, String shortName, Point position, String iconName, boolean pinned, byte[] icon) {
            this.taskName = taskName;
            this.shortName = shortName;
            this.position = position;
            this.iconName = iconName;
            this.pinned = pinned;
            this.icon = icon;
        }
    }

    /**
     * A framed group in the diagram whose location and size are both held as Point values.
     */
    public static class NoteGroupVertex {
        public String title;
        public String description;
        public String iconName;
        public Point location;
        public Point size;
        public State state;
        public Color background;

        /**
         * Marks whether the group is drawn as a note or as an operation.
         */
        public enum State {
            NOTE,
            OPERATION
        }

        public NoteGroupVertex(String title, String description, String iconName, Point location, Point size,
                               State state, Color background) {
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
     * One callout box. border is a boxed Boolean and may be null, while pinned and hidden are
     * primitives that default to false.
     */
    public static class InfoVertex {
        public List<String> labels;

        public String iconName;
        public String iconPosition;
        public Color background;
        public Boolean border;
        public Point position;
        public boolean pinned;
        public boolean hidden;

        public InfoVertex(List<String> labels, String iconName, String iconPosition, Color background, Boolean border, Point position,
                          boolean pinned, boolean hidden) {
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


    public int getX0() {
        return x0;
    }

    public void setX0(int x0) {
        this.x0 = x0;
    }

    public HashMap<String, Task> getTasksLayout() {
        return tasksLayout;
    }

    /**
     * Unlike the getters below, getTasksLayout does not stand in for null, so passing null here
     * makes it return null.
     */
    public void setTasksLayout(HashMap<String, Task> tasksLayout) {
        this.tasksLayout = tasksLayout;
    }

    public ArrayList<TextLabel> getTextLabels() {
        return textLabels;
    }

    public void setTextLabels(ArrayList<TextLabel> textLabels) {
        this.textLabels = textLabels;
    }

    public ArrayList<NoteGroupVertex> getNoteGroups() {
        // The empty list returned while noteGroups is unset is not stored, so anything added to it
        // is lost; call setNoteGroups to keep entries.
        return noteGroups == null ? new ArrayList<>() : noteGroups;
    }

    public void setNoteGroups(ArrayList<NoteGroupVertex> noteGroups) {
        this.noteGroups = noteGroups;
    }

    public HashMap<String, ArrayList<InfoVertex>> getCallouts() {
        // Same fallback as getNoteGroups: while unset, each call returns a new empty map that is
        // not kept.
        return callouts == null ? new HashMap<>() : callouts;
    }

    public void setCallouts(HashMap<String, ArrayList<InfoVertex>> callouts) {
        this.callouts = callouts;
    }

    public HashMap<String, InfoVertex> getNotifyCallouts() {
        // Returns a new, unstored empty map while notifyCallouts is null.
        return notifyCallouts == null ? new HashMap<>() : notifyCallouts;
    }

    public void setNotifyCallouts(HashMap<String, InfoVertex> notifyCallouts) {
        this.notifyCallouts = notifyCallouts;
    }

    public HashMap<String, InfoVertex> getMetasetCallouts() {
        // Returns a new, unstored empty map while metasetCallouts is null.
        return metasetCallouts == null ? new HashMap<>() : metasetCallouts;
    }

    public void setMetasetCallouts(HashMap<String, InfoVertex> metasetCallouts) {
        this.metasetCallouts = metasetCallouts;
    }

    /**
     * No fallback here, so this returns null until setMainTextLabelLocation is called.
     */
    public Point getMainTextLabelLocation() {
        return mainTextLabelLocation;
    }

    public void setMainTextLabelLocation(Point mainTextLabelLocation) {
        this.mainTextLabelLocation = mainTextLabelLocation;
    }
}
