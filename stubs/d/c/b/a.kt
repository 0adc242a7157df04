/*
 * Stand-in for the cloud config SDK's log levels.
 */
package d.c.b

enum class a {
    LEVEL_VERBOSE,
    LEVEL_DEBUG,
    LEVEL_INFO,
    LEVEL_WARNING,
    LEVEL_ERROR,
    LEVEL_NONE
}
