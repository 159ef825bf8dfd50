/*
 * Static precondition checks that throw when a value breaks a rule, logging the message at debug
 * level first. notNull, and the null checks it performs inside other methods, throw
 * NullPointerException, while every other failure is an IllegalArgumentException. Messages are
 * prefixed by the given name, or by "(null name)" when no name is given.
 */
package com.vmware.saasops.common;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Validate {

    private static final Logger logger = LoggerFactory.getLogger(Validate.class);
    
    public static void notNull(Object value, String name) {
        if(null == value) {
            String msg = calcName(name) + " cannot be null";
            logger.debug("Throwing NullPointerException - {}", msg );
            throw new NullPointerException(msg);
        }
    }
    
    /**
     * A null string fails with NullPointerException before the emptiness test; "" fails with
     * IllegalArgumentException.
     */
    public static void notEmpty(String value, String name) {
        notNull(value, name);
        if(value.isEmpty() ) {
            String msg = calcName(name) + " cannot be empty";
            logger.debug("Throwing IllegalArgumentException - {}", msg );
            throw new IllegalArgumentException(msg);
        }
    }
    
    public static void notEmptyColl(Collection<?> value, String name) {
        notNull(value, name);
        if(value.isEmpty() ) {
            String msg = calcName(name) + " cannot be empty";
            logger.debug("Throwing IllegalArgumentException - {}", msg );
            throw new IllegalArgumentException(msg);
        }
    }
    
    public static void isNull(Object value, String name) {
        if(null != value) {
            String msg = calcName(name) + " must be null";
            logger.debug("Throwing IllegalArgumentException - {}", msg );
            throw new IllegalArgumentException(msg);
        }
    }
    
    /**
     * Unlike notEmpty there is no null check: a null value raises the NullPointerException from
     * isEmpty itself, without this class's message or log line.
     */
    public static void isEmpty(String value, String name) {
        if( ! value.isEmpty() ) {
            String msg = calcName(name) + " must be empty";
            logger.debug("Throwing IllegalArgumentException - {}", msg );
            throw new IllegalArgumentException(msg);
        }
    }
    
    /**
     * A null collection likewise fails with a bare NullPointerException rather than this class's
     * message.
     */
    public static void isEmptyColl(Collection<?> value, String name) {
        if(! value.isEmpty() ) {
            String msg = calcName(name) + " must be empty";
            logger.debug("Throwing IllegalArgumentException - {}", msg );
            throw new IllegalArgumentException(msg);
        }
    }
    
    /**
     * Both arguments must be non-null, so two nulls fail with NullPointerException instead of
     * counting as equal; equality uses expected.equals(actual), so Integer 1 against Long 1 fails.
     */
    public static void isEqual(Object expected, Object actual, String name) {
        notNull(expected, name);
        notNull(actual, name);
        if(! expected.equals(actual)) {
            String msg = calcName(name) + " must be equal - " + expected + " != " + actual;
            logger.debug("Throwing IllegalArgumentException - {}", msg );
            throw new IllegalArgumentException(msg);
        }
    }
    
    /**
     * Nulls are rejected the same way, so isNotEqual(null, x) throws NullPointerException rather
     * than passing.
     */
    public static void isNotEqual(Object expected, Object actual, String name) {
        notNull(expected, name);
        notNull(actual, name);
        if(expected.equals(actual)) {
            String msg = calcName(name) + " must not be equal - " + expected + " == " + actual;
            logger.debug("Throwing IllegalArgumentException - {}", msg );
            throw new IllegalArgumentException(msg);
        }
    }
    
    public static void isTrue(boolean value, String name) {
        if(! value ) {
            String msg = calcName(name) + " must be true";
            logger.debug("Throwing IllegalArgumentException - {}", msg );
            throw new IllegalArgumentException(msg);
        }
    }
    
    public static void isFalse(boolean value, String name) {
        if(value) {
            String msg = calcName(name) + " must be false";
            logger.debug("Throwing IllegalArgumentException - {}", msg );
            throw new IllegalArgumentException(msg);
        }
    }
    
    /**
     * Keeps messages readable when no name was given.
     */
    private static String calcName(String name) {
        String rc = name;
        if(null == name) {
            rc = "(null name)";
        }
        return rc;
    }
}
