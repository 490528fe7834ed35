/*
 * Checks a KGraph instance against its graph type definition from the session's current dataspace
 * and gathers every problem as a text message rather than stopping at the first. The public entry
 * runs three passes, over nodes, distinct link types and assertions, and all of them append to one
 * shared list. The throwing variant only wraps that list. Nothing in the graph is changed.
 */
package com.alvitra.ds.schema.collection.cspace;

import com.alvitra.ds.schema.collection.cspace.definitions.KAssertionTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KLinkTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KNodeTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.instances.KAssertion;
import com.alvitra.ds.schema.collection.cspace.instances.KGraph;
import com.alvitra.ds.schema.collection.cspace.instances.KGraphException;
import com.alvitra.ds.schema.collection.cspace.instances.KLink;
import com.alvitra.ds.schema.collection.cspace.instances.KNode;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.stable.rplmethod.RPLMethod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class KGraphValidator {

    @RPLMethod(description = "Validates specified kgraph against validator schema and throws exception with errors list.")
    public void validate(Session session, KGraph kGraph) {
        // An empty list means the graph passed. Otherwise the messages are joined with newlines
        // into one exception text, so two errors become a two-line message.
        List<String> errors = validateAndReturnErrors(session, kGraph);
        if (errors.size() > 0) {
            throw new KGraphException(errors.stream().collect(Collectors.joining("\n")));
        }
    }

    @RPLMethod(description = "Validates specified kgraph against validator schema and returns errors list.")
    public List<String> validateAndReturnErrors(Session session, KGraph kGraph) {
        ArrayList<String> errors = new ArrayList<>();
        // If the type is missing, only that single message is returned, because every later pass
        // needs the type's node, link and assertion definitions.
        KGraphTypeSchemaObject kGraphType = (KGraphTypeSchemaObject) session.dataspaceStore.schemaManager.findSchemaObject(kGraph.getTypeName(), session.currentDataspace.name, 45);
        if (kGraphType == null) {
            errors.add("KGraph type '" + kGraph.getTypeName() +  "' not found in dataspace '" + session.currentDataspace.name + "'.");
            return errors;
        }
        // The passes run in this order and each only appends, so messages come out grouped by
        // nodes, then links, then assertions.
        validateNodes(kGraphType, kGraph, errors);
        validateLinks(kGraphType, kGraph, errors);
        validateAssertions(kGraphType, kGraph, errors);
        return errors;
    }

    private void validateNodes(KGraphTypeSchemaObject kGraphType, KGraph kGraph, ArrayList<String> errors) {
        for (KNode kNode : kGraph.getNodes()) {
            validateNode(kGraphType, kNode, errors);
        }
    }

    /**
     * Links are taken from the assertions, and the LinkedHashMap keeps first-seen order. For links
     * of types A, B, A, only the first A and the B are checked, so the facets on the second A link
     * are not examined.
     */
    private void validateLinks(KGraphTypeSchemaObject kGraphType, KGraph kGraph, ArrayList<String> errors) {
        // one link per type name, the first occurrence is kept
        List<KLink> kLinks = kGraph.getAssertions().stream().map(a -> a.getLink()).collect(Collectors.toMap(KLink::getTypeName, Function.identity(),
                                                                                  (existing, replacement) -> existing, LinkedHashMap::new)).values().stream().collect(Collectors.toList());
        for (KLink kLink : kLinks) {
            validateLink(kGraphType, kLink, errors);
        }
    }

    private void validateAssertions(KGraphTypeSchemaObject kGraphType, KGraph kGraph, ArrayList<String> errors) {
        for (KAssertion assertion : kGraph.getAssertions()) {
            // A missing subject and a missing object are reported separately, so one assertion can
            // yield two messages. The type lookup needs both node types and is skipped otherwise.
            KNode subjectNode = kGraph.getNode(assertion.getSubjectCompositeKey());
            KNode objectNode = kGraph.getNode(assertion.getObjectCompositeKey());
            if (subjectNode == null) {
                errors.add("Assertion " + assertion.toString() + ": subject node doesn't exist");
            }

            if (objectNode == null) {
                errors.add("Association " + assertion + ": object node doesn't exist");
            }

            if (subjectNode != null && objectNode != null) {
                // The assertion type is found by the triple of subject node type, link type and
                // object node type, so a known link type between the wrong node types still fails.
                KAssertionTypeSchemaObject assertionType = kGraphType.getAssertion(subjectNode.getTypeName(), assertion.getLink().getTypeName(), objectNode.getTypeName());
                if (assertionType == null) {
                    errors.add("Assertion " + assertion + ": assertion type doesn't exist.");
                }
            }
        }
    }

    private void validateNode(KGraphTypeSchemaObject kGraphType, KNode kNode, ArrayList<String> errors) {
        // A null or empty type name ends this node's checks after one message.
        if (kNode.getTypeName() == null || kNode.getTypeName().length() == 0) {
            errors.add("Node "+ kNode.getCompositeKey() + " has no type name set.");
        } else {
            KNodeTypeSchemaObject kNodeType = kGraphType.getKNodeTypeSchemaObject(kNode.getTypeName());
            if (kNodeType != null) {
                if (kNode.getSubjectKey() == null) {
                    errors.add("Node "+ kNode.getCompositeKey() + " has no subject key alias set.");
                }

                if (kNode.getSubjectKey() == null) {
                    errors.add("Node "+ kNode.getCompositeKey() + " has null subject key.");
                }

                // Only the presence of a key is tested, so a facet holding null still counts. With
                // columns name and age and facets {name}, one message for 'age' is added.
                kNodeType.getColumns().stream().forEach(column -> {
                    if (!kNode.getFacets().containsKey(column.getNameString())) {
                        errors.add("Node " + kNode.getCompositeKey() + " missing facet '" + column.getNameString() + "'.");
                    }
                });
            } else {
                errors.add("Node " + kNode.getCompositeKey() + " type '" + kNode.getTypeName() + "' not exists in KGraph type.");
            }
        }
    }

    private void validateLink(KGraphTypeSchemaObject kGraphType, KLink kLink, ArrayList<String> errors) {
        if (kLink.getTypeName() == null || kLink.getTypeName().length() == 0) {
            errors.add("Link has no schema.");
        } else {
            KLinkTypeSchemaObject kLinkType = kGraphType.getKLinkTypeSchemaObject(kLink.getTypeName());
            if (kLinkType!= null) {
                kLinkType.getColumns().stream().forEach(column ->{
                    if (!kLink.getFacets().containsKey(column.getNameString())) {
                        errors.add("Link " + kLink.getTypeName() + " missing facet '" + column.getNameString() + "'.");
                    }
                });
            } else {
                errors.add("Link " + kLink.getTypeName() + ": schema " + kLink.getTypeName() + " not exists in KGraph.");
            }
        }
    }
}
