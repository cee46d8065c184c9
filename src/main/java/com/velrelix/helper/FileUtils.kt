/*
 * Checks whether a path names an existing regular file, and deletes a file or a whole directory
 * tree. A blank or missing path counts as already deleted.
 */
package com.velrelix.helper

import java.io.File

object FileUtils {
	private val separator = "."

	fun isExistingFile(filePath: String): Boolean {
		if (filePath.isNotBlank()) {
			val file = File(filePath)
			return file.exists() && file.isFile
		}
		return false
	}

	fun deleteRecursively(path: String): Boolean {
		if (path.isBlank()) return true
		val pathFile = File(path)
		if (!pathFile.exists()) return true
		if (pathFile.isFile) return pathFile.delete()
		if (pathFile.isDirectory) {
			val files = pathFile.listFiles()
			for (i in files.indices) {
				val file = files[i]
				if (file.isFile)
					file.delete()
				else if (file.isDirectory)
					deleteRecursively(file.absolutePath)
			}
			// A directory can be removed only once it is empty, so this final delete reports
			// whether the whole tree went.
			return pathFile.delete()
		}
		return false
	}
}
