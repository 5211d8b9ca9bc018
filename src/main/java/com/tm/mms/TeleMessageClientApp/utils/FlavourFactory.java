/*
 * Eagerly created single factory instance that keeps every request-building default of
 * FlavourFactoryBase.
 */
package com.tm.mms.TeleMessageClientApp.utils;

/**
 * FlavorFactory - Singleton
 */
public class FlavourFactory extends FlavourFactoryBase {
    public FlavourFactory() {
    }
    
    // Singleton instance
    static FlavourFactory _instance = new FlavourFactory();
    public static FlavourFactory instance(){ return _instance; }
}
