/*
 * Declares an empty FileProvider subclass that inherits all its behaviour from androidx
 * FileProvider.
 */
package com.fenrevo.fenrevo.providers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider  {
}
