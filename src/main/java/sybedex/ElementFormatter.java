package sybedex;

/**
 * A layout element that shows a picture rather than text.
 */
public interface ElementFormatter extends TagFormatter {
}
