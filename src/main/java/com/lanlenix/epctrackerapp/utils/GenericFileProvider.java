/*
 * Subclasses FileProvider unchanged, inheriting all of its behaviour.
 */
package com.lanlenix.epctrackerapp.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
