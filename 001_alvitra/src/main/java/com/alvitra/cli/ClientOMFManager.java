/*
 * Client-side OMF manager that adds nothing to its abstract base, so it can be instantiated.
 */
package com.alvitra.cli;

import com.alvitra.sef.dispatcher.AbstractOMFManager;

class ClientOMFManager extends AbstractOMFManager
{
}
