package com.fenlefen.rr.util;

import com.fenlefen.rr.Payload;
import com.fenlefen.rr.ResourceRepository;
import com.fenlefen.rr.ResourceSet;
import com.fenlefen.rr.URIMap;
import com.fenlefen.rr.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class ResourceFinder
{
   /**
    * Unqualified name, matching the attribute as written on the root element without a prefix.
    */
   public static final QName TNS_QNAME = new QName("targetNamespace");
   
   public static class SystemSchema 
   {
      public final ResourceSet resourceSet;
      public final String targetNamespace;
      public final String location;

      public SystemSchema(String tns, ResourceSet rs, String loc)
      {
         targetNamespace = tns;
         resourceSet = rs;
         location = loc;
         
      }
   }

   public static List<SystemSchema> getSystemSchemas(ResourceRepository rm) 
   {
      List<SystemSchema> ss = new ArrayList<SystemSchema>(); 
      for (URI uri : rm.getTrackedRootResources()) {
         List<VersionInfo> vi = rm.getRootRevisions(uri.toString());
         // Only the first revision and, below, the first URI map are used, so an empty list here
         // throws instead of skipping the resource.
         ResourceSet rs = rm.getResourceSet(vi.get(0).getVersionableID());
         URIMap map = rm.getURIMapForID(rs.urimapIDs.get(0));
         // Only locked maps contribute a schema.
         if (map.isLocked()) {
            Payload p = rm.getResource(map);
            if (p.type.equals(Payload.Type.schema)) {
               String tns = getTargetNamespace(p.data);
               // Schemas with no or an empty targetNamespace are left out.
               if (tns != null && tns.length() > 0) {
                  ss.add(new SystemSchema(tns,rs,map.location.toString()));
               }
            }
         }
      }

      return ss;
   }

   public static String getTargetNamespace(byte[] data) 
   {
      try {
         StartElement rootElement = getRootElement(data);
         Attribute attr = (rootElement != null ? rootElement.getAttributeByName(TNS_QNAME) : null);   
         return attr != null ? attr.getValue() : null;
      } catch (XMLStreamException xmlse) {
         // A parse failure becomes unchecked, so one malformed schema aborts the whole
         // getSystemSchemas scan.
         throw new RuntimeException(xmlse);
      }
   }

   // find the root element of the document
   public static StartElement getRootElement(byte[] data)  throws XMLStreamException 
   {
      XMLInputFactory inputFactory = XMLInputFactory.newInstance();
      // Entity expansion is turned off so parsing reads only the bytes given.
      inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
      inputFactory.setProperty("javax.xml.stream.isReplacingEntityReferences", false);
      inputFactory.setProperty("javax.xml.stream.isValidating", false);
      // entities are never resolved; any lookup yields empty content
      inputFactory.setXMLResolver(new XMLResolver() {
            @Override
            public Object resolveEntity(String publicID, String systemID,String baseURI,String namespace) 
            {   
               return new ByteArrayInputStream(new byte[0]);
            }
         });
      InputStream is = new ByteArrayInputStream(data);
      XMLEventReader reader =  inputFactory.createXMLEventReader(is);
      // Stops at the first start element; prolog events such as comments or a DOCTYPE are passed
      // over, and input without any element yields null.
      while (reader.hasNext()) {
         XMLEvent event = reader.nextEvent();
         if (event.isStartElement()) {
            return event.asStartElement();
         }
      }     
      return null;
   }
}
