/*
 * A StateButton whose released and pressed graphics are Image components. The constructors give
 * the superclass two fresh, empty Images, then load the bitmaps into them. setBitmaps fills the
 * released image first, then the pressed one unless both states share the same Image. It
 * optionally sizes the button to the released image and refreshes the shown graphic for the
 * current state. The single-image setters use one bitmap for both states.
 */
package com.midevo.flix.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageButton extends StateButton implements ButtonListener {

    public ImageButton(Scene scene, Bitmap releasedImage, Bitmap pressedImage) {
        // Two separate Images are created so each state can hold its own bitmap; setBitmaps casts
        // both state components to Image.
        super(scene, createDefaultImage(scene), createDefaultImage(scene));
        setBitmaps(releasedImage, pressedImage);
    }

    public ImageButton(Scene scene, int releasedImageResId, int pressedImageResId, BitmapFactory.Options options) {
        super(scene, createDefaultImage(scene), createDefaultImage(scene));
        setBitmaps(releasedImageResId, pressedImageResId, options);
    }

    protected static Image createDefaultImage(Scene scene) {
        return new Image(scene);
    }

    public void setBitmap(Bitmap image) {
        setBitmaps(image, image);
    }

    public void setBitmap(int imageResId) {
        setBitmap(imageResId, null);
    }

    public void setBitmap(int imageResId, BitmapFactory.Options options) {
        setBitmaps(imageResId, imageResId, options);
    }

    public void setBitmaps(Bitmap releasedImage, Bitmap pressedImage) {
        Image releasedBitmap = (Image) mReleasedComponent;
        Image pressedBitmap = (Image) mPressedComponent;
        releasedBitmap.setBitmap(releasedImage);
        // When both states share one Image, the second call is skipped, since it would overwrite
        // the released bitmap.
        if (pressedBitmap != releasedBitmap) {
            pressedBitmap.setBitmap(pressedImage);
        }
        // The button's size follows the released image only, so a pressed image of another size
        // does not resize it.
        if (mAutoSizeToGraphic) {
            setSizeTo(releasedBitmap, true);
        }
        // Re-applies the current state so the visible graphic shows the new bitmaps.
        updateGraphic(isPressed());
    }

    public void setBitmaps(int releasedImageResId, int pressedImageResId, BitmapFactory.Options options) {
        Image releasedBitmap = (Image) mReleasedComponent;
        Image pressedBitmap = (Image) mPressedComponent;
        // The same decode options apply to both resources.
        releasedBitmap.setBitmap(releasedImageResId, options);
        if (pressedBitmap != releasedBitmap) {
            pressedBitmap.setBitmap(pressedImageResId, options);
        }
        if (mAutoSizeToGraphic) {
            setSizeTo(releasedBitmap, true);
        }
        updateGraphic(isPressed());
    }

    @Override
    public Image getPressedGraphic() {
        // Covariant override; the cast holds as long as the state components are Images.
        return (Image) super.getPressedGraphic();
    }

    @Override
    public Image getReleasedGraphic() {
        return (Image) super.getReleasedGraphic();
    }

    public Image getPressedImage() {
        return getPressedGraphic();
    }

    public Image getReleasedImage() {
        return getReleasedGraphic();
    }
}
