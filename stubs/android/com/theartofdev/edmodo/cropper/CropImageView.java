// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (android-image-cropper, not served): only its
// Guidelines enum, which callers pass to CropImage.ActivityBuilder.setGuidelines.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines { ON }
}
