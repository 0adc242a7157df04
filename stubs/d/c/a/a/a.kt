/*
 * Stand-in for the TapDatabase library's database config: file name, version, entity classes (one
 * table each) and the callback that runs on a downgrade.
 */
package d.c.a.a

class a(
    val name: String,
    val version: Int,
    val entities: Array<out Class<*>>,
    val callback: d.c.a.a.j.a? = null
)
