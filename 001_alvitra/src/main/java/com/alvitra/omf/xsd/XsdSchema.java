/*
 * Holds the top-level elements of a parsed schema together with its documentation, and reshapes
 * them after parsing. detectListsAndImplicitLists rewrites repeated children of complex types into
 * list wrappers. sortElements reorders the elements so that types come after the types they refer
 * to, then has each complex type and element resolve its type references against this schema.
 * Types are matched by the complex type name where an element has one, and by the element name
 * otherwise.
 */
package com.alvitra.omf.xsd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class XsdSchema {

    private String documentation;

    /**
     * Kept in insertion order until sortElements replaces it with the sorted list; getElements
     * hands out this live list.
     */
    private List<XsdElement> elements;

    public String getDocumentation() {

        return documentation;
    }

    public void setDocumentation(String documentation) {

        this.documentation = documentation;
    }

    public XsdSchema() {

        elements = new ArrayList<>();
    }

    public void addElement(XsdElement element) {
        // Duplicates are detected with contains, that is XsdElement.equals, so the complexType
        // handler can register the same element twice without creating a second entry.
        if (!elements.contains(element)) {
            elements.add(element);
        }
    }

    public void removeElement(XsdElement element) {

        elements.remove(element);
    }

    /**
     * Matches element names only, not type names.
     */
    public boolean existsElement(String elementName){

        for (XsdElement element : elements) {
            if (element.getName().equals(elementName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Only complex types are checked, so a simple type with a matching name gives false.
     */
    public boolean existsType(String typeName){

        for (XsdElement element : elements) {
            if(element.getType() != null && element.getType() instanceof ComplexType) {
                if (((ComplexType) element.getType()).getName().equals(typeName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Collection<XsdElement> getElements() {
        return elements;
    }

    /**
     * Returns the type of the first element whose type has this name, of any kind, or null.
     */
    public Type getType(String typeName) {

        for (XsdElement element : elements) {
            if (element.getType() != null && element.getType().getName().equals(typeName)) {
                return element.getType();
            }
        }
        return null;
    }

    /**
     * A complex type whose single child is probably a list becomes a list itself, and both the
     * outer and inner occurrence bounds are reset to 0. With several children, each complex-typed
     * child that is probably a list gets wrapped. Example: child "item" of type "Item" is replaced
     * by element "itemList" of a new list type "ItemList", marked as an implicit collection, whose
     * one element is named "Item" and shares the original type.
     */
    public void detectListsAndImplicitLists() {

        for (XsdElement element: elements) {
            Type elementType = element.getType();
            if (elementType instanceof ComplexType) {
                ComplexType elementComplexType = (ComplexType) elementType;

                // Collected into a separate list first, so the replace calls below do not alter
                // the list being iterated.
                List<XsdElement> elementsProbablyLists = elementComplexType.getElements().stream()
                        .filter(e -> e.isProbablyList())
                        .collect(Collectors.toList());

                if (elementComplexType.getElements().size() == 1 &&
                        elementsProbablyLists.size() == 1) {

                    elementComplexType.setIsList(true);
                    element.setMinOccurs(0);
                    element.setMaxOccurs(0);
                    elementComplexType.getElements().get(0).setMinOccurs(0);
                    elementComplexType.getElements().get(0).setMaxOccurs(0);
                }
                else if(elementComplexType.getElements().size() > 1 &&
                        elementsProbablyLists.size() >= 1){

                    elementsProbablyLists.forEach(e -> {
                        if(e.getType() instanceof ComplexType) {

                            //Level 5: ElementList
                            XsdElement elementOfList = new XsdElement(e.getType().getName());
                            elementOfList.setType(e.getType());
                            elementOfList.setIsGlobal(false);
                            elementOfList.setMinOccurs(0);
                            elementOfList.setMaxOccurs(0);

                            //Level 4: ComplexTypeList
                            ComplexType complexTypeList = new ComplexType(e.getType().getName() + "List");
                            complexTypeList.addElement(elementOfList);
                            complexTypeList.setIsList(true);
                            complexTypeList.setIsXmlImplicitCollection(true);

                            //Level 3: ElementList
                            XsdElement elementList = new XsdElement(e.getName() + "List");
                            elementList.setType(complexTypeList);
                            elementList.setIsGlobal(false);
                            elementList.setMinOccurs(0);
                            elementList.setMaxOccurs(0);

                            //Level 2: elementType

                            elementComplexType.replace(e, elementList);
                        }
                    });
                }
            }
        }
    }

    /**
     * Pairs an element with the names of the schema types it refers to; sortElements removes names
     * from this set as their types are placed.
     */
    private class ElementInfo {

        XsdElement element;
        Set<String> dependencies = new HashSet<>();
        ElementInfo(XsdElement element) {

            this.element = element;
            addTypeDependencies(dependencies, element.getType());
            // The element's own key is dropped so that a type does not wait for itself.
            dependencies.remove(getComplexTypeNameOrElementName(element));
        }

        /**
         * A simple type contributes its base, a union each member, and a complex type its base
         * type name, its own name unless it is a list, and everything its children refer to.
         */
        private void addTypeDependencies(Set<String> dependencies, Type type) {

            if (type == null) return;

            if (type instanceof SimpleType) {
                addTypeDependencies(dependencies, ((SimpleType)type).getBaseType());
            }
            else if (type instanceof UnionType) {
                for(Type unionType : ((UnionType)type).getUnionTypes()) {
                    addTypeDependencies(dependencies, unionType);
                }
            }
            else if (type instanceof ComplexType) {

                ComplexType complexType = (ComplexType) type;

                if (complexType.getBaseTypeName() != null) {
                    dependencies.add(complexType.getBaseTypeName());
                }

                if (!complexType.isList()) {
                    dependencies.add(type.getName());
                }

                for (XsdElement element : complexType.getElements()) {
                    addTypeDependencies(dependencies, element.getType());
                }
            }
        }
    }

    /**
     * Repeatedly moves entries with no pending dependencies into sortedElements. Entries still
     * waiting have their dependencies resolved depth first by removeTypesFromDependencies. When
     * that places anything, the pass stops and starts over, because the map was changed under the
     * running iterator. A pass that places nothing ends the loop, and any entries left raise an
     * exception. Example: A refers to B and B to nothing, so B is placed first, then A.
     */
    public void sortElements() throws XsdException {

        Map<String, ElementInfo> map = new HashMap<>();
        for (XsdElement element : elements) {
            // Two elements with the same complex type name, or the same element name, share a key
            // and are rejected.
            if (map.put(getComplexTypeNameOrElementName(element), new ElementInfo(element)) != null) {
                throw new XsdException("Duplicate type name '" + element.getName() + "'.");
            }
        }
        List<XsdElement> sortedElements = new ArrayList<>();
        while (map.size() > 0) {

            boolean changed = false;
            Iterator<Map.Entry<String, ElementInfo>> iterator = map.entrySet().iterator();

            while(iterator.hasNext()) {

                Map.Entry<String, ElementInfo> entry = iterator.next();

                if (entry.getValue().dependencies.size() == 0) {

                    sortedElements.add(entry.getValue().element);
                    iterator.remove();
                    changed = true;

                } else {

                    if (removeTypesFromDependencies(entry.getValue().dependencies, sortedElements, map)) {

                        changed = true;
                        break;
                    }
                }
            }

            if(!changed) break;
        }

        if(map.size() > 0) throw new XsdException("Failed to sort xsd schema types.");

        elements = sortedElements;

        // Resolution runs in sorted order, so each element is handled after the entries it depends
        // on have been placed.
        for (XsdElement element : elements) {
            if (element.getType() != null && element.getType() instanceof ComplexType) {
                ((ComplexType)element.getType()).resolveBaseType(this);
            }
            element.resolveType(this);
        }
    }

    /**
     * A pending name that is still a key in the map has its own dependencies resolved first, and
     * it is placed once they are empty. Names already placed, or names that are no key at all such
     * as built-in types, are simply dropped. Returns true only when some entry was placed, not
     * when names were merely dropped.
     */
    private boolean removeTypesFromDependencies(Set<String> dependencies, List<XsdElement> sortedElements, Map<String, ElementInfo> map) throws XsdException {

        Iterator<String> iterator = dependencies.iterator();
        boolean changed = false;

        while(iterator.hasNext()) {

            String dependency = iterator.next();

            ElementInfo info = map.get(dependency);

            if (info != null) {

                removeTypesFromDependencies(info.dependencies, sortedElements, map);

                if (info.dependencies.size() == 0) {
                    sortedElements.add(info.element);
                    map.remove(dependency);
                    iterator.remove();
                    changed = true;
                }

            } else if (findInSortedElements(dependency, sortedElements)) {

                iterator.remove();

            } else {

                iterator.remove();
            }
        }
        return changed;
    }

    /**
     * Key for sorting and for dependency names: the complex type name when the element has a
     * complex type, otherwise the element name.
     */
    private String getComplexTypeNameOrElementName(XsdElement element) {
        return element.getType() != null && element.getType() instanceof ComplexType ? ((ComplexType)element.getType()).getName() : element.getName();
    }

    private boolean findInSortedElements(String type, List<XsdElement> sortedElements) {
        for(XsdElement element : sortedElements) {
            if (getComplexTypeNameOrElementName(element).equals(type)) return true;
        }
        return false;
    }
}
