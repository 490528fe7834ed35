/*
 * Contract for a session's identity, owner, flags and preferences. The lexicon processor reads its
 * context to choose context-specific providers, and operations read its SLSessionData for
 * per-session settings.
 */
package com.alvitra.slex;

import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.slex.file.SLFileUtilsFactory;

/**
 * MFSession defines a session used in fabric exchange.
 */
public interface MFSession
{
    String getName();

    String getComponentName();

    ComponentOwner getOwner();

    String getOwnerName();

    boolean isRouted();

    boolean isDiagnostic();

    boolean isInstant();

    MFContext getContext();

    void setContext(MFContext context);

    String getSLSessionName();

    void setSLSessionData(SLSessionData slSessionData);

    SLSessionData getSLSessionData();

    String getResourceName();

    <T> SLFileUtilsFactory createSLFileUtilsFactory(T callable);

    boolean isFromSlangTool();
}
