/*
 * Compresses and extracts single files with gzip, and packs and unpacks tar archives, copying data
 * through 1024-byte buffers. Each public method first runs checkFile, which reports a failed
 * precondition through the callback and stops the call. Otherwise the method copies the data and
 * passes a success or the caught exception to the same callback, so callers read outcomes from a
 * ZipInfo rather than from thrown exceptions. Tar packing walks directories through archiveDir and
 * archiveFile, building each entry name from a base path. Tar unpacking passes each entry to
 * unzipTarArchiveEntry, which rejects any name that resolves outside the target directory.
 */
package liang.lollipop.zip

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream

object ZipUtil {

    /**
     * 压缩单个文件
     */
    fun zipFile(srcFile: File, targetFile: File, result: (ZipInfo) -> Unit) {
        // When checkFile returns false it has already sent its state to result, so returning here
        // keeps the callback from firing a second time.
        if (!checkFile(srcFile, targetFile, result)) {
            return
        }
        var src: BufferedInputStream? = null
        var out: GzipCompressorOutputStream? = null
        try {
            src = BufferedInputStream(FileInputStream(srcFile))
            out = GzipCompressorOutputStream(BufferedOutputStream(FileOutputStream(targetFile)))
            val buffer = ByteArray(1024)
            var count = src.read(buffer)
            // read returns -1 at end of stream, which ends the loop; for a 2500-byte file the
            // reads return 1024, 1024, 452 and then -1.
            while (count > 0) {
                out.write(buffer, 0, count)
                count = src.read(buffer)
            }
            // close() finishes the stream, writing the gzip trailer, before the callback sees the
            // file. A finish() before it would make close() write a second, stray trailer.
            out.close()
            result(zipSuccess())
        } catch (e: Exception) {
            result(zipError(e))
        } finally {
            // On the error path close() finishes the stream; src is closed first in case that throws.
            src?.close()
            out?.close()
        }
    }

    /**
     * 解压缩GZ文件，由于GZ文件只有单个文件，所以这里需要指定文件
     */
    fun unzipFile(srcFile: File, targetFile: File, result: (ZipInfo) -> Unit) {
        // checkFile rejects a directory source but not a directory target, and the decompressed
        // bytes are written into targetFile itself.
        if (!checkFile(srcFile, targetFile, result)) {
            return
        }
        var out: BufferedOutputStream? = null
        var input: GzipCompressorInputStream? = null
        try {
            // The output is opened before the gzip header is read on the next line, so targetFile
            // is created or truncated even if that header read throws.
            out = BufferedOutputStream(FileOutputStream(targetFile))
            input = GzipCompressorInputStream(BufferedInputStream(FileInputStream(srcFile)))
            val buffer = ByteArray(1024)
            var len = input.read(buffer)
            while (len > 0) {
                out.write(buffer, 0, len)
                len = input.read(buffer)
            }
            out.close()
            result(zipSuccess())
        } catch (e: Throwable) {
            result(zipError(e))
        } finally {
            input?.close()
            out?.close()
        }
    }

    /**
     * 压缩文件到TAR
     */
    fun tarFile(srcFile: File, targetFile: File, result: (ZipInfo) -> Unit) {
        // dirAllowed is true here, so a directory source passes the check, which is the only case
        // where it does.
        if (!checkFile(srcFile, targetFile, result, true)) {
            return
        }
        var tos: TarArchiveOutputStream? = null
        try {
            tos = TarArchiveOutputStream(FileOutputStream(targetFile))
            // For a directory the name becomes the entry prefix: packing "photos" that holds a.jpg
            // and 2020/b.jpg gives entries "photos/a.jpg" and "photos/2020/b.jpg".
            val fileName = srcFile.name
            if (srcFile.isDirectory) {
                // 如果是文件夹
                archiveDir(srcFile, tos, fileName)
            } else {
                // 如果是文件
                // An empty base puts it at the archive's top: the entry drops the leading separator.
                archiveFile(srcFile, tos, "")
            }
            // close() writes the tar trailer before the callback reads the archive.
            tos.close()
            result(zipSuccess())
        } catch (e: Exception) {
            result(zipError(e))
        } finally {
            tos?.close()
        }
    }

    /**
     * 解压TAR文件
     */
    fun untarFile(srcFile: File, targetFile: File, result: (ZipInfo) -> Unit) {
        if (!checkFile(srcFile, targetFile, result)) {
            return
        }
        var tis: TarArchiveInputStream? = null
        try {
            // An existing directory receives the entries directly; any other target sends them to
            // its parent, so a target of /data/out.txt extracts into /data.
            val path = if (targetFile.isDirectory) {
                targetFile.path
            } else {
                // parent is null only for a target with no parent in its path.
                targetFile.parent ?: ""
            }
            tis = TarArchiveInputStream(FileInputStream(srcFile))
            // nextTarEntry returns null after the last entry, and each entry's data is read from
            // this same stream before the stream moves on.
            var entry = tis.nextTarEntry
            while (entry != null) {
                unzipTarArchiveEntry(path, tis, entry)
                entry = tis.nextTarEntry
            }
            tis.close()
            result(zipSuccess())
        } catch (e: Exception) {
            result(zipError(e))
        } finally {
            tis?.close()
        }
    }

