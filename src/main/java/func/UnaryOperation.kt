/*
 * Declares a generic contract that maps one T value to a result R.
 */
package func

interface UnaryOperation<T, R> {
    fun apply(value: T): R

}
