/*
 * Names two image encodings to choose between: PNG and JPG.
 */
package telviro;

public enum ImageFormat {
    PNG,
    JPG
}
