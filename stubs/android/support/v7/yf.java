package android.support.v7;

/**
 * Stand-in for the root-tools library's exception: root access was denied.
 */
public class yf extends Exception {
}
