/*
 * A SOAP bean that pairs one feature's geometry info with an array of its value results, so that
 * Axis can serialize and deserialize it. The static block builds one shared TypeDesc, which maps
 * both fields to unqualified XML elements typed in the client search namespace. getSerializer and
 * getDeserializer hand that same descriptor to Axis bean serializers. equals and hashCode cover
 * both fields and use per-instance flags so that cyclic object graphs end instead of recursing
 * forever.
 */
package com.obbelio.map.ws.search.client;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;

public class FeatureResult  implements java.io.Serializable {
    private FeatureGeometryInfo featureGeometryInfo;
    private FeatureValueResult[] featureValues;
    /**
     * Holds the object being compared while equals runs, so a re-entrant call made through a cycle
     * can answer by identity.
     */
    private java.lang.Object __equalsCalc = null;
    private static TypeDesc typeDesc =
        new TypeDesc(FeatureResult.class, true);

    static {
        typeDesc.setXmlType(new QName("http://client.search.ws.map.obbelio.com", "FeatureResult"));
        // Each ElementDesc ties the bean property of the same name to its XML element, and
        // nillable lets a null field travel as a nil element.
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("featureGeometryInfo");
        elemField.setXmlName(new QName("", "featureGeometryInfo"));
        elemField.setXmlType(new QName("http://client.search.ws.map.obbelio.com", "FeatureGeometryInfo"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("featureValues");
        elemField.setXmlName(new QName("", "featureValues"));
        elemField.setXmlType(new QName("http://client.search.ws.map.obbelio.com", "FeatureValueResult"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    public FeatureResult() {
    }

    public FeatureResult(
           FeatureGeometryInfo featureGeometryInfo,
           FeatureValueResult[] featureValues) {
           this.featureGeometryInfo = featureGeometryInfo;
           this.featureValues = featureValues;
    }


    /**
     * Gets the featureGeometryInfo value for this FeatureResult.
     * 
     * @return featureGeometryInfo
     */
    public FeatureGeometryInfo getFeatureGeometryInfo() {
        return featureGeometryInfo;
    }


    /**
     * Sets the featureGeometryInfo value for this FeatureResult.
     * 
     * @param featureGeometryInfo
     */
    public void setFeatureGeometryInfo(FeatureGeometryInfo featureGeometryInfo) {
        this.featureGeometryInfo = featureGeometryInfo;
    }


    /**
     * Gets the featureValues value for this FeatureResult.
     * 
     * @return featureValues
     */
    public FeatureValueResult[] getFeatureValues() {
        return featureValues;
    }


    /**
     * Sets the featureValues value for this FeatureResult.
     * 
     * @param featureValues
     */
    public void setFeatureValues(FeatureValueResult[] featureValues) {
        this.featureValues = featureValues;
    }

    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof FeatureResult)) return false;
        FeatureResult other = (FeatureResult) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A comparison is already in progress on this instance, so this is a nested call: it
        // reports true only for the same object, which stops the recursion.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each field matches when both sides are null or both are equal, and the arrays are
        // compared element by element, so two separate arrays with equal elements in the same
        // order count as equal.
        _equals = true && 
            ((featureGeometryInfo==null && other.getFeatureGeometryInfo()==null) || 
             (featureGeometryInfo!=null &&
              featureGeometryInfo.equals(other.getFeatureGeometryInfo()))) &&
            ((featureValues==null && other.getFeatureValues()==null) || 
             (featureValues!=null &&
              java.util.Arrays.equals(featureValues, other.getFeatureValues())));
        // Clearing the marker lets later calls compare afresh instead of falling into the identity
        // shortcut.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A nested call made during hashing contributes 0, which ends cycles.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash is 1 plus the geometry hash plus the hash of each non-null, non-array element,
        // so a null geometry with elements hashing to 5 and 7 gives 13, and element order does not
        // change it.
        int _hashCode = 1;
        if (getFeatureGeometryInfo() != null) {
            _hashCode += getFeatureGeometryInfo().hashCode();
        }
        if (getFeatureValues() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getFeatureValues());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getFeatureValues(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // A new serializer is built on every call but shares the static descriptor, and mechType
        // is not used.
        return 
          new  BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new  BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
