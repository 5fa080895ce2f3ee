/*
 * A predicate object that accepts a string only when it holds a non-whitespace character.
 */
package kz.galriza.voda.routing

private object BatchNotBlankFilter : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
