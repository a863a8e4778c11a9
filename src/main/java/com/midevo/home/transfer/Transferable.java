/*
 * Describes a dragged entity: TransferView builds its drag image from the bitmap, component, world
 * Z and spans, and stores an outlined drop hint bitmap back when hinting is supported.
 */
package com.midevo.home.transfer;

import android.graphics.Bitmap;

import com.midevo.flix.components.Component;
import com.midevo.home.data.Item;

/**
 * Allows different types of "entities" to co-exist.
 */
public interface Transferable {
  Component getComponent();

  /**
   * TransferView falls back to rendering the component's own bitmap when this returns null.
   */
  Bitmap getBitmap();

  Item getItem();

  float getWorldZ();

  int getColSpan();

  int getRowSpan();

  boolean bitmapContainsIconOnly();

  boolean bitmapHasPadding();

  Bitmap getDropHintBitmap();

  void setDropHintBitmap(Bitmap bitmap);

  boolean supportsHinting();

  boolean isCancellable();

  void setIsCancellable(boolean isCancellable);
}
