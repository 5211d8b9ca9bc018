/*
 * Subclasses FileProvider without overriding anything, so behavior is FileProvider's.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import androidx.core.content.FileProvider;

public class ContatcUsFileProvider extends FileProvider{
}
