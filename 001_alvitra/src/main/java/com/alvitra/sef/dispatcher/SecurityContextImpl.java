package com.alvitra.sef.dispatcher;

import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.security.User;

/**
 * The subclass of {@link com.alvitra.sef.security.SecurityContext} that is designated to be used in dispatcher.
 */
class SecurityContextImpl extends SecurityContext {

    SecurityContextImpl(User user, Object securityManager) {
        super(user, securityManager);
    }

    SecurityContextImpl(Group group, Object securityManager) {
        super(group, securityManager);
    }

    /**
     * Binds component to this context.
     *
     * @param component component to bind.
     */
    synchronized void bind(AbstractFabricComponent component) {
        // The component always gets this context, but only a non-null reference is tracked in
        // boundComponents.
        component.securityContext = this;
        if (component.reference != null) {
            this.boundComponents.add(component.reference);
            component.reference.setSecurityContext(this);
        }
    }

    /**
     * Unbinds component from this context and destroys the context when no bound components remain.
     *
     * @param component component to unbind.
     */
    synchronized void unbind(AbstractFabricComponent component) {
        // Unbinding a component without a reference removes nothing, yet still destroys the
        // context when no bound references remain.
        if (component.reference != null) {
            component.reference.setSecurityContext(null);
            this.boundComponents.remove(component.reference);
        }
        if (this.boundComponents.isEmpty()) {
            // The context is destroyed when the last tracked reference is removed, and also at
            // once when none were tracked.
            this.destroy();
        }
    }

    /**
     * Sets the user that owns this context.
     *
     * @param user user that is used as owner for this context
     */
    void setUser(User user) {
        this.owner = user;
    }

    /**
     * @return <code>true</code> if the owner of this context is an anonymous user.
     */
    boolean isAnonymous() {
        // False whenever the owner is a Group or null, since only a User can be anonymous.
        return this.owner instanceof User && ((User) this.owner).isAnonymous();
    }

}
