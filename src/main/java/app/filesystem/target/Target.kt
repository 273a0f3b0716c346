/*
 * Represents a target as either empty or one wrapped filesystem path.
 */
package app.filesystem.target

import expo.modules.filesystem.FileSystemPath

sealed class Target {
  object Empty : Target()
  class PathTarget(val path: FileSystemPath) : Target()
}
