/*
 * Stores task-list flow descriptions as a map of Flow objects looked up by node name and task-list
 * name, plus one Flow held on its own. Each Flow carries a node name, a task-list name, and its
 * own layout and config.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;

import java.util.HashMap;

public class TaskListFlow extends CloneableDataObject {

    public static String TLFLOW_NAMESPACE = "/shared/workbench/tlflow";
    
    public static String TLFLOW_NAME = "tlflow";
    
    private HashMap<String, Flow> flows = new HashMap<String, Flow>();
    
    /**
     * This Flow is kept apart from the map: the no-argument getFlow returns it, and the
     * two-argument lookup never reads it.
     */
    private Flow flow;

    public Flow getFlow(String nodeName, String taskListName) {
	// The key joins both names with a dot, so ("a.b", "c") and ("a", "b.c") reach the same entry.
	// The method returns null when nothing was stored for that key.
	return flows.get(nodeName + "." + taskListName);
    }
    
    public void putFlow(String nodeName, String taskListName, Flow flow) {
	// Replaces any flow already stored under the same joined key.
	flows.put(nodeName + "." + taskListName, flow);
    }
    
    public Flow getFlow() {
        return flow;
    }

    public void setFlow(Flow flow) {
        this.flow = flow;
    }

    public static class Flow  {
	
	private String nodeName;
	
	private String taskListName;
	
	private TaskListFlowLayout layout;
	
	private TaskListFlowConfig config;
	
	/**
	 * Both names are kept as given. Layout and config start as new default instances, so each Flow
	 * owns its own.
	 */
	public Flow(String nodeName, String taskListName) {
		this.nodeName = nodeName;
		this.taskListName = taskListName;
		this.layout = new TaskListFlowLayout();
		this.config = new TaskListFlowConfig();
	}
	
	public String getNodeName() {
            return nodeName;
        }

        public void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }

        public String getTaskListName() {
            return taskListName;
        }

        public void setTaskListName(String taskListName) {
            this.taskListName = taskListName;
        }

        public TaskListFlowLayout getLayout() {
            return layout;
        }

        public void setLayout(TaskListFlowLayout layout) {
            this.layout = layout;
        }

        public TaskListFlowConfig getConfig() {
            return config;
        }

        public void setConfig(TaskListFlowConfig config) {
            this.config = config;
        }
    }
}
