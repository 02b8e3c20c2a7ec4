/*
 * Wraps System.currentTimeMillis as a shared function value; the constructor is private, so use
 * instance.
 */
package app.diagnosis2

class CurrentTimeMillisRef private constructor () : () -> Long {
	override fun invoke() = System.currentTimeMillis()
	
	companion object {
		val instance = CurrentTimeMillisRef()
	}
}
