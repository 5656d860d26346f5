/*
 * FileProvider subclass that adds no behaviour and inherits all provider logic.
 */
package com.ixvovio;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
