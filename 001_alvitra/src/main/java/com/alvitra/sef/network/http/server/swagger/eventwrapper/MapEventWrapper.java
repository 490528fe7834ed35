/*
 * Copies a plain map into a MapEvent's entries through the single field "map", on top of the
 * shared datagram fields.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.event.MapEvent;

import java.util.Map;
import java.util.Set;

public final class MapEventWrapper extends EventDatagramWrapper<MapEvent> {

    public MapEventWrapper() {
        super(MapEvent.class);

        fields.put("map", Map.class);
    }

    protected void onSetField(MapEvent event, String name, Object value) throws Exception {
        if (name.equals("map")) {
            // The value must already be a Map, because convertValueTo has no map conversion. Each
            // key is turned into a string with toString, so a null key throws
            // NullPointerException.
            Map map = convertValueTo(value, Map.class);
            for ( Object o : ((Set<Map.Entry>)map.entrySet()) ) {
                Map.Entry entry = (Map.Entry) o;
                event.setObject( entry.getKey().toString(), entry.getValue() );
            }
        } else {
            super.onSetField(event, name, value);
        }

    }
}
