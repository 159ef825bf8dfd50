/*
 * Finds an enum constant from text, ignoring case. The first method throws when nothing matches.
 * The other two call it and return a given default or null on any exception.
 */
package com.vmware.loginsight.commons;

public class EnumUtils {
    
    
    @SuppressWarnings("unchecked")
    public static <T extends Enum<T>> T enumFromStr( Class<T> enumType, String  name ) 
        throws IllegalArgumentException, NullPointerException
    {
        if( enumType == null || name == null )
            throw new NullPointerException();
        
        T[] values = enumType.getEnumConstants();
        
        if(values == null)
            throw new IllegalArgumentException( "Class " + enumType  + " is not an enum" );
        
        for( T value : values )
            if( value.toString().equalsIgnoreCase(name) )
                return value;
        
        throw new IllegalArgumentException( "Enum " + enumType  + " does not have a constant with name: " + name );
    }
    
    public static <T extends Enum<T>> T enumFromStr( Class<T> enumType, String  name, T defaultEnum ) {
        try {
            // Null arguments, non-enum classes and unknown names all end up as defaultEnum.
            return enumFromStr(enumType, name);
        } catch( Exception e ) {
            return defaultEnum;
        }
    }
    
    public static <T extends Enum<T>> T safeEnumFromStr( Class<T> enumType, String  name ) {
        try {
            return enumFromStr(enumType, name);
        } catch( Exception e ) {
            return null;
        }
    }
}
