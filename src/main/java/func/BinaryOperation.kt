/*
 * Declares a generic contract that combines a T and a U into a result R.
 */
package func

interface BinaryOperation<T, U, R> {
    fun apply(first: T, second: U): R
}
