/*
 * Stand-in for expo-file-system's FileSystemPath, whose real class extends expo-modules-core's
 * SharedObject, which can't be built here. It keeps only the uri that app.filesystem.target wraps.
 */
package expo.modules.filesystem

import android.net.Uri

open class FileSystemPath(var uri: Uri)
