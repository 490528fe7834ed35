/*
 * Plain public holder for a component's fabric address, name, type and description, with an event
 * scope that starts as INHERITED.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;

public class HTTPClientComponent {
    public FabricAddress fabricAddress;
    public String name;
    public String type;
    public EventScope eventScope = EventScope.INHERITED;
    public String description;
}
