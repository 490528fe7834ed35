package com.alvitra.runtime.stats;

import com.alvitra.sdo.CloneableDataObject;

import java.lang.management.MemoryType;

//Adapter that keeps MemoryType as its ordinal and restores it lazily
class MemoryTypeAdapter extends CloneableDataObject  {
    private int itemNumber;
    private transient MemoryType memoryType = null;

    MemoryTypeAdapter(MemoryType memoryType)  {
        // Depends on MemoryType keeping its constant order wherever the value is restored.
        this.itemNumber = memoryType.ordinal();
    }

    MemoryType getMemoryType()  {
        if (memoryType == null) {
            // Rebuilt on first access, since the transient field is null after deserialization.
            memoryType = MemoryType.values()[itemNumber];
        }
        return memoryType;
    }
}
