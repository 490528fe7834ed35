/*
 * Holds a session's fixed identity (name, component name, owner, routing flag, SL session name,
 * resource name) together with mutable per-session preferences and an interrupt listener. The
 * owner and the session data are cloned in clone, and getOwner returns a clone of the owner, while
 * strings and the listener are shared between copies. No context is stored: getContext yields null
 * and setContext does nothing, so the lexicon processor finds no session context for these
 * sessions.
 */
package com.alvitra.slex;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.slex.file.SLFileUtilsFactory;

import lombok.SneakyThrows;

/**
 * Abstract implementation to complete the MFSession interface. Includes
 * attributes for the owner, component name, slSession name, resource name and
 * slSessionData.
 */

public abstract class AbstractMFSession extends CloneableDataObject implements MFSession
{
    protected String name;
    protected String componentName;
    protected ComponentOwner owner;
    protected boolean isRouted;
    protected String slSessionName;
    protected SLSessionData slSessionData;
    protected String resourceName;
    /**
     * Only stored and returned here; nothing in this class runs it.
     */
    protected Runnable interruptListener;

    public AbstractMFSession(String name, String componentName, ComponentOwner owner,
            boolean isRouted, String slSessionName, String resourceName)
    {
        this.name = name;
        this.componentName = componentName;
        this.owner = owner;
        this.isRouted = isRouted;
        this.slSessionName = slSessionName;
        // Each new session starts with its own SLSessionDataImpl; setSLSessionData can swap in
        // another instance later.
        this.slSessionData = new SLSessionDataImpl();
        this.resourceName = resourceName;
    }

    public String getName()
    {
        return name;
    }

    public String getComponentName()
    {
        return componentName;
    }

    @SneakyThrows
    public ComponentOwner getOwner()
    {
        return owner != null ? (ComponentOwner) owner.clone() : null;
    }

    public String getOwnerName()
    {
        return owner != null ? owner.getName().toString() : null;
    }

    public boolean isRouted()
    {
        return isRouted;
    }

    public boolean isDiagnostic()
    {
        return false;
    }

    public boolean isInstant()
    {
        return false;
    }

    public MFContext getContext()
    {
        return null;
    }

    public void setContext(MFContext context)
    {
        // no context attribute for now
    }

    public String getSLSessionName()
    {
        return slSessionName;
    }

    public void setSLSessionData(SLSessionData slSessionData)
    {
        this.slSessionData = slSessionData;
    }

    public SLSessionData getSLSessionData()
    {
        return slSessionData;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    public <T> SLFileUtilsFactory createSLFileUtilsFactory(T callable)
    {
        return new SLFileUtilsFactory();
    }

    public boolean isFromSlangTool()
    {
        return isFromSlangTool(componentName);
    }

    /**
     * Case-sensitive match against the type that ModeratorUtils extracts from the component name;
     * a null name or a null extracted type gives false.
     */
    public static boolean isFromSlangTool(String componentName)
    {
        if (componentName != null)
        {
            String componentType = ModeratorUtils.extractComponentNameType(componentName);

            if (componentType != null)
            {
                return componentType.equals("Client_SLANG")
                        || componentType.equals("Client_SLANG_Anonymous");

            }
        }

        return false;
    }

    /**
     * super.clone copies fields shallowly, so the owner and session data are replaced with their
     * own clones; fields that are null stay null.
     */
    @SneakyThrows
    @SuppressWarnings("rawtypes")
	public AbstractMFSession clone()
    {
        AbstractMFSession result = (AbstractMFSession) super.clone();
        result.owner = owner != null ? (ComponentOwner) owner.clone() : null;
        result.slSessionData = slSessionData != null ? (SLSessionData) slSessionData.clone() : null;
        return result;
    }

    public void setInterruptListener(Runnable interruptListener)
    {
        this.interruptListener = interruptListener;
    }

    public Runnable getInterruptListener()
    {
        return interruptListener;
    }
}
