/*
 * Stand-in for the maker's entity store (com.fenlefen.es), which no registry serves.
 * An in-memory store of typed entities in a tree under an unnamed root, loaded from and
 * exported to one XML format:
 *
 *   <entityStore>
 *     <entityType name="Child" extends="Parent" keyField="ID">
 *       <field name="content" type="binary"/>     (binary, boolean, long or reference; else string)
 *     </entityType>
 *     <entity type="Child" id="1">
 *       <field name="content"><value>BASE64</value></field>
 *       <field name="other"><value>7</value></field>  (a reference names another entity's id)
 *       <entity type="...">...</entity>
 *     </entity>
 *   </entityStore>
 *
 * It has no transactions: startTransaction() and commit() answer that they are not supported.
 */
package com.fenlefen.es;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EntityStore {
    private final Map<String, EntityType> types = new LinkedHashMap<String, EntityType>();
    private final Map<ESPK, Entity> entities = new LinkedHashMap<ESPK, Entity>();
    private long nextID = 1;

    /** Opens a store from the XML format above. */
    public EntityStore(InputStream in) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            for (Element t : children(root, "entityType")) {
                String sup = t.getAttribute("extends");
                EntityType type = new EntityType(t.getAttribute("name"), sup.isEmpty() ? null : getTypeForName(sup),
                        t.hasAttribute("keyField") ? t.getAttribute("keyField") : null);
                for (Element f : children(t, "field"))
                    type.fieldTypes.put(f.getAttribute("name"), f.getAttribute("type"));
                types.put(type.name, type);
            }
            Map<String, ESPK> ids = new HashMap<String, ESPK>();
            List<Object[]> refs = new ArrayList<Object[]>();
            for (Element e : children(root, "entity"))
                load(null, e, ids, refs);
            for (Object[] ref : refs)
                ((Value) ref[0]).data = ids.get(ref[1]);
        } catch (EntityStoreException ese) {
            throw ese;
        } catch (Exception ex) {
            throw new EntityStoreException("Cannot load entity store: " + ex.getMessage(), ex);
        }
    }

    private void load(ESPK parentPK, Element el, Map<String, ESPK> ids, List<Object[]> refs) {
        Entity e = new Entity(getTypeForName(el.getAttribute("type")));
        for (Element f : children(el, "field")) {
            String name = f.getAttribute("name");
            String ftype = e.type.getFieldType(name);
            Field field = e.setField(name);
            for (Element v : children(f, "value")) {
                String text = v.getTextContent();
                Value value = new Value("binary".equals(ftype) ? Base64.getMimeDecoder().decode(text)
                        : "boolean".equals(ftype) ? Boolean.valueOf(text.trim())
                        : "long".equals(ftype) ? Long.valueOf(text.trim()) : (Object) text);
                if ("reference".equals(ftype))
                    refs.add(new Object[] { value, text.trim() });
                field.addValue(value);
            }
        }
        ESPK pk = addEntity(parentPK, e);
        if (el.hasAttribute("id"))
            ids.put(el.getAttribute("id"), pk);
        for (Element child : children(el, "entity"))
            load(pk, child, ids, refs);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> l = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && tag.equals(n.getNodeName()))
                l.add((Element) n);
        return l;
    }

    public EntityType getTypeForName(String name) {
        EntityType t = types.get(name);
        if (t == null)
            throw new EntityStoreException("Unknown entity type: " + name);
        return t;
    }

    /** Stores a copy of the entity under the parent (null: at the root) and gives it its key. */
    public ESPK addEntity(ESPK parentPK, Entity e) {
        if (parentPK != null && !entities.containsKey(parentPK))
            throw new EntityStoreException("Unknown parent entity: " + parentPK);
        e.pk = new ESPK(nextID++);
        e.parentPK = parentPK;
        entities.put(e.pk, e.copy());
        return e.pk;
    }

    public void updateEntity(Entity e) {
        if (e.pk == null || !entities.containsKey(e.pk))
            throw new EntityStoreException("Unknown entity: " + e.pk);
        entities.put(e.pk, e.copy());
    }

    /** Deletes the entity with its descendants. */
    public void deleteEntity(ESPK pk) {
        for (ESPK child : listChildren(pk, null))
            deleteEntity(child);
        if (entities.remove(pk) == null)
            throw new EntityStoreException("Unknown entity: " + pk);
    }

    /** @return the keys of the children of pk (null: the root) of the given type (null: any) */
    public Collection<ESPK> listChildren(ESPK pk, EntityType type) {
        List<ESPK> l = new ArrayList<ESPK>();
        for (Entity e : entities.values())
            if ((pk == null ? e.parentPK == null : pk.equals(e.parentPK)) && (type == null || e.type.isA(type.name)))
                l.add(e.pk);
        return l;
    }

    public Entity getEntity(ESPK pk) {
        Entity e = entities.get(pk);
        if (e == null)
            throw new EntityStoreException("Unknown entity: " + pk);
        return e.copy();
    }

    public void startTransaction() {
        throw new EntityStoreException("Transactions are not supported");
    }

    public void commit() {
        throw new EntityStoreException("Transactions are not supported");
    }

    /**
     * Writes the types and the given entities with their ancestors in the XML format above,
     * without an XML declaration. The flags are accepted and not used.
     */
    public void exportContents(OutputStream os, Collection<ESPK> pks, int flags) {
        try {
            Set<ESPK> chosen = new HashSet<ESPK>();
            for (ESPK pk : pks)
                for (ESPK p = pk; p != null && chosen.add(p); p = entities.get(p).parentPK)
                    if (!entities.containsKey(p))
                        throw new EntityStoreException("Unknown entity: " + p);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) doc.appendChild(doc.createElement("entityStore"));
            for (EntityType t : types.values()) {
                Element te = (Element) root.appendChild(doc.createElement("entityType"));
                te.setAttribute("name", t.name);
                if (t.supertype != null)
                    te.setAttribute("extends", t.supertype.name);
                if (t.keyField != null)
                    te.setAttribute("keyField", t.keyField);
                for (Map.Entry<String, String> f : t.fieldTypes.entrySet()) {
                    Element fe = (Element) te.appendChild(doc.createElement("field"));
                    fe.setAttribute("name", f.getKey());
                    if (!f.getValue().isEmpty())
                        fe.setAttribute("type", f.getValue());
                }
            }
            export(doc, root, null, chosen);
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            tf.setOutputProperty(OutputKeys.INDENT, "yes");
            tf.transform(new DOMSource(doc), new StreamResult(os));
        } catch (EntityStoreException ese) {
            throw ese;
        } catch (Exception ex) {
            throw new EntityStoreException("Cannot export entity store: " + ex.getMessage(), ex);
        }
    }

    private void export(Document doc, Element parent, ESPK parentPK, Set<ESPK> chosen) {
        for (ESPK pk : listChildren(parentPK, null)) {
            if (!chosen.contains(pk))
                continue;
            Entity e = entities.get(pk);
            Element ee = (Element) parent.appendChild(doc.createElement("entity"));
            ee.setAttribute("type", e.type.name);
            ee.setAttribute("id", pk.toString());
            for (Field f : e.fields.values()) {
                Element fe = (Element) ee.appendChild(doc.createElement("field"));
                fe.setAttribute("name", f.name);
                for (Value v : f.values)
                    fe.appendChild(doc.createElement("value")).setTextContent(v.data instanceof byte[]
                            ? Base64.getEncoder().encodeToString((byte[]) v.data) : String.valueOf(v.data));
            }
            export(doc, ee, pk, chosen);
        }
    }
}
