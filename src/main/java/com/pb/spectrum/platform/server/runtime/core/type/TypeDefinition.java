package com.pb.spectrum.platform.server.runtime.core.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Definition of a defined type.  This is configured in the Spring context as a bean.
 * 
 * @see TypeRegistrationHandler
 */
public class TypeDefinition {
   
   private String name;
   private Class typeClass;
   private Class<? extends XmlAdapter> xmlAdapterClass;
   private TypeDefinition parent;
   private List<TypeDefinition> childDefinitions = new ArrayList<TypeDefinition>();
   private Map<String, Serializable> options = new HashMap<String, Serializable>();
   
   public TypeDefinition() {
      
   }
   
   public TypeDefinition(String name, Class typeClass, Class<? extends XmlAdapter> xmlAdapterClass, Map<String, Serializable> options) {
      this.name = name;
      this.typeClass = typeClass;
      this.xmlAdapterClass = xmlAdapterClass;
      this.options = options;
   }

   /**
    * @return the name
    */
   public String getName() {
      return name;
   }

   /**
    * @param name the name to set
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * @return the typeClass
    */
   public Class getTypeClass() {
      return typeClass;
   }

   /**
    * @param typeClass the typeClass to set
    */
   public void setTypeClass(Class typeClass) {
      this.typeClass = typeClass;
   }

   /**
    * @return the xmlAdapterClass
    */
   public Class<? extends XmlAdapter> getXmlAdapterClass() {
      return xmlAdapterClass;
   }

   /**
    * @param xmlAdapterClass the xmlAdapterClass to set
    */
   public void setXmlAdapterClass(Class<XmlAdapter> xmlAdapterClass) {
      this.xmlAdapterClass = xmlAdapterClass;
   }

   /**
    * @return the parent
    */
   public TypeDefinition getParent() {
      return parent;
   }

   /**
    * @param parent the parent to set
    */
   public void setParent(TypeDefinition parent) {
      this.parent = parent;
   }
   
   public void addChild(TypeDefinition childDefinition) {
      childDefinitions.add(childDefinition);
      childDefinition.setParent(this);
   }
   
   public void removeChild(TypeDefinition childDefinition) {
      childDefinitions.remove(childDefinition);
      childDefinition.setParent(null);
   }

   /**
    * @return the childDefinitions
    */
   public List<TypeDefinition> getChildDefinitions() {
      return childDefinitions;
   }

   /**
    * @param childDefinitions the childDefinitions to set
    */
   public void setChildDefinitions(List<TypeDefinition> childDefinitions) {
      this.childDefinitions = childDefinitions;
   }

   /**
    * @return the options
    */
   public Map<String, Serializable> getOptions() {
      return options;
   }

   /**
    * @param options the options to set
    */
   public void setOptions(Map<String, Serializable> options) {
      this.options = options;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      return "TypeDefinition [name=" + name + ", typeClass=" + typeClass + ", xmlAdapterClass=" + xmlAdapterClass
            + ", childDefinitions=" + childDefinitions + "]\n";
   }
   
   

}