    /**
     * Turns one entry into a directory or a file under parentPath; a read on the tar stream stops
     * at the end of the current entry's data.
     */
    private fun unzipTarArchiveEntry(
        parentPath: String,
        tarArchiveInputStream: TarArchiveInputStream,
        tarArchiveEntry: TarArchiveEntry
    ) {
        var out: BufferedOutputStream? = null
        try {
            val fileName = tarArchiveEntry.name
            val entryFile = File(parentPath, fileName)
            // canonicalPath resolves ".." and links, and the trailing separator keeps /data/out
            // from matching /data/outside; entry "../etc/x" under /data/out resolves to
            // /data/etc/x and is rejected.
            val basePath = File(parentPath, "").canonicalPath
            // The canonical path already ends with a separator only when it is a filesystem root.
            val basePrefix = if (basePath.endsWith(File.separator)) {
                basePath
            } else {
                basePath + File.separator
            }
            if (!entryFile.canonicalPath.startsWith(basePrefix)) {
                // This exception reaches untarFile's catch, which stops the extraction and reports
                // State.Error; files from earlier entries stay on disk.
                throw IOException("Entry is outside of the target dir: $fileName")
            }
            if (tarArchiveEntry.isDirectory) {
                entryFile.mkdirs()
                return
            }
            // Creating parents here lets archives that hold a file without a separate entry for
            // its directory still extract.
            if (!entryFile.parentFile.exists()) {
                entryFile.parentFile.mkdirs()
            }
            out = BufferedOutputStream(FileOutputStream(entryFile))
            val buffer = ByteArray(1024)
            var len = tarArchiveInputStream.read(buffer)
            while (len > 0) {
                out.write(buffer, 0, len)
                len = tarArchiveInputStream.read(buffer)
            }
        } finally {
            out?.close()
        }
    }

    /**
     * The order of the checks decides which state is reported: a missing source gives SrcNotExists
     * even when the target is also unwritable. Only the target's parent directory may be created
     * here; the file is made later by the writing stream.
     */
    private fun checkFile(
        srcFile: File,
        targetFile: File,
        result: (ZipInfo) -> Unit,
        dirAllowed: Boolean = false
    ): Boolean {
        return if (!srcFile.exists()) {
            // 原始文件不存在
            result(zipSrcNotExists())
            false
        } else if (srcFile.isDirectory && !dirAllowed) {
            // 原始文件是个目录（只有打包TAR时可以）
            result(zipSrcIsDirectory())
            false
        } else if (!srcFile.canRead()) {
            // 原始文件不可读
            result(zipSrcCantRead())
            false
        } else if (targetFile.exists() && !targetFile.canWrite()) {
            // 目标文件不可写
            result(zipTargetCantWrite())
            false
        } else if (!targetFile.exists()) {
            // 目标文件不存在，尝试去创建它所在的目录，文件在写入时创建
            val parent = targetFile.absoluteFile.parentFile
            if (parent.isDirectory || parent.mkdirs()) {
                true
            } else {
                // 目标文件创建失败
                result(zipTargetCantWrite())
                false
            }
        } else {
            true
        }
    }

    /**
     * Only files become entries, so an empty directory adds nothing to the archive; entries follow
     * the order that listFiles returns.
     */
    private fun archiveDir(
        srcFile: File,
        tos: TarArchiveOutputStream,
        basePath: String
    ) {
        val files = srcFile.listFiles()
        for (file in files) {
            if (file.isDirectory) {
                archiveDir(file, tos, basePath + File.separator + file.name)
            } else {
                archiveFile(file, tos, basePath)
            }
        }
    }

    private fun archiveFile(
        srcFile: File,
        tos: TarArchiveOutputStream,
        basePath: String
    ) {
        // putArchiveEntry writes a header that records this size, so the copy below has to write
        // exactly srcFile.length() bytes before closeArchiveEntry.
        val entry = TarArchiveEntry(basePath + File.separator + srcFile.name)
        entry.size = srcFile.length()
        tos.putArchiveEntry(entry)

        val input = BufferedInputStream(FileInputStream(srcFile))
        try {
            val buffer = ByteArray(1024)
            var len = input.read(buffer)
            while (len > 0) {
                tos.write(buffer, 0, len)
                len = input.read(buffer)
            }
        } finally {
            input.close()
        }
        tos.closeArchiveEntry()
    }

    private fun zipSuccess(): ZipInfo {
        return createZipInfo(State.Success)
    }

    private fun zipError(e: Throwable): ZipInfo {
        return createZipInfo(State.Error, e)
    }

    private fun zipSrcIsDirectory(): ZipInfo {
        return createZipInfo(State.SrcIsDirectory)
    }

    private fun zipSrcNotExists(): ZipInfo {
        return createZipInfo(State.SrcNotExists)
    }

    private fun zipSrcCantRead(): ZipInfo {
        return createZipInfo(State.SrcCantRead)
    }

    private fun zipTargetCantWrite(): ZipInfo {
        return createZipInfo(State.TargetCantWrite)
    }

    private fun zipNoZip(e: Throwable): ZipInfo {
        return createZipInfo(State.NoZip, e)
    }

    private fun zipNoTar(e: Throwable): ZipInfo {
        return createZipInfo(State.NoTar, e)
    }

    private fun createZipInfo(state: State, error: Throwable? = null): ZipInfo {
        return ZipInfo(state, error)
    }

    /**
     * error holds the caught throwable for State.Error; the success and check-failure states built
     * here leave it null.
     */
    data class ZipInfo(val state: State, val error: Throwable? = null)

    /**
     * SrcIsDirectory, SrcNotExists, SrcCantRead and TargetCantWrite come only from checkFile,
     * before any stream is opened.
     */
    enum class State {
        Success,
        Error,
        SrcIsDirectory,
        SrcNotExists,
        SrcCantRead,
        TargetCantWrite,
        NoZip,
        NoTar
    }

}
