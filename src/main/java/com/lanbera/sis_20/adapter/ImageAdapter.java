package com.lanbera.sis_20.adapter;

/**
 * The image list of the function introduction. FunctionIntroduceActivity keeps only a field of
 * this type and never creates one.
 */
public class ImageAdapter {
}
