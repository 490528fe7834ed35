/*
 * Ties a scheduler task to a model name, a display name, a list of category strings and a flow
 * configuration. The flow configuration is built by copying part of a TaskListFlowLayout.Task.
 * Both the second constructor and setTaskFlowConfig do this copy, so the model never keeps the
 * layout task itself.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sef.scheduler.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * TaskModel entity is used to store a particular task configuration
 * together with its flow layout settings and categories.
 */
public class TaskModel {

    public static final String TASKMODEL_NAMESPACE = "/shared/scheduler/task/models";

    private String taskModelName;
    private String taskModelDisplayName;
    private Task taskObject;
    private TaskFlowConfig taskFlowConfig;
    private List<String> taskCategories;

    /**
     * Wraps the layout task in a TaskFlowConfig before passing it to the main constructor; a null
     * layout task fails inside the TaskFlowConfig constructor.
     */
    public TaskModel(String taskModelName, String taskModelDisplayName, Task taskObject, TaskListFlowLayout.Task taskFlowConfig) {
        this(taskModelName, taskModelDisplayName, taskObject, new TaskFlowConfig(taskFlowConfig));
    }


    public TaskModel(String taskModelName, String taskModelDisplayName, Task taskObject, TaskFlowConfig taskFlowConfig) {
        this.taskModelName = taskModelName;
        this.taskModelDisplayName = taskModelDisplayName;
        this.taskObject = taskObject;
        this.taskFlowConfig = taskFlowConfig;
        // Each model starts with its own empty, mutable category list.
        taskCategories = new ArrayList<String>();
    }

    public Task getTaskObject() {
        return taskObject;
    }

    public void setTaskObject(Task taskObject) {
        this.taskObject = taskObject;
    }

    public TaskFlowConfig getTaskFlowConfig() {
        return taskFlowConfig;
    }

    /**
     * Replaces the current config with a fresh copy of the given layout task, so later changes to
     * that layout task are not seen here.
     */
    public void setTaskFlowConfig(TaskListFlowLayout.Task taskFlowConfig) {
        this.taskFlowConfig = new TaskFlowConfig(taskFlowConfig);
    }

    public String getTaskModelName() {
        return taskModelName;
    }

    public void setTaskModelName(String taskModelName) {
        this.taskModelName = taskModelName;
    }

    public String getTaskModelDisplayName() {
        return taskModelDisplayName;
    }

    public void setTaskModelDisplayName(String taskModelDisplayName) {
        this.taskModelDisplayName = taskModelDisplayName;
    }

    public List<String> getTaskCategories() {
        // The fallback list applies only after setTaskCategories(null) and is not stored, so
        // additions to it are lost.
        return taskCategories != null ? taskCategories : new ArrayList<>();
    }

    public void setTaskCategories(List<String> taskCategories) {
        this.taskCategories = taskCategories;
    }

    public static class TaskFlowConfig {
        public String taskName;

        public String shortName;
        public Point position;
        public String iconName;
        public boolean pinned;
        public byte[] icon;

        /**
         * Copies only shortName, icon and iconName, so taskName and position stay null and pinned
         * stays false. The icon array is shared with the layout task, not cloned.
         */
        public TaskFlowConfig(TaskListFlowLayout.Task tfl) {
            this.shortName = tfl.shortName;
            this.icon = tfl.icon;
            this.iconName = tfl.iconName;
        }
    }

    /**
     * This is TaskModel's own Point with package-private x and y, not java.awt.Point, so the
     * position field has this type.
     */
    public static class Point {
        int x;
        int y;
    }
}
