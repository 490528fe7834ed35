package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;

/**
 * TaskModelCategory entity names one category that task models are listed under (see
 * TaskModel.getTaskCategories), with the name shown for it.
 */
public class TaskModelCategory extends CloneableDataObject {

    private String categoryName;
    private String categoryDisplayName;

    public TaskModelCategory(String categoryName, String categoryDisplayName) {
        this.categoryName = categoryName;
        this.categoryDisplayName = categoryDisplayName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryDisplayName() {
        return categoryDisplayName;
    }
}
