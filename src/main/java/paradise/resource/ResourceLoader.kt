/*
 * Opens a classpath resource by name, giving null when it is absent.
 */
package paradise.resource

import java.io.InputStream

object ResourceLoader {

	fun openResource(name: String): InputStream? {
		return this.javaClass.classLoader.getResourceAsStream(name)
	}

}
