package app.sprite;

/**
 * Placeholder for the element argument of TextBox.paint, which the method never reads.
 */
public final class Element {
}
