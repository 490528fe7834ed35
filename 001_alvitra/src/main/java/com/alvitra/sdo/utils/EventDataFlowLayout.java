/*
 * Stores where the parts of an event data flow diagram sit: a base x offset, entry vertices by
 * name and point, free text labels, callouts grouped by string key, and note groups. Collection
 * fields start null and are filled only by setters. While a field is null, its getter returns a
 * fresh empty collection.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventDataFlowLayout extends CloneableDataObject{


    private int x0;
    private ArrayList<EntryVertex> entries;
    private ArrayList<InfoVertex> textLabels;
    private HashMap<String,ArrayList<InfoVertex>> callouts;
    private ArrayList<NoteGroupVertex> noteGroups;

    public int getX0() {
        return x0;
    }

    public void setX0(int x0) {
        this.x0 = x0;
    }

    public ArrayList<EntryVertex> getEntries() {
        // The empty list returned for a null field is not stored, so anything added to it is lost;
        // call setEntries to keep items.
        return entries == null ? new ArrayList<>() : entries;
    }

    public void setEntries(ArrayList<EntryVertex> entries) {
        this.entries = entries;
    }

    public ArrayList<InfoVertex> getTextLabels() {
        // Same rule as getEntries: items added to the returned list last only after setTextLabels
        // has stored one.
        return textLabels == null ? new ArrayList<>() : textLabels;
    }

    public void setTextLabels(ArrayList<InfoVertex> textLabels) {
        this.textLabels = textLabels;
    }

    public HashMap<String, ArrayList<InfoVertex>> getCallouts() {
        // Same rule as getEntries: add to the returned map only after setCallouts has stored one.
        return callouts == null ? new HashMap<>() : callouts;
    }

    public void setCallouts(HashMap<String, ArrayList<InfoVertex>> callouts) {
        this.callouts = callouts;
    }

    public ArrayList<NoteGroupVertex> getNoteGroups() {
        // Same rule as getEntries: a fresh list is returned while noteGroups is null, so store one
        // with setNoteGroups first.
        return noteGroups == null ? new ArrayList<>() : noteGroups;
    }

    public void setNoteGroups(ArrayList<NoteGroupVertex> noteGroups) {
        this.noteGroups = noteGroups;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static class EntryVertex{
        /**
         * The constructor stores the given Point without copying it, so later changes to that
         * Point move this vertex too.
         */
        public String name;
        public Point location;
        public boolean pinned;

        public EntryVertex(String name, Point location, boolean pinned){
            this.name = name;
            this.location = location;
            this.pinned = pinned;
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static class InfoVertex {

        /**
         * The labels list is held as passed, and border is a Boolean object that may be null as
         * well as true or false.
         */
        public List<String> labels;
        public String iconName;
        public String iconPosition;
        public Color background;
        public Boolean border;
        public Point location;

        public InfoVertex(List<String> labels, String iconName, String iconPosition, Color background, Boolean border, Point location){
            this.labels = labels;
            this.iconName = iconName;
            this.iconPosition = iconPosition;
            this.background = background;
            this.border = border;
            this.location = location;
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static class NoteGroupVertex {
        public String title;
        public String description;
        public Point location;
        /**
         * Size is held in a Point object like location, and both are stored by reference.
         */
        public Point size;

        public NoteGroupVertex(String title, String description, Point location, Point size){
            this.title = title;
            this.description = description;
            this.location = location;
            this.size = size;
        }
    }

}
