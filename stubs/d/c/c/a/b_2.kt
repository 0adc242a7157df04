/*
 * Stand-in for the cloud config SDK's environment checker: whether an update may be fetched now.
 */
package d.c.c.a

interface b_2 {
    fun a(): Boolean
}
