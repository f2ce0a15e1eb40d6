// Stub: part of a small working replacement for the vendor offline OData store (not the vendor's code).
package com.sap.smp.client.odata.offline;

import android.util.Xml;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetadata;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** A service's $metadata (EDMX): its entity containers and sets, and the key properties of each set's type. */
class Metadata implements ODataMetadata {
    private final String xml;
    private final Map<String, List<String>> containers = new LinkedHashMap<String, List<String>>();
    /** Qualified entity type of each entity set. */
    final Map<String, String> setTypes = new HashMap<String, String>();
    private final Map<String, List<String>> typeKeys = new HashMap<String, List<String>>();

    Metadata(String xml) throws ODataParserException {
        this.xml = xml;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            String namespace = null;
            List<String> keys = new ArrayList<String>();
            List<String> sets = new ArrayList<String>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getAttributeValue(null, "Name");
                // Only Schema, EntityType, PropertyRef, EntityContainer and EntitySet elements are
                // read, and Property, NavigationProperty, Association and the rest are skipped; so
                // unlike the vendor metadata this gives no entity types or properties beyond each
                // set's type name and key names.
                switch (parser.getName()) {
                    case "Schema":
                        namespace = parser.getAttributeValue(null, "Namespace");
                        break;
                    case "EntityType":
                        keys = new ArrayList<String>();
                        typeKeys.put(namespace + "." + name, keys);
                        break;
                    case "PropertyRef":
                        keys.add(name);
                        break;
                    case "EntityContainer":
                        sets = new ArrayList<String>();
                        containers.put(name, sets);
                        break;
                    case "EntitySet":
                        sets.add(name);
                        setTypes.put(name, parser.getAttributeValue(null, "EntityType"));
                        break;
                    default:
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError,
                    "Invalid metadata: " + e.getMessage());
        }
    }

    @Override
    public Iterable<String> getMetaEntityContainerNames() {
        return containers.keySet();
    }

    @Override
    public ODataMetaEntityContainer getMetaEntityContainer(String name) {
        final List<String> sets = containers.get(name);
        return () -> sets;
    }

    @Override
    public String getXml() {
        return xml;
    }

    /** An entity of the set, its path made from the set and the values of its type's key properties, e.g. "Orders(ID=1,Line='a')". */
    ODataEntity entity(String set, String etag, Map<String, Object> properties) throws ODataException {
        String type = setTypes.get(set);
        if (type == null) {
            throw new ODataException("No entity set " + set);
        }
        List<String> keys = typeKeys.getOrDefault(type, Collections.<String>emptyList());
        StringBuilder path = new StringBuilder(set).append('(');
        for (String key : keys) {
            Object value = properties.get(key);
            if (value == null || value == JSONObject.NULL) {
                throw new ODataException("Key property " + key + " missing");
            }
            if (path.charAt(path.length() - 1) != '(') {
                path.append(',');
            }
            if (keys.size() > 1) {
                path.append(key).append('=');
            }
            boolean plain = value instanceof Number || value instanceof Boolean;
            // Numbers and booleans go bare and every other value goes as a quoted string, so a
            // Guid key is written in plain quotes here, where OData V2 URIs use the guid'...' form
            // and datetime'...' for dates.
            path.append(plain ? value.toString() : "'" + value.toString().replace("'", "''") + "'");
        }
        return new ODataEntity(path.append(')').toString(), type, etag, properties);
    }
}
