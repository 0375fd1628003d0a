/* Plain stand-in for the in-app message library's impression sources. */
package tracking;

public enum ImpressionSource {
    NEWSFEED
}
