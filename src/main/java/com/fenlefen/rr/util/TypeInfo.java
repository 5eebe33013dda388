package com.fenlefen.rr.util;

import com.fenlefen.rr.Payload;

/**
 * Helper class holding information about a resource's type
 */
public class TypeInfo<T>
{
   /**
    * The type of the resource
    */
   public Payload.Type type;
   
   /**
    * A representation of the resource content
    */
   public T doc;

   /**
    * The resource payload encoding
    */ 
   public String encoding;
}
