/*
 * Subclasses FileProvider without changes, giving a separate provider class to register.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import androidx.core.content.FileProvider;

public class FileProviderCache extends FileProvider {
}
