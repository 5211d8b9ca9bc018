package com.tm.mms.TeleMessageClientApp.utils;

/**
 * Lexical scoping elements within a JSON reader or writer.
 */
enum JsonScope {
	    EMPTY_ARRAY, // An array with no elements requires no separators or newlines before it is closed.
	    NONEMPTY_ARRAY, // An array with at least one value requires a comma and newline before the next element.
	    EMPTY_OBJECT, // An object with no name/value pairs requires no separators or newlines before it is closed.
	    DANGLING_NAME, // An object whose most recent element is a key. The next element must be a value.
	    NONEMPTY_OBJECT, // An object with at least one name/value pair requires a comma and newline before the next element.
	    EMPTY_DOCUMENT, // A document with an empty array or object.
	    NONEMPTY_DOCUMENT, // A document with a single value.
	    CLOSED, // A document that's been closed and cannot be accessed.
}
