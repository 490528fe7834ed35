/*
 * Offers the names that can follow an event: the dynamic properties held by a property-carrying
 * event datagram, read through reflection, and the specific fields registered for the event class.
 * Both lists are filtered by the prefix, merged into one DSLCompletion and given typed
 * suggestions, with properties first. The reflective Method handles are looked up once in the
 * static initializer and shared by all instances. The two public resolve methods use them against
 * the event passed to the constructor.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.Trace;
import com.alvitra.lib.utils.OrderedMap;
import com.alvitra.sdo.EventDatagramWithProperties;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sef.evtrigger.function.SemanticTypeLookupContext;
import com.alvitra.sef.evtrigger.function.fields.SpecificFieldAccessorsManager;
import com.alvitra.sef.evtrigger.function.fields.event.EventSpecificFieldAccessors;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TypedParameterSuggestion;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Completes event property names and specific fields of the event class.
 */
public class EventPropertiesCompleter implements PrefixCompleter {

    private Class<?> eventClass;
    private ImmutableEventDatagram event;
    private SemanticTypeLookupContext context;

    /**
     * Looked up on EventDatagramWithProperties and made accessible. If any lookup fails, the
     * RuntimeException aborts class initialization, so the class cannot be used.
     */
    private static final Method GET_PROPERTY_METHOD;
    private static final Method GET_PROPERTY_TYPE_METHOD;
    private static final Method GET_PROPERTY_NAMES_METHOD;
    static {
        try{
            GET_PROPERTY_METHOD         = EventDatagramWithProperties.class.getMethod("getEventObjectProperty", String.class);
            GET_PROPERTY_TYPE_METHOD    = EventDatagramWithProperties.class.getMethod("getEventPropertyType", String.class);
            GET_PROPERTY_NAMES_METHOD   = EventDatagramWithProperties.class.getMethod("getEventPropertyNames");
            GET_PROPERTY_METHOD.setAccessible(true);
            GET_PROPERTY_TYPE_METHOD.setAccessible(true);
            GET_PROPERTY_NAMES_METHOD.setAccessible(true);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The event may be null. Then only the specific fields of eventClass are offered, and complete
     * never reaches the property type lookups.
     */
    public EventPropertiesCompleter(Class<?> eventClass, ImmutableEventDatagram event, SemanticTypeLookupContext context) {
        this.eventClass = eventClass;
        this.event = event;
        this.context = context;
    }

    @Override
    public DSLCompletion complete(String prefix) {
        List<String> properties = new ArrayList<>();
        // If called event datagram able to store properties.
        if (event != null && EventDatagramWithProperties.class.isAssignableFrom(eventClass)) {
            try {
                // The check above tests eventClass, not the event object itself. If the invoke or
                // the cast fails, the catch keeps whatever names were already added.
                Set<String> propertyNames = (Set<String>) GET_PROPERTY_NAMES_METHOD.invoke(event);
                for (String propertyName : propertyNames) {
                    // A null prefix keeps every name. Matching is case sensitive.
                    if (prefix != null) {
                        if (!propertyName.startsWith(prefix)) {
                            continue;
                        }
                    }
                    properties.add(propertyName);
                }
            } catch (Exception e) {
                // Skipping edge cases.
            }
        }
        // Specific fields of the event class.
        Map<String, SpecificFieldAccessorsManager.SpecificFieldInfo> sortedFields = new OrderedMap<>();
        // Specific fields come from the shared accessor manager for eventClass and are filtered by
        // the same prefix. A repeated field name keeps the last entry in the map.
        for (SpecificFieldAccessorsManager.SpecificFieldInfo fieldInfo : EventSpecificFieldAccessors.getSpecificFieldAccessorsManager().listSpecificFieldsFor(eventClass)) {
            if (prefix != null) {
                if (!fieldInfo.fieldName.startsWith(prefix)) {
                    continue;
                }
            }
            sortedFields.put(fieldInfo.fieldName, fieldInfo);
        }
        // Properties are listed before fields, so a name found in both lists appears twice.
        List<String> prefixAndCompletionValues = new ArrayList<>();
        prefixAndCompletionValues.addAll(properties);
        prefixAndCompletionValues.addAll(sortedFields.keySet());
        // Building "Suggestion"
        DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix,
                prefixAndCompletionValues);

        if (completion != null) {
            // First - event general properties.
            if (event != null) {
                for (String propertyName : properties) {
                    // Each property needs two more reflective calls through
                    // resolvePropertyTypeName. A failed lookup is logged there and shown here with
                    // the type undefined.
                    String type = resolvePropertyTypeName(propertyName);
                    if (type == null) {
                        type = "undefined";
                    }
                    completion.addSuggestion(new TypedParameterSuggestion(propertyName, type,
                            SuggestionGroup.EVENT_PROPERTY).setOffset(prefix));
                }
            }
            // Second - specific fields.
            for (SpecificFieldAccessorsManager.SpecificFieldInfo fieldInfo : sortedFields.values()) {
                // Field types are turned into names by TypeFactory, using the lookup context.
                completion.addSuggestion(new TypedParameterSuggestion(fieldInfo.fieldName,
                        TypeFactory.resolveTypeName(fieldInfo.fieldType, context),
                        SuggestionGroup.ELEMENT)
                        .setOffset(prefix));
            }

            // Compression and the single-suggestion move run only after both groups of suggestions
            // are added.
            completion.checkAndCompress();
            completion.moveSingleSuggestionToCompletion();
        }

        return completion;
    }

    /**
     * Reads the stored PropertyType of one property from the event by reflection. Any failure,
     * such as a null event or a result that is not a PropertyType, is logged and returns null.
     */
    public PropertyType resolvePropertyType(String propertyName){
        try{
            Object value = GET_PROPERTY_TYPE_METHOD.invoke(event, propertyName);
            return  (PropertyType) value;
        } catch (Exception e){
            Trace.logError(this, "Failed to resolve property '" + propertyName + "' type. Cause: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the display type name from both the PropertyType and the current property value,
     * which convertFromEventPropertyType takes together. Returns null when the type cannot be
     * found, and also when reading the value or converting it fails; in that second case the cause
     * is logged.
     */
    public String resolvePropertyTypeName(String propertyName){
        try{
            PropertyType propertyType = resolvePropertyType(propertyName);
            if(propertyType == null){
                return null;
            }
            Object value = GET_PROPERTY_METHOD.invoke(event, propertyName);
            return  TypeFactory.convertFromEventPropertyType(propertyType, value).getName();
        } catch (Exception e){
            Trace.logError(this, "Failed to resolve property '" + propertyName + "' type. Cause: " + e.getMessage());
            return null;
        }
    }

}
