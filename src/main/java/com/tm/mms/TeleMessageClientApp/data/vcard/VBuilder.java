package com.tm.mms.TeleMessageClientApp.data.vcard;

import java.util.List;

/**
 * Receives events from a vCard parser. start and end bracket the whole parse, and startRecord and
 * endRecord bracket each object. The property callbacks carry the group, name, parameters and
 * values of a property.
 */
public interface VBuilder {
	/**
	 * Called when parsing is started.
	 */
	void start();
	/**
	 * Called when parsing is ended.
	 */
	void end();
	/**
	 * Called when a vCard object is parsed.
	 */
	void startRecord(String type);
	/**
	 * Called when a vCard object is parsed successfully.
	 */
	void endRecord();
	
	void startProperty();
	void endProperty();
	/**
	 * Called with property group, like "item1" from item1.adr.
	 */
	void propertyGroup(String group);
	/**
	 * Called with property name, like "adr" from item1.adr, or "X-CUSTOM" in X-CUSTOM.
	 */
	void propertyName(String name);
	/**
	 * Called with property parameter name, like "WORK" in ADR;WORK:.
	 */
	void propertyParamType(String type);
	/**
	 * Called with property parameter value, like "X-DCM-HMN-MODE" in LOGO;X-DCM-HMN-MODE=INLINE:.
	 */
	void propertyParamValue(String value);
	/**
	 * Called with property values, for LABEL:A\nB\nC, will call with a list
	 * containing A, B, and C.
	 */
	void propertyValues(List<String> values);
}
